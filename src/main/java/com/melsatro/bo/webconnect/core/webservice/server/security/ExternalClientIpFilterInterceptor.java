/*
 * Rejects, in the RECEIVE phase, any request whose original client address, as resolved by
 * XForwardForHeaderUtil from the servlet request, is neither site-local nor loopback. On rejection
 * it first writes a not-authorized reply to the servlet response and then throws
 * UserAuthorizationException.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security;

import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.util.ResponseUtils;
import com.melsatro.bo.webconnect.core.util.XForwardForHeaderUtil;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cxf.common.injection.NoJSR250Annotations;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;

@NoJSR250Annotations
public class ExternalClientIpFilterInterceptor extends AbstractPhaseInterceptor<Message> {
  final SecurityDescription securityDescription;

  public ExternalClientIpFilterInterceptor(SecurityDescription securityDescription) {
    super(Phase.RECEIVE);
    this.securityDescription = securityDescription;
  }

  @Override
  public void handleMessage(Message message) throws Fault {
    try {
      if (discardExternalIncomingCall(message)) {
        ResponseUtils.notAuthorized((HttpServletResponse) message.get("HTTP.RESPONSE"));
        throw new UserAuthorizationException("Incoming calls from external IPs are not allowed");
      }
    }
    catch (IOException e) {
      // Fault is unchecked, so wrapping lets I/O errors from writing the reply leave
      // handleMessage.
      throw new Fault(e);
    }
  }

  boolean discardExternalIncomingCall(Message message) throws IOException {
    HttpServletRequest request = (HttpServletRequest) message.get("HTTP.REQUEST");
    InetAddress inetAddress = XForwardForHeaderUtil.getOriginalClientIp(request);
    if(inetAddress==null){
    	return false;
    }
    if (inetAddress.isSiteLocalAddress() || inetAddress.isLoopbackAddress()) {
    	return false;
    } else {
        return true;
    }
  }
}

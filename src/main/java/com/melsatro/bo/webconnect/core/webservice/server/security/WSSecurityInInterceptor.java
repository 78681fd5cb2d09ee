/*
 * Processes the WS-Security header of incoming SOAP requests before the protocol phase, using
 * WSS4J with actions built from the endpoint's SecurityDescription. For each request not yet
 * processed and not a GET, it builds a new WSSConfig and engine, gets a SAAJ model of the message,
 * and lets WSSecurityRequestData supply injected validators for username tokens and signatures. A
 * ClientSecurityActionPolicy then vets the results. Results and a qualifying principal are stored
 * on the message, and the body is handed back to CXF as a stream reader; WS-Security, XML and SAAJ
 * errors become SOAP faults.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security;

import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.server.SOAPMessageHelper;
import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;
import com.melsatro.bo.webconnect.core.webservice.server.security.policy.ClientSecurityActionPolicy;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.TrustedCertificateCrypto;

import java.security.Principal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.dom.DOMSource;

import org.apache.cxf.binding.soap.SoapFault;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.SoapVersion;
import org.apache.cxf.binding.soap.saaj.SAAJInInterceptor;
import org.apache.cxf.helpers.CastUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.security.SecurityContext;
import org.apache.cxf.staxutils.StaxUtils;
import org.apache.cxf.ws.security.wss4j.AbstractWSS4JInterceptor;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.common.principal.WSDerivedKeyTokenPrincipal;
import org.apache.wss4j.dom.WSSConfig;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.apache.wss4j.dom.WSSecurityEngineResult;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.handler.WSHandlerConstants;
import org.apache.wss4j.dom.handler.WSHandlerResult;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.w3c.dom.Element;

public class WSSecurityInInterceptor extends AbstractWSS4JInterceptor {
  private final SecurityDescription securityDescription;

  public WSSecurityInInterceptor(SecurityDescription securityDescription) {
    setPhase(Phase.PRE_PROTOCOL);
    // Ordered after SAAJInInterceptor within the same phase.
    getAfter().add(SAAJInInterceptor.class.getName());
    this.securityDescription = securityDescription;
  }

  private SOAPMessage getSOAPMessage(SoapMessage msg) {
    // Runs SAAJ conversion here so the SOAPMessage content exists before it is read.
    SAAJInInterceptor.INSTANCE.handleMessage(msg);

    return msg.getContent(SOAPMessage.class);
  }

  @Override
  public void handleMessage(SoapMessage message) throws Fault {
    // The SECURITY_PROCESSED flag stops a second pass over the same message, and GET requests are
    // not checked at all.
    if (message.containsKey(WSS4JInInterceptor.SECURITY_PROCESSED)
        || SOAPMessageHelper.isGetRequest(message)) {
      return;
    }
    
    // Set before processing starts, so a re-entry skips the message even if this run fails.
    message.put(WSS4JInInterceptor.SECURITY_PROCESSED, Boolean.TRUE);
    InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());
    
    // createWSSecurityConfig also rewrites the timestamp and BSP interceptor properties on every
    // call, so they follow the current SecurityDescription.
    WSSConfig config = createWSSecurityConfig();
    WSSecurityEngine engine = new WSSecurityEngine();
    engine.setWssConfig(config);

    SOAPMessage doc = getSOAPMessage(message);
    RequestData data = new WSSecurityRequestData(injectorContext);
    data.setWssConfig(config);
    // Signature verification crypto is only supplied when SIGNATURE is required;
    // loadSignatureCrypto asserts it is present.
    if (securityDescription.inboundSecurityActions.contains(SecurityAction.SIGNATURE)) {
      Crypto sigCrypto = injectorContext.getInstance(TrustedCertificateCrypto.class);
      data.setSigVerCrypto(sigCrypto);
    }
    try {
      data.setMsgContext(message);
      // Action text follows the list order, e.g. [TIMESTAMP, USER_NAME] gives "Timestamp
      // UsernameToken".
      List<Integer> actions = WSSecurityUtil.decodeAction(getActionText());
      String actor = (String) getOption(WSHandlerConstants.ACTOR);
      
      // 1, Prepare
      doReceiverAction(actions, data);
      
      // 2, Process header, may throw the security exception
      Element elem = WSSecurityUtil.getSecurityHeader(doc.getSOAPPart(), actor);
      List<WSSecurityEngineResult> wsResult = engine.processSecurityHeader(elem, data);
      
      // 3, Check Actions
      checkActions(message.getExchange(), wsResult);
      
      // 4, Do Result
      doResults(message, actor, wsResult);

      // Points the message content at the SAAJ body after header processing, so CXF unmarshals
      // from the processed document.
      advanceBody(message, doc);
      SAAJInInterceptor.replaceHeaders(doc, message);
    } catch (WebServiceSecurityException ex) {
      // This package's exceptions carry their own fault code, used as code or subcode depending on
      // SOAP version.
      throw createSoapFault(ex, message.getVersion(), ex.getFaultCode());
    } catch (WSSecurityException ex) {
      throw createSoapFault(ex, message.getVersion(), ex.getFaultCode());
    } catch (XMLStreamException e) {
      throw new SoapFault(e.getMessage(), e, message.getVersion().getSender());
    } catch (SOAPException e) {
      throw new SoapFault(e.getMessage(), e, message.getVersion().getSender());
    } finally {
      // Clears the request data on every outcome, so no per-request state is left behind.
      data.clear();
    }
  }

  /**
   * Sets the interceptor properties first, then builds a new WSSConfig that requires the
   * plain-text username-token password type.
   */
  private WSSConfig createWSSecurityConfig() {
    disableBasicSecurityProfileCompliance();
    configureTimestamp();
    WSSConfig config = WSSConfig.getNewInstance();
    config.setRequiredPasswordType("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText");

    return config;
  }

  private void disableBasicSecurityProfileCompliance() {
    // Turns off Basic Security Profile checks for incoming messages.
    setProperty("isBSPCompliant", String.valueOf(Boolean.FALSE));
  }

  private void configureTimestamp() {
    TimeLength timestampRange = securityDescription.timestampCreatedTimeAcceptanceRange.value();
    if(timestampRange==null){
    	// An unset range becomes five minutes, i.e. 300 for both TTL values below.
    	timestampRange = TimeLength.minutes(5);
    }
    setProperty(WSHandlerConstants.TTL_TIMESTAMP, String.valueOf(timestampRange.toSeconds()));
    // The same window applies to future-dated timestamps, so clock skew either way is tolerated up
    // to the range.
    setProperty(WSHandlerConstants.TTL_FUTURE_TIMESTAMP, String.valueOf(timestampRange.toSeconds()));
    setProperty("precisionInMilliseconds", String.valueOf(Boolean.FALSE));
  }

  /**
   * Only the _sendSignatureValues_ key falls back, and only for a requestor message; every other
   * lookup returns the parent's result unchanged.
   */
  @Override
  public Object getProperty(Object msgContext, String key) {
    //For requestors, fall back to the value stored on the outbound message
    Object result = super.getProperty(msgContext, key);
    if ((result == null) && key.equals("_sendSignatureValues_")
        && isRequestor((SoapMessage) msgContext)) {
      result =
          ((SoapMessage) msgContext).getExchange().getOutMessage().get(key);
    }
    return result;
  }

  /**
   * The policy is looked up from the exchange's injector context and given the raw engine results.
   */
  private void checkActions(Exchange exchange, List<WSSecurityEngineResult> wsResult){
    InjectorContext injectorContext = ContextInterceptor.getInjectorContext(exchange);
    ClientSecurityActionPolicy policy = injectorContext.getInstance(ClientSecurityActionPolicy.class);
    policy.validateClientSecurityActions(wsResult);
  }
  
  /**
   * Puts this actor's results at the front of RECV_RESULTS, creating the list when absent, then
   * walks the results for principals. A SecurityContext is created only when none exists or it has
   * no user principal, and the loop stops there. If a context with a principal already exists, the
   * loop runs on and wss4j.principal.result ends up holding the last qualifying principal.
   */
  private void doResults(SoapMessage msg, String actor, List<WSSecurityEngineResult> wsResult)
      throws SOAPException, XMLStreamException, WSSecurityException {
    List<WSHandlerResult> results = CastUtils.cast((List) msg.get(WSHandlerConstants.RECV_RESULTS));

    if (results == null) {
      results = new ArrayList<WSHandlerResult>(1);
      msg.put(WSHandlerConstants.RECV_RESULTS, results);
    }

    //Prepend so these results come first.
    results.add(0, new WSHandlerResult(actor, wsResult));

    for (WSSecurityEngineResult engineResult : wsResult) {
      Principal principal = (Principal) engineResult.get(WSSecurityEngineResult.TAG_PRINCIPAL);
      if (principal != null && isSecurityContextPrincipal(principal, wsResult)) {
        msg.put("wss4j.principal.result", principal);

        SecurityContext sc = msg.get(SecurityContext.class);
        if (sc == null || sc.getUserPrincipal() == null) {
          sc = createSecurityContext(principal);
          msg.put(SecurityContext.class, sc);
          break;
        }
      }
    }
  }

  /**
   * Any principal that is not a derived-key principal qualifies; a derived-key principal among two
   * results is skipped, while alone it qualifies.
   */
  private boolean isSecurityContextPrincipal(Principal p, List<WSSecurityEngineResult> wsResult) {
    boolean endorsing = p instanceof WSDerivedKeyTokenPrincipal;
    if (endorsing) {
      // A derived key principal only counts when it is the sole result.
      return wsResult.size() <= 1;
    }

    return true;
  }

  private void advanceBody(SoapMessage msg, SOAPMessage doc) throws SOAPException,
      XMLStreamException {
    SOAPBody body = doc.getSOAPBody();
    XMLStreamReader xmlReader = StaxUtils.createXMLStreamReader(new DOMSource(body));
    // Move the reader past the Body start element before handing it to CXF.
    xmlReader.next();
    // The second step happens only when events remain, so a reader already at the end is left
    // there.
    if (xmlReader.hasNext()) {
      xmlReader.next();
    }
    msg.setContent(XMLStreamReader.class, xmlReader);
  }

  /**
   * Wraps a fixed principal with no roles: isUserInRole is false for every role.
   */
  private SecurityContext createSecurityContext(final Principal p) {
    return new SecurityContext() {

      public Principal getUserPrincipal() {
        return p;
      }

      public boolean isUserInRole(String role) {
        return false;
      }
    };
  }

  /**
   * Joins action words with one space between them, in list order, with no separator before the
   * first.
   */
  private String getActionText() {
    StringBuilder actionBuilder = new StringBuilder();
    int index = 0;
    for (SecurityAction securityAction : securityDescription.inboundSecurityActions) {
      if (index > 0) {
        actionBuilder.append(' ');
      }
      actionBuilder.append(securityAction.action());
      index++;
    }
    return actionBuilder.toString();
  }

  /**
   * Under SOAP 1.1 with a code, that code is the fault code. Otherwise the fault code is the
   * version's Sender, and for other versions a given code becomes the subcode; a null code under
   * 1.1 also falls back to Sender.
   */
  private SoapFault createSoapFault(Exception ex, SoapVersion version, QName faultCode) {
    String soapVersion = String.valueOf(version.getVersion());
    SoapFault fault;
    //soap 1.1
    if ("1.1".equals(soapVersion) && faultCode != null) {
      fault = new SoapFault(ex.getMessage(), ex, faultCode);
    } else {
      //other
      fault = new SoapFault(ex.getMessage(), ex, version.getSender());
      if (!"1.1".equals(soapVersion) && faultCode != null) {
        //soap 1.2+
        fault.setSubCode(faultCode);
      }
    }
    return fault;
  }

  @Override
  public Crypto loadSignatureCrypto(RequestData reqData) throws WSSecurityException {
    Crypto crypto = reqData.getSigVerCrypto();
    AssertUtils.assertNotNull(crypto, "signature crypto should be put earlier");

    return crypto;
  }

}

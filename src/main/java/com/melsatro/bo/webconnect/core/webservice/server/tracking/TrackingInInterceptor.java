/*
 * Feeds inbound request data into the TrackingInterceptorHelper fetched from the exchange's
 * injector context. The same class is registered for different phases, and the phase given to the
 * constructor selects the work: RECEIVE records start time and caller details, PRE_LOGICAL records
 * user, organization and operation, and any other phase does only the helper lookup.
 */
package com.melsatro.bo.webconnect.core.webservice.server.tracking;

import com.melsatro.bo.webconnect.core.webservice.server.SOAPMessageHelper;
import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

public class TrackingInInterceptor extends AbstractSoapInterceptor {

    public TrackingInInterceptor(String phase) {
        super(phase);
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        // GET requests are left untracked, both here and in handleFault.
        if(SOAPMessageHelper.isGetRequest(message)) {
            return;
        }

        InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());
        TrackingInterceptorHelper trackingHelper = injectorContext.getInstance(TrackingInterceptorHelper.class);

        if (Phase.RECEIVE.equals(getPhase())) {
            trackingHelper.trackingInfoOnBegin();
        } else if (Phase.PRE_LOGICAL.equals(getPhase())) {
            // If no security result is on the message yet, the helper records no user.
            trackingHelper.tryGetUsernameAndOrgnization(message);
            trackingHelper.tryGetOperation(message);
        }
    }

    @Override
    public void handleFault(SoapMessage message) {
        if(SOAPMessageHelper.isGetRequest(message)) {
            return;
        }

        InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());
        TrackingInterceptorHelper trackingHelper = injectorContext.getInstance(TrackingInterceptorHelper.class);
        // On a fault the helper marks the call unsuccessful and keeps the root cause text.
        trackingHelper.failWhenProccessingMessage(message.getContent(Exception.class));
    }

}

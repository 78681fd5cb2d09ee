/*
 * Closes tracking for each outbound message at PRE_STREAM, before the response is written: it sets
 * the end time, feeds the execute time to the performance MBean and logs the tracking line. Unlike
 * TrackingInInterceptor, it applies no GET-request check.
 */
package com.melsatro.bo.webconnect.core.webservice.server.tracking;

import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

public class TrackingOutInterceptor extends AbstractSoapInterceptor {

    public TrackingOutInterceptor() {
        super(Phase.PRE_STREAM);
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());
        TrackingInterceptorHelper trackingHelper = injectorContext.getInstance(TrackingInterceptorHelper.class);
        trackingHelper.trackingInfoOnEnd();
        trackingHelper.logTrackingInfo();
    }

}

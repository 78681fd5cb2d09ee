/*
 * Reports failed SOAP exchanges to a ServiceStatisticMBean. Registered in the RECEIVE phase, it
 * does nothing on the way in; its handleFault runs when CXF unwinds the chain after a later
 * interceptor or the service fails, passing the message's Exception content to the MBean.
 */
package com.melsatro.bo.webconnect.core.webservice.server.statistic;

import com.melsatro.bo.webconnect.core.webservice.server.mbean.ServiceStatisticMBean;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.common.injection.NoJSR250Annotations;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

@NoJSR250Annotations
public class StatisticInInterceptor extends AbstractSoapInterceptor {

    final ServiceStatisticMBean serviceStatisticMBean;

    public StatisticInInterceptor(ServiceStatisticMBean serviceStatisticMBean) {
        super(Phase.RECEIVE);
        this.serviceStatisticMBean = serviceStatisticMBean;
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
    }

    @Override
    public void handleFault(SoapMessage message) {
        Exception fault = message.getContent(Exception.class);
        this.serviceStatisticMBean.fail(fault);
    }

}

/*
 * Counts a successful call on the ServiceStatisticMBean each time an outbound SOAP message reaches
 * the PRE_STREAM phase, just before the response is written.
 */
package com.melsatro.bo.webconnect.core.webservice.server.statistic;

import com.melsatro.bo.webconnect.core.webservice.server.mbean.ServiceStatisticMBean;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

public class StatisticOutInterceptor extends AbstractSoapInterceptor {

    final ServiceStatisticMBean serviceStatisticMBean;

    public StatisticOutInterceptor(ServiceStatisticMBean serviceStatisticMBean) {
        super(Phase.PRE_STREAM);
        this.serviceStatisticMBean = serviceStatisticMBean;
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        // Runs once per outbound message on this chain; failures are counted by
        // StatisticInInterceptor.
        this.serviceStatisticMBean.succeed();
    }

}

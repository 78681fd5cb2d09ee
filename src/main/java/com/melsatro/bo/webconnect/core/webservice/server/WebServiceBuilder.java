/*
 * Publishes one web service on a CXF bus from its ServiceDescription and per-service injector.
 * build sets up a JaxWsServerFactoryBean with the service class, the address and an invoker that
 * takes instances from the request injector through InjectorFactory. It then adds interceptors and
 * calls create. Context, statistic, tracking and log interceptors are added for every service.
 * WS-Security, access control and external client IP filtering are added only when the security
 * description calls for them. The builder keeps its description and injector so
 * WebServiceFramework can return them by service id later.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.log.LogInInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.log.LogOutInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.mbean.ServiceStatisticMBean;
import com.melsatro.bo.webconnect.core.webservice.server.security.AccessControlInInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.security.ExternalClientIpFilterInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityDescription;
import com.melsatro.bo.webconnect.core.webservice.server.security.WSSecurityInInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.statistic.StatisticInInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.statistic.StatisticOutInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.tracking.TrackingInInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.tracking.TrackingOutInterceptor;

import org.apache.cxf.Bus;
import org.apache.cxf.jaxws.JAXWSMethodInvoker;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.phase.Phase;

/**
 * <li>add a context interceptor, see {@link ContextInterceptor}
 * <li>add a statistic interceptor, see {@link StatisticOutInterceptor},
 * {@link StatisticInInterceptor}
 * <li>add an tracking interceptor, see {@link TrackingOutInterceptor},
 * {@link TrackingInInterceptor}
 * <li>add a logging interceptor, see {@link LogOutInterceptor},
 * {@link LogInInterceptor}
 * <li>add an external Client Ip Filter interceptor, see
 * {@link ExternalClientIpFilterInterceptor}
 * <li>add a ws-security interceptor, see {@link WSSecurityInInterceptor}
 * <li>add an access Control interceptor, see {@link AccessControlInInterceptor}
 */
public final class WebServiceBuilder {

    private final ServiceDescription serviceDescription;

    private final Injector serviceInjector;

    public WebServiceBuilder(ServiceDescription serviceDescription, Injector serviceInjector) {
        this.serviceDescription = serviceDescription;
        this.serviceInjector = serviceInjector;
    }

    /**
     * Package-private; WebServiceFramework calls it once per module. The order of the helper calls
     * sets the order inside each interceptor list, while CXF still sorts interceptors by their
     * phase first.
     */
    void build(Bus bus) {
        JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
        // Stops CXF from running @PostConstruct on service instances, since those come from the
        // injector through InjectorFactory.
        factory.setBlockPostConstruct(true);

        factory.setBus(bus);
        factory.setServiceClass(serviceDescription.serviceClass.value());
        // A service instance is fetched per exchange from the request injector, instead of one
        // shared bean being set on the factory.
        factory.setInvoker(new JAXWSMethodInvoker(new InjectorFactory(serviceDescription)));
        factory.setAddress(serviceDescription.address.value());

        // InjectorFactory needs the injector context that this interceptor places on the exchange,
        // so it is added to every service.
        buildContextInterceptor(factory);

        buildStatisticInterceptors(factory);

        buildTrackingInterceptors(factory);

        buildLogInterceptors(factory);

        buildWSSecurityInterceptor(factory);

        buildAccessControlInterceptor(factory);

        buildExternalClientIpFilterInInterceptor(factory);

        // Publishes the endpoint on the bus at the address, so every interceptor must already be
        // in its list before this call.
        factory.create();
    }

    private void buildAccessControlInterceptor(JaxWsServerFactoryBean factory) {
        SecurityDescription securityDescription = this.serviceDescription.securityDescription;

        // Access control is added only when a required permission was assigned in the security
        // description.
        if (securityDescription.requiredPermission.assigned()) {
            AccessControlInInterceptor interceptor = new AccessControlInInterceptor(
                    securityDescription, serviceInjector);
            factory.getInInterceptors().add(interceptor);
        }
    }

    private void buildWSSecurityInterceptor(JaxWsServerFactoryBean factory) {
        SecurityDescription securityDescription = this.serviceDescription.securityDescription;
        // An empty list of inbound security actions means no WS-Security processing is added for
        // this service.
        if (!securityDescription.inboundSecurityActions.isEmpty()) {
            WSSecurityInInterceptor interceptor = new WSSecurityInInterceptor(securityDescription);
            factory.getInInterceptors().add(interceptor);
        }
    }

    private void buildExternalClientIpFilterInInterceptor(JaxWsServerFactoryBean factory) {
        SecurityDescription securityDescription = this.serviceDescription.securityDescription;
        // valueEquals(Boolean.TRUE) is false both when the flag is unset and when it is false. So
        // the filter is added unless external calls are explicitly allowed.
        if (!securityDescription.allowExternalIncomingCalls.valueEquals(Boolean.TRUE)) {
            ExternalClientIpFilterInterceptor interceptor = new ExternalClientIpFilterInterceptor(
                    securityDescription);
            factory.getInInterceptors().add(interceptor);
        }
    }

    private void buildLogInterceptors(JaxWsServerFactoryBean factory) {
        // One instance serves both the normal and the fault chain in each direction, so requests
        // that end in a fault are logged too.
        LogInInterceptor logInInterceptor = new LogInInterceptor();
        factory.getInInterceptors().add(logInInterceptor);
        factory.getInFaultInterceptors().add(logInInterceptor);

        LogOutInterceptor logOutInterceptor = new LogOutInterceptor();
        factory.getOutInterceptors().add(logOutInterceptor);
        factory.getOutFaultInterceptors().add(logOutInterceptor);
    }

    private void buildTrackingInterceptors(JaxWsServerFactoryBean factory) {
        // Two inbound tracking instances, at RECEIVE and at PRE_LOGICAL, let the same class act at
        // two points of the inbound chain. Each is also placed on the fault chain.
        TrackingInInterceptor trackingInterceptorOnReceive = new TrackingInInterceptor(
                Phase.RECEIVE);
        factory.getInInterceptors().add(trackingInterceptorOnReceive);
        factory.getInFaultInterceptors().add(trackingInterceptorOnReceive);

        TrackingInInterceptor trackingInterceptorOnPreLogical = new TrackingInInterceptor(
                Phase.PRE_LOGICAL);
        factory.getInInterceptors().add(trackingInterceptorOnPreLogical);
        factory.getInFaultInterceptors().add(trackingInterceptorOnPreLogical);

        TrackingOutInterceptor trackingOutInterceptor = new TrackingOutInterceptor();
        factory.getOutInterceptors().add(trackingOutInterceptor);
        factory.getOutFaultInterceptors().add(trackingOutInterceptor);
    }

    private void buildContextInterceptor(JaxWsServerFactoryBean factory) {
        ContextInterceptor contextInterceptor = new ContextInterceptor(serviceInjector,
                serviceDescription);
        factory.getInInterceptors().add(contextInterceptor);
    }

    private void buildStatisticInterceptors(JaxWsServerFactoryBean factory) {
        // One statistic MBean from the service injector is shared by the in and out interceptors.
        // Unlike tracking and logging, these are not added to the fault chains.
        ServiceStatisticMBean serviceStatisticMBean = serviceInjector
                .getInstance(ServiceStatisticMBean.class);

        StatisticInInterceptor statisticInInterceptor = new StatisticInInterceptor(
                serviceStatisticMBean);
        factory.getInInterceptors().add(statisticInInterceptor);

        StatisticOutInterceptor statisticOutInterceptor = new StatisticOutInterceptor(
                serviceStatisticMBean);
        factory.getOutInterceptors().add(statisticOutInterceptor);
    }

    public Injector getServiceInjector() {
        return serviceInjector;
    }

    public ServiceDescription getServiceDescription() {
        return serviceDescription;
    }
}

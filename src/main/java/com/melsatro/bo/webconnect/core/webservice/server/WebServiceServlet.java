/*
 * CXF servlet that reuses the bus built by WebServiceFramework instead of creating its own. It
 * reaches that bus through the injector that InjectorLocator keeps for the servlet context.
 */
package com.melsatro.bo.webconnect.core.webservice.server;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.spring.InjectorLocator;

import javax.servlet.ServletConfig;

import org.apache.cxf.Bus;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

/**
 * <li>initialize CXF {@link Bus}, see {@link WebServiceFramework}
 * <li>a custom CXF servlet using {@link InjectorLocator}
 */
public class WebServiceServlet extends CXFNonSpringServlet {

    private static final long serialVersionUID = -7091887637418616200L;

    @Override
    public void loadBus(ServletConfig config) {
        Injector injector = InjectorLocator.getInjector(config.getServletContext());
        WebServiceFramework framework = injector.getInstance(WebServiceFramework.class);
        // Requests served by this servlet therefore reach the endpoints that WebServiceFramework
        // published on that bus.
        setBus(framework.bus());
    }

}

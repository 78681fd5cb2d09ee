package com.melsatro.bo.webconnect.core.support;

import java.nio.file.Files;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.sql.DataSource;

import org.eclipse.jetty.plus.jndi.EnvEntry;
import org.eclipse.jetty.plus.webapp.EnvConfiguration;
import org.eclipse.jetty.plus.webapp.PlusConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;
import com.melsatro.bo.webconnect.core.rest.RESTServiceFrameworkFilter;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceServlet;

/**
 * A web app as a user's web.xml joins the library: the injector listener, the REST filter on /*,
 * the web service servlet on /ws/*, and java:comp/env/jdbc/ehi, in an embedded Jetty on a free
 * loopback port.
 */
public final class TestWebApp implements AutoCloseable {
    private final Server server;
    public final WebAppContext context;
    public final String url;

    private TestWebApp(Server server, WebAppContext context, String url) {
        this.server = server;
        this.context = context;
        this.url = url;
    }

    /**
     * serviceStatusDataSource may be null (no JNDI name bound); webServices adds WebServiceServlet,
     * which needs an AbstractWebServiceFrameworkModule in the configuration.
     */
    public static TestWebApp start(Class<? extends InjectorConfiguration> configuration, DataSource serviceStatusDataSource, boolean webServices) throws Exception {
        return start(configuration, serviceStatusDataSource, webServices, 0);
    }

    /**
     * On a given port, for configurations that must know their own URL while the injector is built.
     */
    public static TestWebApp start(Class<? extends InjectorConfiguration> configuration, DataSource serviceStatusDataSource, boolean webServices, int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/app");
        context.setResourceBase(Files.createTempDirectory("webapp").toString());
        context.setParentLoaderPriority(true);
        context.setConfigurations(new Configuration[]{new EnvConfiguration(), new PlusConfiguration()});
        if (serviceStatusDataSource != null)
            new EnvEntry(context, "jdbc/ehi", serviceStatusDataSource, true);
        context.setInitParameter(InjectorContextListener.PARAM_INJECTOR_CONFIGURATION, configuration.getName());
        context.addEventListener(new InjectorContextListener());
        context.addFilter(RESTServiceFrameworkFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
        if (webServices)
            context.addServlet(WebServiceServlet.class, "/ws/*").setInitOrder(1);
        context.setThrowUnavailableOnStartupException(true);
        server.setHandler(context);
        server.start();
        return new TestWebApp(server, context, "http://127.0.0.1:" + connector.getLocalPort() + "/app");
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }
}

/*
 * Builds the example's injector from four modules: the application module, then one framework
 * module each for REST services, actions and SOAP web services. Each nested module registers its
 * service modules: the notes REST service with three management services, the report action, and
 * the greeting web service.
 */
package example;

import com.melsatro.bo.webconnect.core.action.AbstractActionFrameworkModule;
import com.melsatro.bo.webconnect.core.action.web.ActionManagementModule;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.rest.web.RESTServiceManagementModule;
import com.melsatro.bo.webconnect.core.webservice.server.AbstractWebServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.webservice.server.web.WebServiceManagementModule;

/**
 * Named by the context-param injectorConfiguration in web.xml. The AppModule comes first: it
 * loads the properties the other modules read.
 */
public class ExampleInjectorConfiguration extends InjectorConfiguration {
    @Override
    protected void configure() {
        install(new ExampleAppModule());
        install(new RESTServices());
        install(new Actions());
        install(new WebServices());
    }

    static class RESTServices extends AbstractRESTServiceFrameworkModule {
        @Override
        protected void configureRESTServices() {
            install(NoteModule.class);
            // Every management module, including those for actions and web services, is installed
            // here as a REST service module.
            install(RESTServiceManagementModule.class);
            install(ActionManagementModule.class);
            install(WebServiceManagementModule.class);
        }
    }

    static class Actions extends AbstractActionFrameworkModule {
        @Override
        protected void configureActions() {
            install(ReportActionModule.class);
        }
    }

    static class WebServices extends AbstractWebServiceFrameworkModule {
        @Override
        protected void configureWebServices() {
            install(GreetingServiceModule.class);
        }
    }
}

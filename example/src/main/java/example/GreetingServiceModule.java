package example;

import com.melsatro.bo.webconnect.core.webservice.server.module.WebServiceModule;

/** Published at /ws/greeting; a request needs a WS-Security user name token. */
public class GreetingServiceModule extends WebServiceModule {
    @Override
    protected void configureWebService() {
        bindWebService("greeting", GreetingService.class);
        publish("/greeting");
        security().processClientUserNameToken().authenticatedBy(ExampleAuthenticationProvider.class);
    }
}

package com.melsatro.bo.webconnect.core.webservice;

import static com.melsatro.bo.webconnect.core.property.PropertyKey.stringKey;
import static com.melsatro.bo.webconnect.core.webservice.SoapFixtures.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javax.sql.DataSource;
import javax.xml.ws.soap.SOAPFaultException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.rest.AbstractRESTServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.support.TestAppModule;
import com.melsatro.bo.webconnect.core.support.TestDatabase;
import com.melsatro.bo.webconnect.core.support.TestWebApp;
import com.melsatro.bo.webconnect.core.webservice.client.WebService;
import com.melsatro.bo.webconnect.core.webservice.server.AbstractWebServiceFrameworkModule;
import com.melsatro.bo.webconnect.core.webservice.server.module.WebServiceModule;
import com.melsatro.bo.webconnect.core.webservice.server.web.WebServiceManagementModule;

class SoapServiceTest {
    @TempDir
    static Path logDir;
    static DataSource dataSource;
    static TestWebApp app;

    public static class EchoModule extends WebServiceModule {
        @Override
        protected void configureWebService() {
            bindWebService("echo", EchoImpl.class);
            publish("/echo");
            log().always();
        }
    }

    public static class Config extends InjectorConfiguration {
        @Override
        protected void configure() {
            install(new TestAppModule(dataSource) {
                @Override
                protected void configureTest() {
                    setProperty(stringKey("action.fileLog.pathPrefix"), logDir.toString());
                    setProperty(stringKey("action.appURL.prefix"), "http://apps/app");
                    setProperty(stringKey("webservice.security.keyStorePassword"), STORE_PASSWORD);
                }
            });
            install(new AbstractWebServiceFrameworkModule() {
                @Override
                protected void configureWebServices() {
                    install(EchoModule.class);
                }
            });
            install(new AbstractRESTServiceFrameworkModule() {
                @Override
                protected void configureRESTServices() {
                    install(WebServiceManagementModule.class);
                }
            });
        }
    }

    @BeforeAll
    static void start() throws Exception {
        dataSource = TestDatabase.create();
        app = TestWebApp.start(Config.class, null, true);
    }

    @AfterAll
    static void stop() throws Exception {
        app.close();
    }

    static Echo client(String address) {
        WebService webService = new WebService();
        webService.setServiceURL(app.url + "/ws" + address);
        return webService.getClient(Echo.class);
    }

    @Test
    void publishesAndAnswers() throws Exception {
        Response wsdl = http(app.url + "/ws/echo?wsdl", null);
        assertEquals(200, wsdl.status);
        assertTrue(wsdl.body.contains("EchoService"), wsdl.body);
        assertTrue(client("/echo").echo("hi").startsWith("hi|"));
        SOAPFaultException fault = assertThrows(SOAPFaultException.class, () -> client("/echo").echo("fail-1"));
        assertEquals("refused fail-1", fault.getMessage());
    }
}

/*
 * Registers the three read-only management URIs under a single module id and logs errors to the
 * console. The "{serviceId}" placeholder supplies the @PathParam value injected into the
 * per-service controllers.
 */
package com.melsatro.bo.webconnect.core.webservice.server.web;

import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;

/**
 * Setup web service management web resource end-points
 */
public class WebServiceManagementModule extends RESTServiceModule {

   @Override
   protected void configureRESTService() {
      moduleId("web-service-management-services");
      log().toConsole().onError();
      
      // Lists every service. Its entries link to the two per-service URIs bound below.
      bindURI("/services", ServicesController.class);
      bindURI("/service/{serviceId}", ServiceController.class);
      bindURI("/service/{serviceId}/statistic", ServiceStatisticController.class);
   }

}

/*
 * Builds absolute URLs by prefixing paths with the value of the "action.appURL.prefix" property.
 * Service addresses are appended directly after "/ws", so with prefix P and address "/orders" the
 * service URL is "P/ws/orders" and the WSDL URL is "P/ws/orders?wsdl". If the prefix was never
 * injected, String.format renders it as "null".
 */
package com.melsatro.bo.webconnect.core.webservice.server.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.platform.ActionId;

public class ServiceURLPattern {

   private String appURLPrefix;

   /**
    * These paths match the "/service/{serviceId}" and ".../statistic" URIs bound in
    * WebServiceManagementModule.
    */
   public String getServiceInfoURL(ActionId serviceId) {
      return String.format("%s/service/%s", appURLPrefix, serviceId);
   }

   public String getServiceStatisticURL(ActionId serviceId) {
      return String.format("%s/service/%s/statistic", appURLPrefix, serviceId);
   }

   public String getServiceURL(String address) {
      return String.format("%s/ws%s", appURLPrefix, address);
   }

   public String getWSDLURL(String address) {
      return String.format("%s/ws%s?wsdl", appURLPrefix, address);
   }

   @Inject
   public void setAppURLPrefix(@Property("action.appURL.prefix") String appURLPrefix) {
      this.appURLPrefix = appURLPrefix;
   }

}

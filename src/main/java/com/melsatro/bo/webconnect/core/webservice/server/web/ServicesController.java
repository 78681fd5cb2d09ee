/*
 * Serves the GET request that lists every service known to the WebServiceFramework as indented
 * XML. Each service gets a summary with owner, description and deprecation text, plus links to its
 * detail and statistic resources built by ServiceURLPattern. The injected setters must run before
 * get().
 */
package com.melsatro.bo.webconnect.core.webservice.server.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceBuilder;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceFramework;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

/**
 * 
 * Services (Web Resource)
 * 
 * @method GET: fetch all services
 */
public class ServicesController extends Controller {
   
   WebServiceFramework webServiceFramework;

   ServiceURLPattern serviceURLPattern;
   
   @Override
   public Result get() throws Exception {

      XMLBuilder builder = XMLBuilder.indentedXMLBuilder();

      builder.startElement("services");
      
      // Emits one "service" child for each builder, in the order webServiceBuilders() returns
      // them. With no builders, the result is an empty "services" element.
      for( WebServiceBuilder webServiceBuilder : webServiceFramework.webServiceBuilders() ){
         
         builder.startElement("service");
         ServiceDescription serviceDescription = webServiceBuilder.getServiceDescription();
         // Here the id comes from the description itself, because no path parameter names a
         // service.
         ActionId serviceId = serviceDescription.serviceId.value();
         // String.valueOf writes the text "null" if the description carries no id.
         builder.textElement("service-id",  String.valueOf(serviceId));
         builder.textElement("owner",  serviceDescription.owner.value());
         builder.textElement("description",  serviceDescription.description.value());
         // Both links point at the per-service resources served by ServiceController and
         // ServiceStatisticController.
         builder.textElement("service-info-url",  serviceURLPattern.getServiceInfoURL(serviceId));
         builder.textElement("service-statistic-url",  serviceURLPattern.getServiceStatisticURL(serviceId));
         builder.textElement("deprecate-description",  serviceDescription.deprecateDescription.value());
         builder.endElement();
      }
      
      builder.endElement();
      
      return xml(builder.toXML());
   }
   
   @Inject
   public void setWebServiceFramework(WebServiceFramework webServiceFramework) {
      this.webServiceFramework = webServiceFramework;
   }

   @Inject
   public void setServiceURLPattern(ServiceURLPattern serviceURLPattern) {
      this.serviceURLPattern = serviceURLPattern;
   }

}

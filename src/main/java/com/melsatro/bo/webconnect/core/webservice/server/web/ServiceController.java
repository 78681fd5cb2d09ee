/*
 * Serves the GET request for a single web service, named by the serviceId path segment, and
 * returns its configuration as indented XML. get() looks up the service's builder in the
 * WebServiceFramework, reads its ServiceDescription, and writes a "service" element with identity,
 * URL and logging fields, then a nested "security" element built by buildSecurityElement.
 * ServiceURLPattern turns the description's address into absolute service and WSDL URLs. All three
 * fields are filled by the @Inject setters, and get() dereferences each of them, so those setters
 * must have run before any request is handled.
 */
package com.melsatro.bo.webconnect.core.webservice.server.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.security.access.Permission;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceBuilder;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceFramework;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityAction;
import com.melsatro.bo.webconnect.core.webservice.server.security.SecurityDescription;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

/**
 * 
 * Web service management controller (Web Resource).
 * 
 * @method GET: fetch information on this service
 */
public class ServiceController extends Controller {

   /**
    * Resolves the requested service id to its WebServiceBuilder, which holds the service's
    * description.
    */
   WebServiceFramework webServiceFramework;
   
   /**
    * Raw text of the "{serviceId}" URI segment, wrapped in an ActionId for lookup and echoed
    * unchanged as service-id.
    */
   private String serviceId;
   
   /**
    * Prefixes the description's address to produce the service-url and wsdl-url values.
    */
   ServiceURLPattern serviceURLPattern;
   
   @Override
   public Result get() throws Exception {

      // prepare service description information
      WebServiceBuilder webServiceBuilder = webServiceFramework.webServiceBuilder(new ActionId(serviceId));
      // Each description field is a holder read through value(), and these values are written
      // straight into the XML below.
      ServiceDescription serviceDescription = webServiceBuilder.getServiceDescription(); 
      
      // build XML to reveal service description
      XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
      
      // Opens the root "service" element, which the endElement call after buildSecurityElement
      // closes, so the security block ends up nested inside it.
      builder.startElement("service");
      
      // Service info
      builder.textElement("service-id", serviceId)
             .textElement("owner", serviceDescription.owner.value())
             .textElement("description", serviceDescription.description.value())
             .textElement("service-class", serviceDescription.serviceClass.value().getName())
             .textElement("service-module-class", serviceDescription.serviceModuleClass.value().getName())
             .textElement("service-url", serviceURLPattern.getServiceURL(serviceDescription.address.value()))
             .textElement("wsdl-url", serviceURLPattern.getWSDLURL(serviceDescription.address.value()))
             .textElement("deprecate-description", serviceDescription.deprecateDescription.value())
             .textElement("log-option", String.valueOf( serviceDescription.getLogOption())); 
      
      // Security 
      buildSecurityElement(builder, serviceDescription.securityDescription);
      
      // Closes "service". It must follow buildSecurityElement; closing earlier would leave
      // "security" outside the root element.
      builder.endElement();
      
      // Serializes the finished tree and wraps it as the XML Result provided by Controller.
      return xml(builder.toXML());
   }
   

   /**
    * Writes the "security" element. Inbound actions are always emitted, even as an empty wrapper
    * when there are none; required-permission and the timestamp range appear only when non-null;
    * auth-cache reads "enabled" only when useAuthCache equals Boolean.TRUE, so null counts as
    * disabled.
    */
   private void buildSecurityElement(XMLBuilder builder, SecurityDescription securityDescription) {
      builder.startElement("security");
      
      // authentication
      builder.startElement("inbound-ws-security-actions");
      // Each action is rendered with String.valueOf, giving one "action" child per entry in
      // iteration order.
      for (SecurityAction action : securityDescription.inboundSecurityActions) {
         builder.textElement("action", String.valueOf(action));
      }
      // Closes "inbound-ws-security-actions" before the sibling elements start.
      builder.endElement();
        
      // authorization
      Permission requiredPermission = securityDescription.requiredPermission.value();
      
      // A missing permission omits the element entirely rather than writing an empty one.
      if(requiredPermission != null) {
         builder.textElement("required-permission", requiredPermission.toString());
      }
      
      // authentication cache
      builder.textElement("auth-cache", 
            Boolean.TRUE.equals(securityDescription.useAuthCache.value())? "enabled" : "disabled");
      
      // allow-external-incoming-calls
      builder.textElement("exposed-externally", isExposedExternally( securityDescription ));
            
      // timestampCreatedTimeAcceptanceRange
      TimeLength range = securityDescription.timestampCreatedTimeAcceptanceRange.value();
      
      // Written in whole seconds via toSeconds(); omitted when no range is configured.
      if (range != null) {
         builder.textElement("ws-security-timestamp-created-time-acceptance-range", String.valueOf(range.toSeconds()));
      }
      
      // Closes "security", returning the builder to the "service" level.
      builder.endElement();
   }
   
   /**
    * check "exposed-externally" setting
    * 
    *    true:  the service is exposed externally over the internet
    *    false: the service is not exposed 
    */
   private String isExposedExternally( SecurityDescription securityDescription ) {
      
      // Stays false unless the setting explicitly equals true.
      Boolean exposedExternally = Boolean.FALSE;
      
      //  This will retrieve the value that user has set for "allow-external-incoming-calls" in security section.
      Boolean allowExternalIncomingCalls = securityDescription.allowExternalIncomingCalls.valueEquals(true);
      
      // Replaces the default only on true, so the result is always the string "true" or "false".
      if( allowExternalIncomingCalls ) {
         exposedExternally =  allowExternalIncomingCalls;
      }
      
      return exposedExternally.toString();
   }

   /**
    * Filled from the "{serviceId}" placeholder bound in WebServiceManagementModule.
    */
   @Inject
   public void setServiceId(@PathParam(name = "serviceId") String serviceId) {
      this.serviceId = serviceId;
   }

   @Inject
   public void setServiceURLPattern(ServiceURLPattern serviceURLPattern) {
      this.serviceURLPattern = serviceURLPattern;
   }

   @Inject
   public void setWebServiceFramework(WebServiceFramework webServiceFramework) {
      this.webServiceFramework = webServiceFramework;
   }
}

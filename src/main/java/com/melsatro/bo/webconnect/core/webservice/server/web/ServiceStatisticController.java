/*
 * Serves the GET request for one service's runtime counters as indented XML. get() resolves the
 * builder for the serviceId path segment, takes the ServiceStatisticMBean from that service's own
 * injector, and writes success and failure totals, per-category failure counts and last-success
 * and last-failure times into a "statistic" element. The injected setters must run before get(),
 * which dereferences webServiceFramework.
 */
package com.melsatro.bo.webconnect.core.webservice.server.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.util.Convert;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceBuilder;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceFramework;
import com.melsatro.bo.webconnect.core.webservice.server.mbean.ServiceStatisticMBean;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

/**
 * Web service statistic controller
 * 
 * @method GET: get service statistic 
 *
 */
public class ServiceStatisticController extends Controller {
   /**
    * Resolves the path's service id to the builder whose injector owns the statistics bean.
    */
   WebServiceFramework webServiceFramework;

   /**
    * Text of the "{serviceId}" URI segment, echoed back as service-id.
    */
   private String serviceId;

   ServiceURLPattern serviceURLPattern;

   @Override
   public Result get() throws Exception {
      WebServiceBuilder webServiceBuilder = webServiceFramework.webServiceBuilder(new ActionId(serviceId));

      // Taken from the service-specific injector, so the counters belong to this one service
      // rather than being shared across services.
      ServiceStatisticMBean statisticMBean = webServiceBuilder.getServiceInjector().getInstance(
            ServiceStatisticMBean.class);

      // build xml
      XMLBuilder builder = XMLBuilder.indentedXMLBuilder();

      // Root element, closed once every counter has been written.
      builder.startElement("statistic");

      // Stays null when no success has been recorded. Otherwise it is formatted as two-digit
      // month/day/year, a literal T, then 24-hour hours:minutes:seconds.
      String lastSuccess = statisticMBean.getLastSuccess() == null ? null : Convert.toString(
            statisticMBean.getLastSuccess(), "MM/dd/yyyy'T'HH:mm:ss");

      // Same null rule and pattern as lastSuccess, applied to the last failure.
      String lastFailure = statisticMBean.getLastFailure() == null ? null : Convert.toString(
            statisticMBean.getLastFailure(), "MM/dd/yyyy'T'HH:mm:ss");

      // Numeric counters are converted with String.valueOf, so a zero count still produces an
      // element containing "0".
      builder.textElement("service-id", serviceId)
             .textElement("success-count", String.valueOf(statisticMBean.getSuccessCount()))
             .textElement("last-success", lastSuccess)
             .textElement("failure-count", String.valueOf(statisticMBean.getFailureCount()))
             .textElement("last-failure", lastFailure)
             .textElement("business-processing-failure-count",
                         String.valueOf(statisticMBean.getBusinessProcessingFailureCount()))
             .textElement("external-service-failure-count",
                         String.valueOf(statisticMBean.getExternalServiceFailureCount()))
             .textElement("internal-service-failure-count", 
                         String.valueOf(statisticMBean.getInternalServiceFailureCount()))
             .textElement("invalid-request-failure-count",
                         String.valueOf(statisticMBean.getInvalidRequestFailureCount()))
             .textElement("user-authorization-failure-count",
                         String.valueOf(statisticMBean.getUserAuthorizationFailureCount()))
             .textElement("other-failure-count", String.valueOf(statisticMBean.getOtherFailureCount()));

      builder.endElement();

      return xml(builder.toXML());
   }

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

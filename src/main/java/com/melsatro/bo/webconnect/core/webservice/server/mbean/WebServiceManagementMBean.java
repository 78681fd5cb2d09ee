/*
 * Gives JMX management access to the web service module. listWebServiceInfo writes an XML element
 * for each builder known to the WebServiceFramework, holding its service description.
 * changeLogOption switches one service's log option while the application runs. Both operations
 * return strings, so JMX clients see results and errors as text. The MBean registers itself after
 * injection under the management name for the application.
 */
package com.melsatro.bo.webconnect.core.webservice.server.mbean;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.jmx.MBean;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanNameKey;
import com.melsatro.bo.webconnect.core.jmx.MBeanOperation;
import com.melsatro.bo.webconnect.core.jmx.MBeanParameter;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceBuilder;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceFramework;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import javax.annotation.PostConstruct;

@MBean(value = "web service management")
public class WebServiceManagementMBean {
	private MBeanRepository mbeanRepository;
	private AppName appName;
	private WebServiceFramework webServiceFramework;

	@PostConstruct
	public void registerMBean() {
		MBeanName name = new MBeanName("webconnect",
				new MBeanNameKey("application", appName.value),
				new MBeanNameKey("service", "management"),
				new MBeanNameKey("module", "web-service"),
				new MBeanNameKey("version", "3.0"));

		// Unlike the statistic MBeans, this one registers without first calling findMBean, so a
		// duplicate name is left to MBeanRepository to handle.
		mbeanRepository.registerMBean(name, this);
	}

	@MBeanOperation(description = "list web service info")
	public String listWebServiceInfo() {
		XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
		builder.startElement("services");

		for (WebServiceBuilder webServiceBuilder : webServiceFramework.webServiceBuilders()) {
			buildServiceInfo(webServiceBuilder, builder);
		}

		builder.endElement();
		return builder.toXML();
	}
	
	@MBeanOperation(description = "change log option for specific module")
	public String changeLogOption(@MBeanParameter(name = "serviceId") String serviceId, @MBeanParameter(name = "logOption", description = "ALWAYS or ON_ERROR") String logOption) {
		WebServiceBuilder webServiceBuilder = null;
		
		try {
			webServiceBuilder = webServiceFramework.webServiceBuilder(new ActionId(serviceId));
		} catch (IllegalArgumentException ex) {
			return "Cannot find web service, serviceId=" + serviceId;
		}
		
		try {
			// This changes the builder's ServiceDescription object itself, so code that later
			// reads that object's log option sees the new value.
			webServiceBuilder.getServiceDescription().setLogOption(LogOption.valueOf(logOption));
			return "success";
		} catch (IllegalArgumentException ex) {
			return "The value of logOption should be ALWAYS or ON_ERROR";
		}
	}

	private void buildServiceInfo(WebServiceBuilder webServiceBuilder, XMLBuilder builder) {
		ServiceDescription serviceDescription = webServiceBuilder.getServiceDescription();

		// Each field is dereferenced without a null check, so a description with a missing
		// address, class or text would stop the whole listing with an exception.
		builder.startElement("service")
				.textElement("service-id", serviceDescription.serviceId.toString())
				.textElement("address", serviceDescription.address.toString())
				.textElement("service-module-class", serviceDescription.serviceModuleClass.value().getName())
				.textElement("service-class", serviceDescription.serviceClass.value().getName())
				.textElement("description", serviceDescription.description.value())
				.textElement("logOption", serviceDescription.getLogOption().toString());

		builder.endElement();
	}

	@Inject
	public void setWebServiceFramework(
			WebServiceFramework webServiceFramework) {
		this.webServiceFramework = webServiceFramework;
	}

	@Inject
	public void setMBeanRepository(MBeanRepository mbeanRepository) {
		this.mbeanRepository = mbeanRepository;
	}

	@Inject
	public void setAppName(AppName appName) {
		this.appName = appName;
	}
}

/*
 * A JMX admin bean for one service of one application. It exposes the disabled flag and the
 * service's URI patterns as attributes. Its enable and disable operations flip that flag and the
 * enabled text of every attached ServiceInterfaceData. ServiceAdminMBeanRegister fills the public
 * fields and attaches the records, and getMBeanName builds the bean's name from those fields.
 */
package com.melsatro.bo.webconnect.core.web.service.mbean;

import com.melsatro.bo.webconnect.core.jmx.MBean;
import com.melsatro.bo.webconnect.core.jmx.MBeanAttribute;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanNameKey;
import com.melsatro.bo.webconnect.core.jmx.MBeanOperation;
import com.melsatro.bo.webconnect.core.web.service.db.ServiceInterfaceData;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import java.util.ArrayList;
import java.util.List;

@MBean("service administrate")
public class ServiceAdminMBean {
	
	public String appName;
	public String serviceType;
	public String serviceName;
	
	public final List<String> uriPatterns = new ArrayList<String>();
	
	public final List<ServiceInterfaceData> serviceInterfaceDatas = new ArrayList<ServiceInterfaceData>();

	/**
	 * Starts true, but createAdminMBean sets it to false and createServiceInterface then sets it
	 * from each record's enabled value.
	 */
	public boolean disabled = true;
	
	@MBeanAttribute(name="disabled")
	public boolean isDisabled(){
		return disabled;
	}
	
	/**
	 * Builds indented XML with an element named after serviceName and one uri child per pattern,
	 * e.g. patterns "/a" and "/b" give two uri elements inside it.
	 */
	@MBeanAttribute(name="uri")
	public String getURI(){
		
		XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
		builder.startElement(serviceName);
		for(String uri:uriPatterns){
			builder.textElement("uri",uri);
		}
		builder.endElement();
		
		return builder.toXML();
	}
	
	/**
	 * Sets in-memory fields only; nothing in this method writes to the database.
	 */
	@MBeanOperation(description="disable the action")
	public void disable(){
		disabled = true;
		for(ServiceInterfaceData service:serviceInterfaceDatas){
			service.enabled = "N";
		}
	}

	@MBeanOperation(description="enable the action")
	public void enable(){
		disabled = false;
		for(ServiceInterfaceData service:serviceInterfaceDatas){
			service.enabled = "Y";
		}
	}
	
	/**
	 * String concatenation and String.valueOf both turn a null appName into "null", giving
	 * "webconnect.null". The service and version keys are fixed, so only the application, type and
	 * name keys tell beans apart.
	 */
	public MBeanName getMBeanName(){
		return new MBeanName
				("webconnect."+appName,
						new MBeanNameKey("application",String.valueOf(appName)),
						new MBeanNameKey("service","admin"),
						new MBeanNameKey("type",serviceType),
						new MBeanNameKey("name",String.valueOf(serviceName)),
						new MBeanNameKey("version","3.0"));
		
	}

	public void addServiceInterfaceData(ServiceInterfaceData serviceInterfaceData) {
		serviceInterfaceDatas.add(serviceInterfaceData);
	}

	@Override
	public String toString(){
		return "app="+appName+" type="+serviceType+" interface="+serviceName+" disabled="+disabled;
	}
}

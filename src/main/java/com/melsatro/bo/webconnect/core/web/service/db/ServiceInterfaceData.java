/*
 * Holds one INT_SERVICE_STATUS record: application name, service name, service type, URL pattern,
 * enabled flag, last updater and update time. JAXB maps each public field to the snake_case
 * element named in its annotation. Code elsewhere reads and writes the fields both directly and
 * through the accessors.
 */
package com.melsatro.bo.webconnect.core.web.service.db;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * With FIELD access, JAXB binds the annotated fields directly instead of going through the getters
 * and setters.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceInterfaceData {
	
    @XmlElement(name="application_name")
	public String applicationName = null;

    @XmlElement(name="service_name")
	public String serviceName = null;
	
	@XmlElement(name="service_type")
	public String serviceType = null;

	@XmlElement(name="url_pattern")
	public String urlPattern = null;

	/**
	 * Holds the flag as text; the register and ServiceAdminMBean write "Y" or "N" here.
	 */
	@XmlElement(name="enabled")
	public String enabled = null;

	@XmlElement(name="updated_by")
	public String updatedBy = null;

	@XmlElement(name="updated_when")
	public Date updatedWhen = null;

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String val) {
		this.applicationName = val;
	}
	
	public String getServiceName() {
		return serviceName;
	}
	
	public void setServiceName(String val) {
		this.serviceName = val;
	}
	
	
	public String getServiceType() {
		return serviceType;
	}
	
	public void setServiceType(String val) {
		this.serviceType = val;
	}
	
	public String getUrlPattern() {
		return urlPattern;
	}
	
	public void setUrlPattern(String val) {
		this.urlPattern = val;
	}
	
	public String getEnabled() {
		return enabled;
	}
	
	public void setEnabled(String val) {
		this.enabled = val;
	}
	
	public String getUpdatedBy() {
		return updatedBy;
	}
	
	public void setUpdatedBy(String val) {
		this.updatedBy = val;
	}
	
	public Date getUpdatedWhen() {
		return updatedWhen;
	}
	
	public void setUpdatedWhen(Date val) {
		this.updatedWhen = val;
	}
	
	/**
	 * Resets all seven fields to null so the object can be reused.
	 */
	public void clear() {
		applicationName = null;
		serviceName = null;
		serviceType = null;
		urlPattern = null;
		enabled = null;
		updatedBy = null;
		updatedWhen = null;
	}
	
	/**
	 * Runs clear() when the garbage collector finalizes the object.
	 */
	@Override
	protected void finalize() {
		clear();
	}

}

/*
 * Defines the XML shape of one REST module, shared by the list and detail endpoints.
 * RESTModulesController fills only the id, description and the two URLs. RESTModuleController
 * fills the id, description, class, mappings and security. Each response therefore omits the
 * fields its controller leaves null.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "rest_module")
public class RESTModuleView {
	@XmlElement(name = "module_id")
	private String moduleId;

	@XmlElement(name = "description")
	private String description;

	/**
	 * Built by RESTServiceURLPattern from the configured application prefix; only the list
	 * endpoint sets it.
	 */
	@XmlElement(name = "module_url")
	private String moduleURL;

	@XmlElement(name = "module_class")
	private Class<? extends RESTServiceModule> moduleClass;

	@XmlElement(name = "module_statistic_url")
	private String statisticURL;

	@XmlElement(name = "module_security")
	private RESTModuleSecurityView security;

	/**
	 * Wrapped so the mappings appear as uri_mapping children of one uri_mappings element. A null
	 * list writes neither element.
	 */
	@XmlElementWrapper(name = "uri_mappings")
	@XmlElement(name = "uri_mapping")
	private List<URIMappingView> uriMappings;

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getModuleURL() {
		return moduleURL;
	}

	public void setModuleURL(String moduleURL) {
		this.moduleURL = moduleURL;
	}

	public String getStatisticURL() {
		return statisticURL;
	}

	public void setStatisticURL(String statisticURL) {
		this.statisticURL = statisticURL;
	}

	public Class<? extends RESTServiceModule> getModuleClass() {
		return moduleClass;
	}

	public void setModuleClass(Class<? extends RESTServiceModule> moduleClass) {
		this.moduleClass = moduleClass;
	}

	public RESTModuleSecurityView getSecurity() {
		return security;
	}

	public void setSecurity(RESTModuleSecurityView security) {
		this.security = security;
	}

	public List<URIMappingView> getURIMappings() {
		return uriMappings;
	}

	public void setURIMappings(List<URIMappingView> uriMappings) {
		this.uriMappings = uriMappings;
	}
}

/*
 * Root XML element for the module list. Each added view becomes a repeated module element directly
 * under rest_modules, with no wrapper element.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "rest_modules")
public class RESTModulesView {
	@XmlElement(name = "module")
	private final List<RESTModuleView> modules = new ArrayList<RESTModuleView>();

	public List<RESTModuleView> getModules() {
		return modules;
	}

	public void addModule(RESTModuleView module) {
		modules.add(module);
	}
}

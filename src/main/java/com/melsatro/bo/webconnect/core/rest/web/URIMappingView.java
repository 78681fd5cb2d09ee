/*
 * JAXB view of one URI mapping: it pairs the pattern text with the controller class that serves
 * it. JAXB reads and writes the two fields directly, and the getters and setters give code plain
 * access to the same values.
 */
package com.melsatro.bo.webconnect.core.rest.web;

import com.melsatro.bo.webconnect.core.rest.Controller;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Has no root element, so it is only written nested as uri_mapping inside a module view.
 */
@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
public class URIMappingView {
	@XmlElement(name = "uri_pattern")
	private String uriPattern;

	@XmlElement(name = "controller_class")
	private Class<? extends Controller> controllerClass;

	public String getURIPattern() {
		return uriPattern;
	}

	public void setURIPattern(String uriPattern) {
		this.uriPattern = uriPattern;
	}

	public Class<? extends Controller> getControllerClass() {
		return controllerClass;
	}

	public void setControllerClass(Class<? extends Controller> controllerClass) {
		this.controllerClass = controllerClass;
	}
}

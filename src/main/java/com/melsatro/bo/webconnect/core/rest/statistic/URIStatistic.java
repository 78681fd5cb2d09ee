/*
 * Holds the success and failure counts for one URI pattern as a JAXB element. It has no locking of
 * its own; RESTServiceStatistic updates it from inside its synchronized methods.
 */
package com.melsatro.bo.webconnect.core.rest.statistic;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "uri_statistic")
public class URIStatistic {
	/**
	 * The lookup key that RESTServiceStatistic compares with URIPattern.pattern.
	 */
	@XmlElement(name = "uri_pattern")
	String uriPattern;

	@XmlElement(name = "success_count")
	int successCount;

	@XmlElement(name = "failure_count")
	int failureCount;

	public void succeed() {
		successCount++;
	}

	public void failed() {
		failureCount++;
	}

	public String getURIPattern() {
		return uriPattern;
	}

	public void setURIPattern(String uriPattern) {
		this.uriPattern = uriPattern;
	}
}

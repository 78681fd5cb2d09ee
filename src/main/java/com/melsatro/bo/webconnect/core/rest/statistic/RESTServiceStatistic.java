/*
 * Keeps running success and failure counts for one REST service module, in total and per bound URI
 * pattern, and exposes them as a JAXB bean. initialize builds one URIStatistic per URI mapping of
 * the injected service description. succeed and fail then update the service totals and the
 * matching per-pattern entry while holding the object's monitor. fail also sorts each failure into
 * one category by exception type, falling back to the other counter.
 */
package com.melsatro.bo.webconnect.core.rest.statistic;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.exception.BusinessProcessingException;
import com.melsatro.bo.webconnect.core.platform.exception.ExternalServiceException;
import com.melsatro.bo.webconnect.core.platform.exception.InternalServiceException;
import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.URIMapping;
import com.melsatro.bo.webconnect.core.rest.path.URIPattern;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "rest_service_statistic")
public class RESTServiceStatistic {
	@XmlElement(name = "success_count")
	int successCount;

	@XmlElement(name = "last_success")
	Date lastSuccess;

	@XmlElement(name = "failure_count")
	int failureCount;

	@XmlElement(name = "last_failure")
	Date lastFailure;

	@XmlElement(name = "business_processing_failure_count")
	int businessProcessingFailureCount;

	@XmlElement(name = "external_service_failure_count")
	int externalServiceFailureCount;

	@XmlElement(name = "internal_service_failure_count")
	int internalServiceFailureCount;

	@XmlElement(name = "invalid_request_failure_count")
	int invalidRequestFailureCount;

	@XmlElement(name = "user_authorization_failure_count")
	int userAuthorizationFailureCount;

	@XmlElement(name = "other_failure_count")
	int otherFailureCount;

	/**
	 * One entry per URI mapping, filled by initialize and only looked up afterwards. Because the
	 * access type is FIELD, the fields are serialized directly rather than through getters.
	 */
	@XmlElementWrapper(name = "uri_statistics")
	@XmlElement(name = "uri_statistic")
	final List<URIStatistic> uriStatistics = new ArrayList<>();

	/**
	 * Kept out of the XML output; it is needed only to build uriStatistics.
	 */
	@XmlTransient
	private RESTServiceDescription serviceDescription;

	/**
	 * Runs after injection, so setServiceDescription must already have been called. With no
	 * mappings the list stays empty, and each later succeed or fail then throws from
	 * getURIStatistic.
	 */
	@PostConstruct
	public void initialize() {
		for (URIMapping mapping : serviceDescription.uriMappings) {
			URIStatistic uriStatistic = new URIStatistic();
			uriStatistic.setURIPattern(mapping.uriPattern);
			uriStatistics.add(uriStatistic);
		}
	}

	public synchronized void succeed(URIPattern uriPattern) {
		successCount++;
		lastSuccess = new Date();
		// The totals above are already updated when this lookup runs. An unknown pattern is
		// therefore still counted in the service totals before the IllegalStateException
		// propagates.
		URIStatistic uriStatistic = getURIStatistic(uriPattern);
		uriStatistic.succeed();
	}

	public synchronized void fail(URIPattern uriPattern, Throwable exception) {
		failureCount++;
		lastFailure = new Date();
		URIStatistic uriStatistic = getURIStatistic(uriPattern);
		uriStatistic.failed();

		// classify by the first known exception type found along the cause chain
		for (Throwable current = exception; current != null; current = current.getCause()) {
			// Each throwable is tested against all five types before the loop moves to its cause,
			// so the outermost match wins. An ExternalServiceException caused by a
			// BusinessProcessingException counts as external, while a plain wrapper around an
			// InvalidRequestException counts as an invalid request.
			if (current instanceof BusinessProcessingException) {
				businessProcessingFailureCount++;
				return;
			} else if (current instanceof ExternalServiceException) {
				externalServiceFailureCount++;
				return;
			} else if (current instanceof InternalServiceException) {
				internalServiceFailureCount++;
				return;
			} else if (current instanceof InvalidRequestException) {
				invalidRequestFailureCount++;
				return;
			} else if (current instanceof UserAuthorizationException) {
				userAuthorizationFailureCount++;
				return;
			}
		}
		// Reached when no throwable in the chain matched, including when the exception is null.
		// For calls whose pattern was found, the category counters add up to failureCount.
		otherFailureCount++;
	}

	/**
	 * Linear scan that compares the pattern's pattern string with each stored string. If two
	 * mappings share a pattern, only the first entry is ever updated. The message points at
	 * initialize because entries are created nowhere else.
	 */
	private URIStatistic getURIStatistic(URIPattern uriPattern) {
		for (URIStatistic uriStatistic : uriStatistics) {
			if (uriPattern.pattern.equals(uriStatistic.getURIPattern())) {
				return uriStatistic;
			}
		}
		throw new IllegalStateException("unknown uriPattern, check initialize(), pattern=" + uriPattern);
	}

	@Inject
	public void setServiceDescription(RESTServiceDescription serviceDescription) {
		this.serviceDescription = serviceDescription;
	}
}

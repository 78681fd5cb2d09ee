/*
 * Counts successes and failures of one service and exposes them over JMX. succeed and fail share
 * the instance lock. fail records the time of the failure, tallies every exception class name
 * along the cause chain until a known platform exception is found, and adds one to that
 * exception's category counter. If no known exception is found, the failure counts as "other". The
 * MBean registers itself after injection under the webconnect statistic name for its service,
 * unless that name is taken. listException and getExceptionCount read the per-class tally under
 * the same lock.
 */
package com.melsatro.bo.webconnect.core.webservice.server.mbean;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.jmx.MBean;
import com.melsatro.bo.webconnect.core.jmx.MBeanAttribute;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanNameKey;
import com.melsatro.bo.webconnect.core.jmx.MBeanOperation;
import com.melsatro.bo.webconnect.core.jmx.MBeanParameter;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.exception.BusinessProcessingException;
import com.melsatro.bo.webconnect.core.platform.exception.ExternalServiceException;
import com.melsatro.bo.webconnect.core.platform.exception.InternalServiceException;
import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PostConstruct;

@MBean(value = "service statistic")
public class ServiceStatisticMBean {
	private MBeanRepository mbeanRepository;
	private AppName appName;
	private ServiceDescription serviceDescription;

	int successCount;
	Date lastSuccess;

	int failureCount;
	Date lastFailure;
	int businessProcessingFailureCount;
	int externalServiceFailureCount;
	int internalServiceFailureCount;
	int invalidRequestFailureCount;
	int userAuthorizationFailureCount;
	int otherFailureCount;

	/**
	 * Keys are fully qualified exception class names and values are occurrence counts. The map is
	 * only touched inside synchronized methods.
	 */
	Map<String, Integer> exceptionStatistic = new HashMap<String, Integer>();

	@PostConstruct
	public void registerMBean() {
		// The name has no sub-key, so it does not clash with the custom MBeans that
		// ServiceMBeanRepository registers for the same service.
		MBeanName name = new MBeanName("webconnect",
				new MBeanNameKey("application", appName.value),
				new MBeanNameKey("service", "statistic"),
				new MBeanNameKey("serviceId", String.valueOf(serviceDescription.serviceId)),
				new MBeanNameKey("version", "3.0"));

		Object mbean = mbeanRepository.findMBean(name);
		if (mbean == null) {
			mbeanRepository.registerMBean(name, this);
		}
	}

	public synchronized void succeed() {
		successCount = successCount + 1;
		lastSuccess = new Date();
	}

	/**
	 * A null exception still adds one to failureCount, skips the loop and adds one to
	 * otherFailureCount.
	 */
	public synchronized void fail(Throwable exception) {
		failureCount = failureCount + 1;
		lastFailure = new Date();

		// The chain is walked from the outermost exception. For a RuntimeException caused by an
		// InvalidRequestException, both class names get +1, invalidRequestFailureCount gets +1,
		// and the method returns. Causes deeper than the first known type are not tallied.
		Throwable current = exception;
		while (current != null) {

			String exceptionClassName = current.getClass().getName();
			if (exceptionStatistic.containsKey(exceptionClassName)) {
				exceptionStatistic.put(exceptionClassName,
						exceptionStatistic.get(exceptionClassName) + 1);
			} else {
				exceptionStatistic.put(exceptionClassName, 1);
			}

			// The type checks run in this order, and the first match on the current exception
			// decides the category.
			if (current instanceof BusinessProcessingException) {
				businessProcessingFailureCount++;
				return;
			}
			if (current instanceof ExternalServiceException) {
				externalServiceFailureCount++;
				return;
			}
			if (current instanceof InternalServiceException) {
				internalServiceFailureCount++;
				return;
			}
			if (current instanceof InvalidRequestException) {
				invalidRequestFailureCount++;
				return;
			}
			if (current instanceof UserAuthorizationException) {
				userAuthorizationFailureCount++;
				return;
			}
			current = current.getCause();
		}
		// This is reached only when no exception in the chain matched a known category; every
		// class name in the chain has been tallied by then.
		otherFailureCount++;
	}

	@MBeanOperation(description = "list exception info")
	public synchronized String listException() {
		XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
		builder.startElement("exceptions");
		// HashMap order is unspecified, so the exception elements can appear in any order between
		// calls.
		for (Iterator<Map.Entry<String, Integer>> iterator = exceptionStatistic.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Integer> entry = iterator.next();
			builder.startElement("exception").textElement("name", entry.getKey()).textElement("count", entry.getValue().toString());
			builder.endElement();
		}
		
		builder.endElement();
		return builder.toXML();
	}
	
	@MBeanOperation(description = "get exception count by name")
	public synchronized int getExceptionCount(@MBeanParameter(name = "exceptionName") String exceptionName) {
		if (exceptionStatistic.containsKey(exceptionName)) {
			return exceptionStatistic.get(exceptionName);
		}
		
		return 0;
	}

	@MBeanAttribute(name = "exceptionsInfo")
	public String getExceptionsInfo() {
		return listException();
	}

	@MBeanAttribute(name = "successCount")
	public int getSuccessCount() {
		return successCount;
	}

	@MBeanAttribute(name = "lastSuccess")
	public Date getLastSuccess() {
		return lastSuccess;
	}

	@MBeanAttribute(name = "failureCount")
	public int getFailureCount() {
		return failureCount;
	}

	@MBeanAttribute(name = "lastFailure")
	public Date getLastFailure() {
		return lastFailure;
	}

	@MBeanAttribute(name = "businessProcessingFailureCount")
	public int getBusinessProcessingFailureCount() {
		return businessProcessingFailureCount;
	}

	@MBeanAttribute(name = "externalServiceFailureCount")
	public int getExternalServiceFailureCount() {
		return externalServiceFailureCount;
	}

	@MBeanAttribute(name = "internalServiceFailureCount")
	public int getInternalServiceFailureCount() {
		return internalServiceFailureCount;
	}

	@MBeanAttribute(name = "invalidRequestFailureCount")
	public int getInvalidRequestFailureCount() {
		return invalidRequestFailureCount;
	}

	@MBeanAttribute(name = "userAuthorizationFailureCount")
	public int getUserAuthorizationFailureCount() {
		return userAuthorizationFailureCount;
	}

	@MBeanAttribute(name = "otherFailureCount")
	public int getOtherFailureCount() {
		return otherFailureCount;
	}

	@Inject
	public void setAppName(AppName appName) {
		this.appName = appName;
	}

	@Inject
	public void setServiceDescription(
			ServiceDescription serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	@Inject
	public void setMBeanRepository(MBeanRepository mbeanRepository) {
		this.mbeanRepository = mbeanRepository;
	}
}

/*
 * Keeps success and failure statistics for one action and exposes them through JMX attributes and
 * operations. After injection, registerMBean registers this instance under a per-action statistic
 * name only if nothing is there yet; a later instance for the same action stays unregistered, and
 * its counts are not visible through JMX. Callers record outcomes with succeed and the two fail
 * overloads. Those methods and the exception listing synchronize on the instance, while the plain
 * attribute getters read fields without the lock.
 */
package com.melsatro.bo.webconnect.core.action.mbean;

import com.melsatro.bo.webconnect.core.action.ActionDescription;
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
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.PostConstruct;

@MBean("action statistic")
public class ActionStatisticMBean {

    private MBeanRepository mbeanRepository;

    private AppName appName;

    private ActionDescription actionDescription;

    /**
     * Nothing here resets the counters. An int counter wraps to a negative value after
     * Integer.MAX_VALUE increments.
     */
    int successCount;
    Date lastSuccess;

    /**
     * Counts every fail call, including those that are also counted in failureWithoutRetryCount.
     */
    int failureCount;
    Date lastFailure;

    int failureWithoutRetryCount;
    Date lastFailureWithoutRetry;

    /**
     * Each fail call increments exactly one of these six, so together they add up to failureCount.
     */
    int businessProcessingFailureCount;
    int externalServiceFailureCount;
    int internalServiceFailureCount;
    int invalidRequestFailureCount;
    int userAuthorizationFailureCount;
    int otherFailureCount;

    /**
     * Keyed by the exception's runtime class name, so a subclass is counted under its own name.
     * Read and written only while holding this instance's lock.
     */
    Map<String, Integer> exceptionStatistic = new HashMap<String, Integer>();

    @PostConstruct
    public void registerMBean() {
        // Same name as ActionMBeanRepository builds, minus its sub key.
        MBeanName objectName = new MBeanName("webconnect",
                new MBeanNameKey("application", String.valueOf(appName)),
                new MBeanNameKey("service", "statistic"),
                new MBeanNameKey("actionId", String.valueOf(actionDescription.actionId)),
                new MBeanNameKey("version", "3.0"));

        Object mbeanInstance = mbeanRepository.findMBean(objectName);
        if (mbeanInstance == null) {
            mbeanRepository.registerMBean(objectName, this);
        }
    }

    public synchronized void succeed() {
        successCount++;
        lastSuccess = new Date();
    }

    public synchronized void fail(Throwable exception) {
        failureCount++;
        lastFailure = new Date();
        // A null exception throws NullPointerException here, after failureCount and lastFailure
        // have already been updated.
        String exceptionName = exception.getClass().getName();
        // For example, two IllegalStateException failures leave the entry for
        // java.lang.IllegalStateException at 2.
        if (exceptionStatistic.containsKey(exceptionName)) {
            exceptionStatistic.put(exceptionName, exceptionStatistic.get(exceptionName) + 1);
        } else {
            exceptionStatistic.put(exceptionName, 1);
        }
        // The first matching branch wins, so an exception that is an instance of several listed
        // types counts only under the earliest one.
        if (exception instanceof BusinessProcessingException) {
            businessProcessingFailureCount++;
        } else if (exception instanceof ExternalServiceException) {
            externalServiceFailureCount++;
        } else if (exception instanceof InternalServiceException) {
            internalServiceFailureCount++;
        } else if (exception instanceof InvalidRequestException) {
            invalidRequestFailureCount++;
        } else if (exception instanceof UserAuthorizationException) {
            userAuthorizationFailureCount++;
        } else {
            otherFailureCount++;
        }

    }

    @MBeanOperation(description = "list exception info")
    public synchronized String listException() {
        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        builder.startElement("exceptions");

        Iterator<Map.Entry<String, Integer>> iterator = exceptionStatistic.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Integer> entry = iterator.next();
            builder.startElement("exception")
                    .textElement("name", entry.getKey())
                    .textElement("count", entry.getValue().toString());
            builder.endElement();//exception
        }

        builder.endElement();//exceptions

        return builder.toXML();
    }

    /**
     * The name must be the fully qualified class name exactly as recorded; names never seen give
     * 0.
     */
    @MBeanOperation(description = "get exception count by name")
    public synchronized int getExceptionCount(
            @MBeanParameter(name = "exceptionName") String exceptionName) {
        if (exceptionStatistic.containsKey(exceptionName)) {
            return exceptionStatistic.get(exceptionName);
        }
        return 0;
    }

    /**
     * Calling fail while already holding the lock works because Java monitors are reentrant.
     * lastFailureWithoutRetry reuses the Date just stored in lastFailure, so both report the same
     * moment.
     */
    public synchronized void fail(Throwable exception, boolean retryLater) {
        fail(exception);

        if (retryLater == false) {
            failureWithoutRetryCount++;
            lastFailureWithoutRetry = lastFailure;
        }
    }

    /**
     * Delegates to the synchronized listException, so reading this attribute takes the instance
     * lock.
     */
    @MBeanAttribute(name = "exceptionsInfo")
    public String getExceptionsInfo() {
        return this.listException();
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

    @MBeanAttribute(name = "failureWithoutRetryCount")
    public int getFailureWithoutRetryCount() {
        return failureWithoutRetryCount;
    }

    @MBeanAttribute(name = "lastFailureWithoutRetry")
    public Date getLastFailureWithoutRetry() {
        return lastFailureWithoutRetry;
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
    public void setActionDescription(ActionDescription actionDescription) {
        this.actionDescription = actionDescription;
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

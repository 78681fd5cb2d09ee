/*
 * Holds the facts of one tracked web service call as a mutable bean: who called, from which
 * address, which service and operation, the exception text if any, and the start and end times
 * from which the duration is derived. successful starts as true, so a call counts as successful
 * unless something sets it to false.
 */
package com.melsatro.bo.webconnect.core.webservice.server.tracking;

/**
 * What one web service call did, written as a single line by TrackingInfoBuilder. Times are
 * epoch milliseconds.
 */
public class TrackingInfo {
    private String appName;
    private String serviceId;
    private String operation;
    private String username;
    private String orgnization;
    private String ipAddress;
    /**
     * Text rather than a Throwable, and null until something records an exception.
     */
    private String exception;
    /**
     * Both times must come from the same clock, because getExecuteTime only subtracts one from the
     * other.
     */
    private long startCallingTime;
    private long endCallingTime;
    private boolean successful = true;

    /**
     * The duration is computed on each call, not stored. For example, a start of 1000 and an end
     * of 1250 give 250. Until setEndCallingTime is called the end is 0, so the result is negative
     * before then.
     */
    public long getExecuteTime() {
        return endCallingTime - startCallingTime;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getOrgnization() {
        return orgnization;
    }

    public void setOrgnization(String orgnization) {
        this.orgnization = orgnization;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    public long getStartCallingTime() {
        return startCallingTime;
    }

    public void setStartCallingTime(long startCallingTime) {
        this.startCallingTime = startCallingTime;
    }

    public long getEndCallingTime() {
        return endCallingTime;
    }

    public void setEndCallingTime(long endCallingTime) {
        this.endCallingTime = endCallingTime;
    }

    public boolean isSuccessful() {
        return successful;
    }

    public void setSuccessful(boolean successful) {
        this.successful = successful;
    }
}

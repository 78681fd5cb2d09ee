/*
 * Holds the identifiers of the current execution, namely the execution id, remote address and
 * executor. Each is set through a setter that allows one assignment. Elapsed time comes from a
 * stopwatch created together with this object.
 */
package com.melsatro.bo.webconnect.core.platform.context;

import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.StopWatch;

/**
 * Each application has this execution context object to easily find
 * the current execution id and remote address.
 */
public class ExecutionContext {
    private String executionId;
    private RemoteAddress remoteAddress;
    private String executor;
    private final StopWatch stopWatch = new StopWatch();

    public void setExecutionId(String executionId) {
        // The check looks at the current field, not the argument, so assigning null leaves the
        // field open and a later call still succeeds.
        AssertUtils.assertNull(this.executionId, "field can only be assigned once");
        this.executionId = executionId;
    }

    public void setRemoteAddress(RemoteAddress remoteAddress) {
        AssertUtils.assertNull(this.remoteAddress, "field can only be assigned once");
        this.remoteAddress = remoteAddress;
    }

    public void setExecutor(String executor) {
        AssertUtils.assertNull(this.executor, "field can only be assigned once");
        this.executor = executor;
    }

    public String getExecutionId() {
        return executionId;
    }

    public RemoteAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * get the executor
     */
    public String getExecutor() {
        return executor;
    }

    public long getCurrentElapsedTime() {
        // Measured from the stopwatch created with this object, not from any setter call.
        return stopWatch.elapsedTime();
    }
}

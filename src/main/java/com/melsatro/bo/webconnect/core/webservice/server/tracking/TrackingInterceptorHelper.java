/*
 * Collects one call's tracking data in a single TrackingInfo and emits it as a log line.
 * Interceptors call it in order: trackingInfoOnBegin on receive, the user and operation extractors
 * at PRE_LOGICAL, failWhenProccessingMessage on a fault, then trackingInfoOnEnd and
 * logTrackingInfo before the response is streamed. These calls add up to one record only when the
 * injector context returns the same helper for the whole exchange.
 */
package com.melsatro.bo.webconnect.core.webservice.server.tracking;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.mbean.ServicePerformanceStatisticMBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.service.model.OperationInfo;

public class TrackingInterceptorHelper {

    private static Log logger = LogFactory.getLog(TrackingInterceptorHelper.class);

    private final TrackingInfo trackingInfo = new TrackingInfo();
    private AppName appName;
    private ServiceDescription serviceDescription;
    private ExecutionContext executionContext;
    private ServicePerformanceStatisticMBean perfMBean;

    public void trackingInfoOnBegin() {
        trackingInfo.setStartCallingTime(System.currentTimeMillis());
        trackingInfo.setAppName(appName.value);
        trackingInfo.setServiceId(serviceDescription.serviceId.value().value);
        trackingInfo.setIpAddress(executionContext.getRemoteAddress().toString());
    }

    public void trackingInfoOnEnd() {
        // The end time is set before the execute time is read, so that reading reflects the
        // finished call.
        trackingInfo.setEndCallingTime(System.currentTimeMillis());
        perfMBean.caculatePerf(trackingInfo.getExecuteTime());
    }

    public void logTrackingInfo() {
        logger.info(TrackingInfoBuilder.buildTrackingInfo(trackingInfo));
    }

    public void failWhenProccessingMessage(Exception exception) {
        // A null exception still marks the call failed, just without exception text.
        if (null != exception) {
            trackingInfo.setException(getRootCause(exception).toString());
        }
        trackingInfo.setSuccessful(false);
    }

    /**
     * Follows getCause links to the innermost throwable, e.g. a fault wrapping an IOException
     * yields the IOException itself.
     */
    private Throwable getRootCause(Exception exception) {
        Throwable rootCause = exception;
        while (null != rootCause.getCause()) {
            rootCause = rootCause.getCause();
        }
        return rootCause;
    }

    /**
     * Reads the principal WSS4J left under "wss4j.principal.result". Text containing
     * "WSUsernameTokenPrincipal" is parsed as "...: name@org"; anything else is read as a
     * comma-separated distinguished name.
     */
    public void tryGetUsernameAndOrgnization(SoapMessage message) {
        Object principalResult = message.get("wss4j.principal.result");
        if (null == principalResult) {
            return;
        }
        String token = String.valueOf(principalResult.toString());
        if (principalResult.toString().indexOf("WSUsernameTokenPrincipal") != -1) {
            parseUserNameToken(token);
        } else {
            parseIssuer(token);
        }
    }

    public void tryGetOperation(SoapMessage message) {
        Exchange exchange = message.getExchange();

        OperationInfo opInfo = exchange.get(OperationInfo.class);
        // Prefers the bound operation's local name, then the exchange's operation-name property;
        // with neither, operation stays null.
        String operation = (opInfo == null ? null : opInfo.getName().getLocalPart());
        if (operation == null) {
            Object nameProperty = exchange.get("org.apache.cxf.resource.operation.name");
            if (nameProperty != null) {
                operation = nameProperty.toString();
            }
        }
        trackingInfo.setOperation(operation);
    }

    /**
     * Uses the text after the first colon: "WSUsernameTokenPrincipal: user1@orgA" gives user
     * "user1" and organization "orgA". Without "@" only the user is set, and text after a second
     * colon is dropped.
     */
    private void parseUserNameToken(String usernameToken) {
        String[] tokens = usernameToken.split(":");
        if (tokens.length > 1) {
            String[] usernames = tokens[1].trim().split("@");
            trackingInfo.setUsername(usernames[0].trim());
            if (usernames.length > 1) {
                trackingInfo.setOrgnization(usernames[1].trim());
            }
        }
    }

    /**
     * Takes CN as user and O as organization: "CN=svc, O=OrgA, C=XX" gives "svc" and "OrgA".
     * Values are not trimmed, a later duplicate wins, and a value containing "=" keeps only its
     * part before that sign.
     */
    private void parseIssuer(String issuer) {
        String[] entries = issuer.split(",");
        for (String entry : entries) {
            String[] props = entry.split("=");
            String propName = props[0].trim();
            if (props.length > 1 && "CN".equals(propName)) {
                trackingInfo.setUsername(props[1]);
            }
            if (props.length > 1 && "O".equals(propName)) {
                trackingInfo.setOrgnization(props[1]);
            }
        }
    }

    @Inject
    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    @Inject
    public void setAppName(AppName appName) {
        this.appName = appName;
    }

    @Inject
    public void setExecutionContext(ExecutionContext executionContext) {
        this.executionContext = executionContext;
    }

    @Inject
    public void setPerfMBean(ServicePerformanceStatisticMBean perfMBean) {
        this.perfMBean = perfMBean;
    }
}

/*
 * Formats a TrackingInfo as one pipe-separated log line of eleven fields: app, service id,
 * operation, user, organization, IP, start, end, execute time, exception, success flag. Missing
 * values print as "null", and both times print via Date.toString in the default time zone.
 */
package com.melsatro.bo.webconnect.core.webservice.server.tracking;

import java.util.Calendar;

public class TrackingInfoBuilder {

    private static final String TRACKING_INFO_SEPARATOR = "|";

    public static String buildTrackingInfo(TrackingInfo trackingInfo) {
        StringBuilder sb = new StringBuilder();
        sb.append(trackingInfo.getAppName()).append(TRACKING_INFO_SEPARATOR);
        sb.append(trackingInfo.getServiceId()).append(TRACKING_INFO_SEPARATOR);
        sb.append(trackingInfo.getOperation()).append(TRACKING_INFO_SEPARATOR);
        sb.append(trackingInfo.getUsername()).append(TRACKING_INFO_SEPARATOR);
        sb.append(trackingInfo.getOrgnization()).append(TRACKING_INFO_SEPARATOR);
        sb.append(trackingInfo.getIpAddress()).append(TRACKING_INFO_SEPARATOR);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(trackingInfo.getStartCallingTime());
        sb.append(calendar.getTime()).append(TRACKING_INFO_SEPARATOR);
        calendar.setTimeInMillis(trackingInfo.getEndCallingTime());
        sb.append(calendar.getTime()).append(TRACKING_INFO_SEPARATOR);
        sb.append(trackingInfo.getExecuteTime()).append(TRACKING_INFO_SEPARATOR);
        // Pipes in the exception text become spaces so the field count stays eleven, e.g.
        // "bad|input" becomes "bad input".
        sb.append(trackingInfo.getException() == null ? null : trackingInfo.getException().replaceAll("\\|", " ")).append(TRACKING_INFO_SEPARATOR);
        sb.append(trackingInfo.isSuccessful());
        return sb.toString();
    }

}

/*
 * Reads the X-Forwarded-For header from a servlet request and resolves one entry of it into an
 * InetAddress. getOriginalClientIp returns null when there is no request or no header, while
 * parseXForwardForHeader throws InvalidRequestException for a blank or unresolvable entry.
 */
package com.melsatro.bo.webconnect.core.util;

import com.melsatro.bo.webconnect.core.platform.exception.InvalidRequestException;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

/**
 * Util class to load X-Forwarded-For header
 */
public class XForwardForHeaderUtil {
    
    
    public static InetAddress getOriginalClientIp(HttpServletRequest request) {
        if(request == null) {
            return null;
        }
        String originalClientIpHeader = request.getHeader("X-Forwarded-For");
        if(originalClientIpHeader == null) {
            return null;
        }
        return parseXForwardForHeader(originalClientIpHeader);
        
    }
    
    
    private static InetAddress parseXForwardForHeader(String xForwardForHeader) {
        //format: X-Forwarded-For: client, proxy1, proxy2, proxy3...
        String addressString = xForwardForHeader;
        // When there are commas, only the text after the last one is kept and trimmed, e.g. "a, b"
        // gives "b"; without a comma the whole header is used untrimmed.
        if(xForwardForHeader.contains(",")) {
            int lastComma = xForwardForHeader.lastIndexOf(',');
            addressString = xForwardForHeader.substring(lastComma + 1, xForwardForHeader.length()).trim();
        }
        if(addressString.isEmpty()) {
            throw new InvalidRequestException("IP address is invalid");
        }
        try {
            // getByName accepts a literal address or a host name, so a name here may cause a DNS
            // lookup.
            return InetAddress.getByName(addressString);
        } catch(UnknownHostException e) {
            throw new InvalidRequestException("IP address is invalid", e);
        }
        
    }
}

/*
 * Looks up the local host's IP address and host name through InetAddress.getLocalHost on first
 * request, caches each in a static field and returns the stored string on later calls.
 */
package com.melsatro.bo.webconnect.core.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility support network base functions
 * 
 */
public final class NetworkUtils {
    
    private static String localIP;
    private static String localHostName;
    
    public static String localIP() {
        // A null field means not yet resolved; a failed lookup is rethrown as a RuntimeException
        // and leaves the field null, so the next call tries again.
        if (localIP == null) {
            try {
                localIP = InetAddress.getLocalHost().getHostAddress();
                return localIP;
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
        }
        return localIP;
    }
    
    public static String localHostName() {
        if (localHostName == null) {
            try {
                localHostName = InetAddress.getLocalHost().getHostName();
                return localHostName;
            } catch (UnknownHostException e) {
                throw new RuntimeException(e);
            }
        }
        return localHostName;
    }
    
    private NetworkUtils() {
    }
    
}

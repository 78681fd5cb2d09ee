package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Caps exception details at fixed maximum lengths before they are logged. Over-long values are
 * cut, not rejected.
 */
public class ExceptionLogHelper {
    Logger logger;
    private static String hostname;

    /**
     * 生成JVMID，由主机名与 tomcat.jvmRoute 组成
     * @return JVMID
     */
    public String buildJVMID() {
        // The combined host name and route is capped at 32 characters, so a long host name can
        // push the route off the end.
        return buildStringValue(getJVMID(), 32);
    }

    /**
     * 生成Exception类型
     * @param val Exception class
     * @return 被约束类型的 Exception class
     */
    public String buildClassType(String val) {
        return buildStringValue(val, 60);
    }
    
    /**
     * 获取 Exception message
     * @param val Exception 的 message字符串
     * @return 被约束的 Exception 的 message 字符串
     */
    public String buildMessage(String val) {
        return buildStringValue(val, 128);
    }

    public String buildSourceClass(String val) {
        return buildStringValue(val, 100);
    }

    /**
     * 获取 StackTrace 的字符串形式
     * @param val StackTrace 的字符串形式
     * @return 被约束的 StackTrace 的字符串
     */
    public String buildStackTrace(String val) {
        return buildStringValue(val, 4000);
    }

    public String buildOtherDetails(String val) {
        return buildStringValue(val, 255);
    }

    public String buildLogFileName(String val) {
        return buildStringValue(val, 500);
    }

    /**
     * 获取 clientIP，只保留 '/' 之前的部分
     * @param val clientIP 字符串
     * @return clientIP 字符串
     */
    public String buildClientIP(final String val) {
        // The 15-character cut happens before the '/' split, so a '/' that lies beyond the 15th
        // character is never found.
        String clientIp = buildStringValue(val, 15);

        // Only a '/' after the first character triggers the cut. A value that starts with '/'
        // comes back unchanged.
        if (clientIp != null && clientIp.indexOf('/') > 0) {
            clientIp = clientIp.substring(0, clientIp.indexOf('/'));
        }

        return clientIp;
    }

    /**
     * 通过该方法对其他 字段进行 约束
     * @param val 原始值
     * @param maxlength 最大长度
     * @return 超过最大长度时截断后的值，否则为原值
     */
    private String buildStringValue(final String val, final int maxlength) {
        // Null passes through and logs nothing. Each cut logs a warning, so setLogger must have
        // run before any value exceeds its limit.
        if (val == null) {
            // do nothing
        } else if (val.length() <= maxlength) {
            // do nothing
        } else {
            logger.log("warning: the value length is greater than " + maxlength + " it will be cut.");
            return val.substring(0, maxlength);
        }
        return val;
    }

    /**
     * 获取JVMID
     * @return JVMID
     */
    private String getJVMID() {
        // The host name is cached in a static field and shared by all instances. If getLocalHost
        // throws, the field stays null and the lookup runs again on the next call.
        if (hostname == null) {
            try {
                hostname = InetAddress.getLocalHost().getHostName();
                // Keeps only the first label, e.g. "node1.corp" becomes "node1". A name with a
                // leading dot is kept whole.
                if (hostname.indexOf('.') > 0) {
                    hostname = hostname.substring(0, hostname.indexOf('.'));
                }
            } catch (UnknownHostException e) {
                logger.log("warning: get Host Name failed.");
                e.printStackTrace();
            }
        }
        return hostname + "-" + System.getProperty("tomcat.jvmRoute");
    }

    /**
     * 将 异常 的StackTrace 转换为 字符串的 形式
     * @param exception Throwable
     * @return StackTrace 的字符串形式
     */
    public String getStackTrace(Throwable exception) {
        // printStackTrace writes its lines through println, and autoflush pushes each line into
        // the StringWriter before toString reads it.
        StringWriter stringWriter = new StringWriter();
        exception.printStackTrace(new PrintWriter(stringWriter, true));
        return stringWriter.toString();
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

}

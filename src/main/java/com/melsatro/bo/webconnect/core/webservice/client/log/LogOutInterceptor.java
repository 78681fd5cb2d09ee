/*
 * Logs each outbound client SOAP message once it has been fully written. In the PRE_STREAM phase,
 * handleMessage swaps the message's output stream for a CXF CacheAndWriteOutputStream, which
 * passes bytes on to the real stream while keeping a copy, and registers a LoggingCallback. When
 * that stream closes, the callback turns the cached bytes into a SOAPLogMessage, logs it between
 * begin and end markers, and puts the original stream back on the message.
 */
package com.melsatro.bo.webconnect.core.webservice.client.log;

import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.webservice.server.log.SOAPLogMessage;

import java.io.OutputStream;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.phase.Phase;

/**
 * <p>
 *     Use this to log the request SOAP messages to outbound channel.
 * </p>
 *
 */
public class LogOutInterceptor extends AbstractSoapInterceptor {

    /**
     * Message key marking that the stream has already been wrapped, so a second call on the same
     * message neither wraps nor logs it twice.
     */
    private static final String LOG_SETUP = LogOutInterceptor.class.getName() + ".log-setup";

    private final Logger logger;

    public LogOutInterceptor(Logger logger) {
        super(Phase.PRE_STREAM);

        this.logger = logger;
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        OutputStream os = message.getContent(OutputStream.class);
        // Without an output stream nothing will be written, so there is nothing to capture.
        if (os == null) {
            return;
        }

        if (!message.containsKey(LOG_SETUP)) {
            message.put(LOG_SETUP, Boolean.TRUE);
            CacheAndWriteOutputStream newOut = new CacheAndWriteOutputStream(os);
            message.setContent(OutputStream.class, newOut);
            // The callback keeps the original stream so it can restore it after logging.
            newOut.registerCallback(new LoggingCallback(message, os));
        }
    }

    class LoggingCallback implements CachedOutputStreamCallback {
        private final SoapMessage message;
        private final OutputStream originalOutputStream;

        public LoggingCallback(SoapMessage message, OutputStream originalOutputStream) {
            this.message = message;
            this.originalOutputStream = originalOutputStream;
        }

        /**
         * Runs when the wrapping stream closes, after the whole request has passed through it.
         */
        public void onClose(CachedOutputStream cos) {
            SOAPLogMessage logMessage = buildLogMessage(cos);

            LogOutInterceptor.this.logger.log(LogOutInterceptor.class, "====== outbound soap message begin ======");

            logMessage.log(LogOutInterceptor.this.logger);

            LogOutInterceptor.this.logger.log(LogOutInterceptor.class, "====== outbound soap message end ======");
        }

        public void onFlush(CachedOutputStream cos) {

        }

        private SOAPLogMessage buildLogMessage(CachedOutputStream cos) {
            SOAPLogMessage logMessage = new SOAPLogMessage(this.message);

            try {
                logMessage.writePayload(cos);

                // The payload has already been copied into the log message, so the cache is locked
                // and reset without keeping its old contents.
                cos.lockOutputStream();
                cos.resetOut(null, false);
            } catch (Exception e) {
                LogOutInterceptor.this.logger.log(LogOutInterceptor.class, e.getMessage(), e);
            }

            // This runs even after a failure, so later code sees the stream that was first set on
            // the message.
            this.message.setContent(OutputStream.class, this.originalOutputStream);

            return logMessage;
        }
    }

}

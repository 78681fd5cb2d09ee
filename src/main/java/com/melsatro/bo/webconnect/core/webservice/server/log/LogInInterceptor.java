/*
 * Logs each inbound SOAP request, other than WSDL GETs, in the CXF RECEIVE phase, using helpers
 * resolved from the request's InjectorContext. On the normal path it starts the per-call log file
 * and action log, then copies the request body into the log while leaving it readable for later
 * processing. On a fault it passes the exception to the log, action log and exception log helpers.
 * The InjectorContext comes from ContextInterceptor, which must have run earlier on the same
 * exchange; otherwise getInjectorContext returns null and these calls fail.
 */
package com.melsatro.bo.webconnect.core.webservice.server.log;

import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.webservice.server.SOAPMessageHelper;
import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.common.injection.NoJSR250Annotations;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.phase.Phase;

@NoJSR250Annotations
public class LogInInterceptor extends AbstractSoapInterceptor {
    public LogInInterceptor() {
        super(Phase.RECEIVE);
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        //ignore the wsdl Get Request
        if (SOAPMessageHelper.isGetRequest(message)) {
            return;
        }

        InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());
        LogInterceptorHelper logInterceptorHelper = injectorContext.getInstance(LogInterceptorHelper.class);
        // Order matters here: LogInterceptorHelper.onBefore sets the log file on the action log
        // context, and ActionLogInterceptorHelper.onBefore reads that file path.
        logInterceptorHelper.onBefore();
        ActionLogInterceptorHelper actionLogInterceptorHelper = injectorContext.getInstance(ActionLogInterceptorHelper.class);
        actionLogInterceptorHelper.onBefore();

        //Log
        Logger logger = injectorContext.getInstance(Logger.class);
        //Log input message
        logInboundSOAPMessage(message, logger);
    }

    @Override
    public void handleFault(SoapMessage message) {

        if (SOAPMessageHelper.isGetRequest(message)) {
            return;
        }

        final Exception fault = message.getContent(Exception.class);

        InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());

        LogInterceptorHelper logInterceptorHelper = injectorContext.getInstance(LogInterceptorHelper.class);
        logInterceptorHelper.onException(fault);
        ActionLogInterceptorHelper actionLogInterceptorHelper = injectorContext.getInstance(ActionLogInterceptorHelper.class);
        actionLogInterceptorHelper.onException(fault);
        // ExceptionLog
        ExceptionLogInterceptorHelper exceptionLogInterceptorHelper = injectorContext.getInstance(ExceptionLogInterceptorHelper.class);
        exceptionLogInterceptorHelper.onException(fault);
    }

    /**
     * Log the SOAP message
     *
     * @param message The incoming message
     */
    private void logInboundSOAPMessage(SoapMessage message, Logger logger) {
        try {
            final SOAPLogMessage logMessage = buildLogMessage(message);
            logger.log(LogInInterceptor.class, "====== inbound soap message begin ======");
            logMessage.log(logger);
            logger.log(LogInInterceptor.class, "====== inbound soap message end ======");
        } catch (IOException e) {
            // An IO failure while reading the body becomes a CXF Fault, which stops the
            // interceptor chain for this request.
            throw new Fault(e);
        }
    }

    /**
     * The request body stream can be read only once, so it is copied into a CachedOutputStream.
     * The message content is then replaced with a stream over that copy, and later unmarshalling
     * still sees the full body. The payload is written to the log message from the same copy.
     */
    private SOAPLogMessage buildLogMessage(SoapMessage message) throws IOException {
        SOAPLogMessage logMessage = new SOAPLogMessage(message);
        InputStream inputStream = message.getContent(InputStream.class);
        // With no input stream content, no payload is added, and the log message holds only what
        // its constructor took from the message.
        if (inputStream != null) {
            try (CachedOutputStream cachedStream = new CachedOutputStream()) {
                IOUtils.copy(inputStream, cachedStream);
                cachedStream.flush();
                inputStream.close();
                message.setContent(InputStream.class, cachedStream.getInputStream());
                logMessage.writePayload(cachedStream);
            }
        }

        return logMessage;
    }


}

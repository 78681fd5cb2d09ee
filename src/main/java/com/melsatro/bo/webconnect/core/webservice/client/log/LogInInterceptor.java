package com.melsatro.bo.webconnect.core.webservice.client.log;

import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.webservice.server.log.SOAPLogMessage;

import java.io.IOException;
import java.io.InputStream;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.helpers.IOUtils;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.phase.Phase;

/**
 * <p>
 *     Use this to log the SOAP messages of the inbound channel.
 * </p>
 *
 */
public class LogInInterceptor extends AbstractSoapInterceptor {

    /**
     * Receives the log lines.
     */
    private final Logger logger;

    public LogInInterceptor(Logger logger) {
        // Runs in the receive phase, before later interceptors read the input stream.
        super(Phase.RECEIVE);

        this.logger = logger;
    }

    @Override
    public void handleMessage(SoapMessage message) throws Fault {
        SOAPLogMessage logMessage = buildLogMessage(message);

        this.logger.log(LogInInterceptor.class, "====== inbound soap message begin ======");

        logMessage.log(this.logger);

        this.logger.log(LogInInterceptor.class, "====== inbound soap message end ======");
    }

    // cache the input stream and set it back to soap message
    SOAPLogMessage buildLogMessage(SoapMessage message) throws Fault {
        // The input stream can be read only once, so it is copied into a cache. The message gets a
        // stream over the cached copy, so later interceptors still see the full payload. A message
        // without an input stream is logged without a payload.
        SOAPLogMessage logMessage = new SOAPLogMessage(message);

        InputStream is = message.getContent(InputStream.class);
        if (is != null) {
            try (CachedOutputStream cos = new CachedOutputStream()) {
                IOUtils.copy(is, cos);

                cos.flush();
                is.close();

                // Takes the replacement stream from the cache before the cache is closed at the
                // end of the try, on failure too.
                message.setContent(InputStream.class, cos.getInputStream());
                logMessage.writePayload(cos);
            } catch (IOException e) {
                // Wraps read failures in a Fault, which aborts handling of the inbound message.
                throw new Fault(e);
            }
        }

        return logMessage;
    }

}

/*
 * Logs each outbound SOAP message and finishes per-exchange logging, running in the PRE_STREAM
 * phase. It first calls onFinal on the action and exception log helpers taken from the exchange's
 * injector context. It then wraps the message's output stream in a caching stream that still
 * forwards every write. When that stream is closed, the callback turns the cached bytes into a
 * SOAPLogMessage, writes it between begin and end markers, puts the original stream back and
 * closes the logger, flushing it first if the message carries an exception.
 */
package com.melsatro.bo.webconnect.core.webservice.server.log;

import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;

import java.io.OutputStream;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.common.injection.NoJSR250Annotations;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.phase.Phase;

@NoJSR250Annotations
public class LogOutInterceptor extends AbstractSoapInterceptor {
	/**
	 * Message property key that marks the caching stream as already installed; prefixing it with
	 * the class name keeps it apart from other message properties.
	 */
	private static final String LOG_SETUP = LogOutInterceptor.class.getName() + ".log-setup";

	public LogOutInterceptor() {
		// PRE_STREAM puts the wrapper in place before the payload is written, so the cache sees
		// every byte of the response.
		super(Phase.PRE_STREAM);
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());
		ActionLogInterceptorHelper actionLogInterceptorHelper = injectorContext.getInstance(ActionLogInterceptorHelper.class);
		// The helpers finish here, before any stream check, so their final steps run even when
		// logOutSOAPMessage returns early without logging.
		actionLogInterceptorHelper.onFinal();
		ExceptionLogInterceptorHelper exceptionLogInterceptorHelper = injectorContext.getInstance(ExceptionLogInterceptorHelper.class);
		exceptionLogInterceptorHelper.onFinal();
		
		logOutSOAPMessage(message);
	}
	
	private void logOutSOAPMessage(SoapMessage message) {
		OutputStream outputStream = message.getContent(OutputStream.class);
		// With no output stream there is nothing to capture, so nothing is logged and no callback
		// is registered to close the logger.
		if (outputStream == null) {
			return;
		}
		
		// The marker stops a second pass over the same message from wrapping the stream again and
		// logging the payload twice.
		if (!message.containsKey(LOG_SETUP)) {
            message.put(LOG_SETUP, Boolean.TRUE);
            
            // CacheAndWriteOutputStream keeps a copy of what is written while still passing it to
            // the original stream, so the response sent to the client is unchanged.
            CacheAndWriteOutputStream newOutputStream = new CacheAndWriteOutputStream(outputStream);
            message.setContent(OutputStream.class, newOutputStream);
            
        	LoggerImpl logger = ContextInterceptor.getInjectorContext(message.getExchange()).getInstance(LoggerImpl.class);
        	
            // The callback receives the original stream so it can put it back on close, and the
            // logger so it can close it once the message is logged.
            newOutputStream.registerCallback(new LoggingCallback(message, outputStream, logger));
		}
	}
	
	// Logs the cached outbound soap message and closes the logger when the caching stream is closed
	static class LoggingCallback implements CachedOutputStreamCallback {
		private final SoapMessage message;
        private final OutputStream originalOutputStream;
        private final LoggerImpl logger;
     	
        public LoggingCallback(final SoapMessage message, final OutputStream outputStream, LoggerImpl logger) {
            this.message = message;
            this.originalOutputStream = outputStream;
            this.logger = logger;
        }

        /**
         * Logging waits for onClose so the whole payload has been cached; a flush may come before
         * all of it is written.
         */
        public void onFlush(CachedOutputStream cos) {
        	// do nothing
        }

        public void onClose(CachedOutputStream cos) {
        	// The log message is built first because buildLogMessage reads the cache and restores
        	// the original stream before anything is logged.
        	SOAPLogMessage logMessage = buildLogMessage(cos);
        	logger.log(LogOutInterceptor.class, "====== outbound soap message begin ======");
        	logMessage.log(logger);
        	logger.log(LogOutInterceptor.class, "====== outbound soap message end ======");
		
				
			logger.log("###### end web service execution ######");
			
			// An exception stored on the message means the call failed, and the logger is flushed
			// before it is closed; a successful call is only closed.
			Exception fault = message.getContent(Exception.class);
			if (fault != null) {
				logger.flush();
			} 
			
			logger.close();	
		}
        
        private SOAPLogMessage buildLogMessage(CachedOutputStream cos) {
        	SOAPLogMessage logMessage = new SOAPLogMessage(message);
        	try {
        		logMessage.writePayload(cos);
        		
        		// Once the payload has been copied, the cache is locked and reset without keeping
        		// its old content, so it stops holding the captured bytes.
        		cos.lockOutputStream();
        		cos.resetOut(null, false);
            } catch (Exception e) {
                logger.log(LogOutInterceptor.class, e.getMessage(), e);
            } 
            message.setContent(OutputStream.class, originalOutputStream);
            
            return logMessage;
        }
	}
}

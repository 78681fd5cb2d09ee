/*
 * Builds the client connection used by the Apache HttpClient connection stack and gives it a
 * response parser whose line parser tolerates malformed header lines instead of failing. The
 * logger reaches it through setLogger from the operator and is passed to that parser, so it has to
 * be set before the base class asks for a parser.
 */
package com.melsatro.bo.webconnect.core.http.apache;

import com.melsatro.bo.webconnect.core.log.Logger;

import org.apache.http.HttpResponseFactory;
import org.apache.http.impl.conn.DefaultClientConnection;
import org.apache.http.impl.conn.DefaultResponseParser;
import org.apache.http.io.HttpMessageParser;
import org.apache.http.io.SessionInputBuffer;
import org.apache.http.message.LineParser;
import org.apache.http.params.HttpParams;

public class CustomClientConnection extends DefaultClientConnection {
    Logger logger;

    @Override
    protected HttpMessageParser createResponseParser(final SessionInputBuffer buffer, final HttpResponseFactory responseFactory,
                                                     final HttpParams params) {
        // tolerant invalid header lines
        final LineParser lineParser = new IgnoreInvalidHeaderLineParser(logger);
        return new DefaultResponseParser(buffer, lineParser, responseFactory, params);
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
    }
}

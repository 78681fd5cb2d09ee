/*
 * Creates each client connection as a CustomClientConnection and hands it the logger held by this
 * operator. The manager sets that logger in its constructor; a connection created before setLogger
 * runs receives null.
 */
package com.melsatro.bo.webconnect.core.http.apache;

import com.melsatro.bo.webconnect.core.log.Logger;

import org.apache.http.conn.OperatedClientConnection;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.DefaultClientConnectionOperator;

public class CustomClientConnectionOperator extends DefaultClientConnectionOperator {
    Logger logger;

    public CustomClientConnectionOperator(final SchemeRegistry schemes) {
        super(schemes);
    }

    @Override
    public OperatedClientConnection createConnection() {
        final CustomClientConnection underlyingConn = new CustomClientConnection();
        underlyingConn.setLogger(logger);
        return underlyingConn;
    }

    public void setLogger(final Logger logger) {
        this.logger = logger;
    }
}

/*
 * Wires the custom operator and connection into HttpClient's single-connection manager. The base
 * constructor calls createConnectionOperator, so connOperator already holds a
 * CustomClientConnectionOperator when this constructor casts it and sets the logger. The pool
 * entry is then created again so that the connection it takes from the operator carries that
 * logger.
 */
package com.melsatro.bo.webconnect.core.http.apache;

import com.melsatro.bo.webconnect.core.log.Logger;

import org.apache.http.conn.ClientConnectionOperator;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.conn.SingleClientConnManager;

/**
 * extend ClientConnectionManager from SingleClientConnectionManager to create custom connection operator and connection
 */
public class CustomSingleClientConnectionManager extends SingleClientConnManager {
    public CustomSingleClientConnectionManager(final Logger logger) {
        ((CustomClientConnectionOperator) connOperator).setLogger(logger);
        uniquePoolEntry = new CustomPoolEntry();
    }

    @Override
    protected ClientConnectionOperator createConnectionOperator(final SchemeRegistry sr) {
        return new CustomClientConnectionOperator(sr);
    }

    protected class CustomPoolEntry extends SingleClientConnManager.PoolEntry {
        protected CustomPoolEntry() {
            super();
        }
    }
}

/*
 * Immutable holder of a single flag saying whether a request was handled.
 */
package com.melsatro.bo.webconnect.core.rest;

final class ServeResult {
    final boolean handled;

    ServeResult(boolean handled) {
        this.handled = handled;
    }
}

package com.melsatro.bo.webconnect.core.rest.security;

import com.melsatro.bo.webconnect.core.util.ReadOnly;

/**
 * Rest security description
 * param: authenticateByClientKey - operation requires client key authentication
 * param: allowExternalIncomingCalls - any incoming call accepted, including internet invocations
 */
public class SecurityDescription {

    public final ReadOnly<Boolean> authenticateByClientKey = new ReadOnly<Boolean>();
    public final ReadOnly<Boolean> allowExternalIncomingCalls = new ReadOnly<Boolean>();
}

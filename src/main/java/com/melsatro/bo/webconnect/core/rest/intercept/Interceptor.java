/*
 * Wraps a controller call; implementations call invocation.proceed to continue the chain.
 */
package com.melsatro.bo.webconnect.core.rest.intercept;

import com.melsatro.bo.webconnect.core.rest.result.Result;

public interface Interceptor
{

    Result intercept(Invocation invocation) throws Exception;

}

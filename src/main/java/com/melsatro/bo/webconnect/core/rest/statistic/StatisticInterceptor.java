/*
 * Wraps each invocation of a bound URI and records its outcome in the module's
 * RESTServiceStatistic under the injected URI pattern.
 */
package com.melsatro.bo.webconnect.core.rest.statistic;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.intercept.Invocation;
import com.melsatro.bo.webconnect.core.rest.path.URIPattern;
import com.melsatro.bo.webconnect.core.rest.result.Result;

public class StatisticInterceptor implements Interceptor {
	private RESTServiceStatistic serviceStatistic;
	private URIPattern uriPattern;

	@Override
	public Result intercept(Invocation invocation) throws Exception {
		try {
			// Success is recorded only after proceed returns, so any Exception from the rest of
			// the chain is counted as a failure and rethrown unchanged. Errors are not caught and
			// are not counted.
			Result result = invocation.proceed();
			serviceStatistic.succeed(uriPattern);
			return result;
		} catch (Exception e) {
			serviceStatistic.fail(uriPattern, e);
			throw e;
		}
	}

	@Inject
	public void setServiceStatistic(RESTServiceStatistic serviceStatistic) {
		this.serviceStatistic = serviceStatistic;
	}

	@Inject
	public void setURIPattern(URIPattern uriPattern) {
		this.uriPattern = uriPattern;
	}
}

/*
 * Wraps one Action with an ordered list of Interceptors and runs them around it. execute calls
 * each onBefore in list order, then the action, then each onAfter in reverse order. On an
 * exception it calls onException in reverse order and rethrows, and onFinal runs in reverse order
 * at the end in every case. Exceptions from onException or onFinal callbacks are logged and
 * swallowed, while those from onBefore or onAfter propagate like action failures.
 */
package com.melsatro.bo.webconnect.core.action;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.property.PropertyContext;

import java.util.List;
import java.util.ListIterator;

public class ActionProxy {

	private Logger logger;

	// true action
	private Action action;

	// Interceptors 每个interceptor都要实现在action.execute前和后执行
	private List<Interceptor> interceptors;

	public Action getAction() {
		return this.action;
	}

	public List<Interceptor> getInterceptors() {
		return this.interceptors;
	}

	/**
	 * With interceptors [A, B], a successful run calls A.onBefore, B.onBefore, the action,
	 * B.onAfter, A.onAfter, B.onFinal, A.onFinal.
	 */
	public void execute(PropertyContext context) throws Exception {
		try {
			// before 拦截器的beforeinterceptor按顺序执行
			onBefore(context);
			// action的execute方法
			action.execute(context);
			// after 拦截会去按照逆序执行，保证是对称的
			onAfter(context);

		} catch (Exception exception) {
			// A failure in onBefore, the action or onAfter lands here. If B.onBefore throws in [A,
			// B], both B and A still get onException, in that order.
			onException(exception, context);
			// Rethrows the original exception, unchanged, after the interceptors are notified.
			throw exception;
		} finally {
			// Runs after both success and rethrow; a NullPointerException from a null interceptor
			// list is caught and logged inside onFinal.
			onFinal(context);
		}

	}

	/**
	 * Returns null when there is no list or no match.
	 */
	public <T extends Interceptor> T findInterceptor(Class<T> interceptorClass) {

		if (this.interceptors == null) {
			return null;
		}

		for (Interceptor interceptor : this.interceptors) {
			// The first match in list order wins, and isInstance also matches subclasses.
			if (interceptorClass.isInstance(interceptor)) {
				@SuppressWarnings("unchecked")
				T interceptorInstance = (T) interceptor;
				return interceptorInstance;
			}
		}

		return null;
	}

	/**
	 * Iterates from the end of the list to mirror onBefore.
	 */
	private void onFinal(PropertyContext context) {
		try {
			//从后向前，逆序
			ListIterator<Interceptor> iterator = this.interceptors.listIterator(this.interceptors
					.size());

			while (iterator.hasPrevious()) {
				Interceptor interceptor = iterator.previous();
				interceptor.onFinal(context);
			}
		} catch (Exception e) {

			// An onFinal that throws ends the loop, so interceptors earlier in the list skip their
			// onFinal for this run.
			logger.log(ActionProxy.class, e.getMessage(), e);
		}

	}

	private void onException(Throwable exception, PropertyContext context) {
		try {
			// Same reverse order and catch as onFinal: one failing callback stops the rest.
			ListIterator<Interceptor> iterator = this.interceptors.listIterator(this.interceptors
					.size());

			while (iterator.hasPrevious()) {
				Interceptor interceptor = iterator.previous();
				interceptor.onException(exception, context);
			}
		} catch (Exception e) {
			//记录日志，异常不抛出
			logger.log(ActionProxy.class, e.getMessage(), e);
		}

	}

	/**
	 * Not guarded: an exception here goes to onException and then to the caller.
	 */
	private void onAfter(PropertyContext context) {
		//逆序，从后向前
		ListIterator<Interceptor> iterator = this.interceptors.listIterator(this.interceptors
				.size());

		while (iterator.hasPrevious()) {
			Interceptor interceptor = iterator.previous();
			interceptor.onAfter(context);
		}
	}

	/**
	 * An exception here skips the action and the remaining onBefore calls.
	 */
	private void onBefore(PropertyContext context) {
		//正序，从头开始
		for (Interceptor interceptor : this.interceptors) {
			interceptor.onBefore(context);
		}
	}

	@Inject
	public void setAction(Action action) {
		this.action = action;
	}

	@Inject
	public void setInterceptors(List<Interceptor> interceptors) {
		this.interceptors = interceptors;
	}

	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}

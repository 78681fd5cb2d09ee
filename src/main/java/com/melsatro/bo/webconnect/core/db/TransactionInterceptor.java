/*
 * Wraps an intercepted method call in a Spring transaction. A transaction is opened with a default
 * definition before proceed(), and is committed when the method returns. Any Throwable, including
 * one thrown by commit, leads to a rollback attempt, and the original throwable is rethrown
 * unchanged. The logger and transaction manager must be injected before the first intercept.
 */
package com.melsatro.bo.webconnect.core.db;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.intercept.MethodInterceptor;
import com.melsatro.bo.webconnect.core.inject.intercept.MethodInvocation;
import com.melsatro.bo.webconnect.core.log.Logger;

import java.lang.reflect.Method;

import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class TransactionInterceptor implements MethodInterceptor {

	private PlatformTransactionManager transactionManager;
	private Logger logger;
	
	@Override
	public Object intercept(MethodInvocation methodInvocation) throws Throwable {
		Method method = methodInvocation.getMethod();
		TransactionStatus status = null;
		try {
			logger.log(TransactionInterceptor.class, String.format("begin transaction, method=%s.%s", method.getDeclaringClass().getName(), method.getName()));
			// If begin throws, status stays null and rollback does nothing, so only the begin
			// error propagates.
			status = begin();
			Object result = methodInvocation.proceed();
			// Logged before commit, so a "commit" line can appear even when the commit then fails.
			logger.log(TransactionInterceptor.class, String.format("commit transaction, method=%s.%s", method.getDeclaringClass().getName(), method.getName()));
			commit(status);
			return result;
		} catch (Throwable e) {
			logger.log(TransactionInterceptor.class, String.format("rollback transaction, method=%s.%s", method.getDeclaringClass().getName(), method.getName()));
			rollback(status);
			throw e;
		}
		
	}

	private TransactionStatus begin() {
		// A new default definition on every call, so no settings carry over between intercepted
		// methods.
		return transactionManager.getTransaction(new DefaultTransactionDefinition());
	}

	private void commit(TransactionStatus status) {
		transactionManager.commit(status);
	}
	
	private void rollback(TransactionStatus status) {
		// A failed commit has already completed the transaction; rolling back again would hide its error.
		if (status != null && !status.isCompleted()) {
			transactionManager.rollback(status);
		}
	}

	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
	@Inject 
	public void setTransactionManager(PlatformTransactionManager tm) {
		this.transactionManager = tm;
	}

}

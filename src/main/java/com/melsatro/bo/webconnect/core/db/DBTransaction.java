/*
 * Gives callers one transaction at a time through a Spring PlatformTransactionManager, logging
 * each step. Begin has to be called first, because commit and rollback both pass on the status
 * that begin stores.
 */
package com.melsatro.bo.webconnect.core.db;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.log.Logger;

import org.springframework.transaction.IllegalTransactionStateException;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

public class DBTransaction  {
	private PlatformTransactionManager transactionManager;
	private Logger logger;
	TransactionStatus status;
	
	public void begin(){
		logger.log(DBTransaction.class, "begin transaction");
		
		// A second begin is refused only while the stored status is a new transaction; a status
		// that joined an outer transaction does not block it.
		if (status != null && status.isNewTransaction()){
			throw new IllegalTransactionStateException("cascaded transaction is not supported, please call begin only once per DBTransaction");
		}
		
		status=transactionManager.getTransaction(new DefaultTransactionDefinition());
	}
	public void rollback(){
		logger.log(DBTransaction.class, "rollback transaction");
		// Passes the status stored by begin; before begin it is null.
		transactionManager.rollback(status);
	}
	
	public void commit(){
		logger.log(DBTransaction.class, "commit transaction");
		transactionManager.commit(status);		
	}
	
	@Inject
	public void setLogger(Logger logger){
		this.logger=logger;
	}
	
	@Inject
	public void setTransactionManager(PlatformTransactionManager transactionManager){
		this.transactionManager=transactionManager;
	}


}

/*
 * Hands each caller a new SimpleJdbcCall, built on a shared JdbcTemplate, and logs how long the
 * caller's callback took, even when the callback throws.
 */
package com.melsatro.bo.webconnect.core.db;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Name;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.util.StopWatch;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

public class JDBCCallAccess {

	public static final String DEPENDENCY_DATASOURCE_NAME = "dataSource";
	JdbcTemplate jdbcTemplate;
	Logger logger;
	
	public <T> T execute(JdbcCallBack<T> callback) {
		// A new call object per invocation keeps one callback's procedure setup from carrying into
		// the next.
		SimpleJdbcCall jdbcCall = new SimpleJdbcCall(jdbcTemplate);
		StopWatch sw = new StopWatch();
		try {
			return callback.execute(jdbcCall);
		} finally {
			logger.log(JDBCCallAccess.class, "execute jdbc call, elapsedTime=" + sw.elapsedTime());
		}
	}
	
	@Inject
	public void setDataSource(@Name(DEPENDENCY_DATASOURCE_NAME)DataSource ds) {
		this.jdbcTemplate = new JdbcTemplate(ds);
	}
	
	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
 
}

/*
 * Runs SQL through a Spring SimpleJdbcTemplate and logs each statement with its elapsed time. Each
 * public query or update method wraps its work in a Callback and passes it, with a log message, to
 * execute(). execute() times the callback and logs in a finally block, so a failing statement is
 * logged too. The four-argument findUniqueResultBySQL lets the string, integer and mapped lookups
 * share one check that at most one row comes back. setDataSource and setLogger must both run
 * before any query; otherwise the fields are null.
 */
package com.melsatro.bo.webconnect.core.db;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.Name;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.util.StopWatch;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.jdbc.core.simple.SimpleJdbcTemplate;

public class JDBCAccess {

	public static final String DEPENDENCY_DATASOURCE_NAME = "dataSource";
	SimpleJdbcTemplate jdbcTemplate;
	Logger logger;
	
	/**
	 * Returns each row as a column-name-to-value map.
	 */
	public List<Map<String, Object>> findBySQL(final String sql, final Object ... params) {
		return execute(new Callback<List<Map<String, Object>>>() {
			@Override
			public List<Map<String, Object>> execute() {
				return jdbcTemplate.queryForList(sql, params);
			}
		}, "findBySQL, " + format(sql, params));
	}
	
	public <T> List<T> findBySQL(final String sql, final org.springframework.jdbc.core.RowMapper<T> mapper, final Object ... params) {
		return execute(new Callback<List<T>>() {
			@Override
			public List<T> execute() {
				return jdbcTemplate.query(sql, mapper, params);
			}
		}, "findBySQL, " + format(sql, params));
	}
	
	/**
	 * The log message is built here, so the log line names this method rather than the shared
	 * private overload.
	 */
	public  <T> T findUniqueResultBySQL(final String sql, final org.springframework.jdbc.core.RowMapper<T> mapper, final Object ... params) {
		String logMessage = "findUniqueResultBySQL, " + format(sql, params); 
		return findUniqueResultBySQL(sql, mapper, params, logMessage);
	}

	public String findStringBySQL(String sql, final Object ... params) {
		String logMessage = "findStringBySQL, " + format(sql, params);
		return findUniqueResultBySQL(sql, new org.springframework.jdbc.core.RowMapper<String>() {
			@Override
			public String mapRow(ResultSet rs, int rowNum) throws SQLException {
				return rs.getString(1);
			}
		}, params, logMessage);
	}
	
	public Integer findIntegerBySQL(String sql, final Object ... params) {
		String logMessage = "findIntegerBySQL, " + format(sql, params);
		return findUniqueResultBySQL(sql, new org.springframework.jdbc.core.RowMapper<Integer>() {
			@Override
			public Integer mapRow(ResultSet rs, int rowNum) throws SQLException {
				// JDBC getInt returns 0 for SQL NULL, so a NULL column yields 0; only an empty
				// result yields null.
				return rs.getInt(1);
			}
		}, params, logMessage);
	}
	
	private  <T> T findUniqueResultBySQL(final String sql, final org.springframework.jdbc.core.RowMapper<T> mapper, final Object [] params, String logMessage) {
		return execute(new Callback<T>() {
			@Override
			public T execute() {
				List<T> result = jdbcTemplate.query(sql, mapper, params);
				// Zero rows gives null instead of an exception; two or more rows, say 3, throw
				// IncorrectResultSizeDataAccessException(1, 3).
				if (result.isEmpty()) {
					return null;
				}
				if (result.size() > 1) {
					throw new IncorrectResultSizeDataAccessException(1, result.size());
				}
				return result.get(0);
			}
		}, logMessage);
	}

	public int executeSQL(final String sql, final Object ... args) {
		return execute(new Callback<Integer>() {
			@Override
			public Integer execute() {
				return jdbcTemplate.update(sql, args);
			}
		}, "executeSQL, " + format(sql, args)).intValue();
	}
	
	public int [] batchExecute(final String sql, final List<Object[]> args) {
		return execute(new Callback<int[]>() {
			@Override
			public int[] execute() {
				return jdbcTemplate.batchUpdate(sql, args);
			}
		}, "batchExecute, sql=" + sql + ", batchSize=" + args.size());
	}
	
	/**
	 * Example: format("select x from t where a=? and b=?", 7, null) gives "sql=select x from t
	 * where a=? and b=?, args=7, null".
	 */
	String format(String sql, Object ... args) {
		StringBuilder sb = new StringBuilder();
		sb.append("sql=").append(sql);
		if (args != null && args.length > 0) {
			sb.append(", args=");
			int count=0;
			for (Object arg : args) {
				if (count > 0) {
					sb.append(", ");
				}
				sb.append(arg);
				count++;
			}
		}
		return sb.toString();
	}
	
	<T> T execute(Callback<T> callback, String logMessage) {
		StopWatch sw = new StopWatch();
		try {
			return callback.execute();
		} finally {
			// Runs whether the callback returns or throws, and before its exception propagates.
			logger.log(JDBCAccess.class, logMessage + ", elapsedTime=" + sw.elapsedTime()); 
		}
	}

	@Inject
	public void setDataSource(@Name(DEPENDENCY_DATASOURCE_NAME)DataSource ds) {
		this.jdbcTemplate = new SimpleJdbcTemplate(ds);
	}
	
	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
  
	interface Callback<T> {
		T execute();
	}
	
}

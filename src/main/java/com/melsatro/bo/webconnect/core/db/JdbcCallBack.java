/*
 * Work that JDBCCallAccess.execute runs on a freshly built SimpleJdbcCall.
 */
package com.melsatro.bo.webconnect.core.db;

import org.springframework.jdbc.core.simple.SimpleJdbcCall;

public interface JdbcCallBack<T> {

	T execute(SimpleJdbcCall jdbcCall);
	
}

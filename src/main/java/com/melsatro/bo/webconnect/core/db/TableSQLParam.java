/*
 * Builds an SQL array-of-structs parameter for Spring JDBC from rows collected with addRow. When
 * Spring asks for the value, createTypeValue first unwraps JBoss and then Tomcat pooled
 * connections, using reflection so that neither pool is a compile-time dependency. It then turns
 * each row into a Struct of structType. On an Oracle driver connection, createARRAY is called
 * through reflection; on any other connection, the standard createArrayOf is used.
 */
package com.melsatro.bo.webconnect.core.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

import org.springframework.jdbc.core.support.AbstractSqlTypeValue;

public class TableSQLParam extends AbstractSqlTypeValue {

	static {
		// Set in a static block, so it takes effect process-wide when this class is loaded, before
		// any value is created.
		System.setProperty("oracle.jdbc.createDescriptorUseCurrentSchemaForSchemaName", "true");
	}
	
	private final String arrayType;
	private final String structType;
	/**
	 * Each entry is one row whose items become the struct's attributes, in order.
	 */
	private final List<Object []> table = new ArrayList<Object[]>();
	
	public TableSQLParam(String arrayType, String structType) {
		this.arrayType = arrayType;
		this.structType = structType;
	}

	/**
	 * Stores the varargs array as passed, and returns this so calls can be chained.
	 */
	public TableSQLParam addRow(Object ... items) {
		table.add(items);
		return this;
	}
	
	@Override
	protected Object createTypeValue(Connection conn, int sqlType, String typeName) throws SQLException {
		// The JBoss unwrap runs first; a connection that is neither pool's wrapper passes through
		// both steps unchanged.
		conn = stripOffJBossConnectionWrapperIfNeeded(conn);
		conn = stripOffTomcatConnectionWrapperIfNeeded(conn);
		Struct [] rows = new Struct[table.size()];
		for (int i=0; i< rows.length; i++) {
			rows[i] = conn.createStruct(structType, table.get(i));
		}
		if (isOracleJDBCConnection(conn)) {
			return createOracleArray(conn, rows);
		} else {
			// Rows are turned into structs before the array is built; an empty table gives a
			// zero-length array.
			return conn.createArrayOf(arrayType, rows);
		}
	}
	private Object createOracleArray(Connection conn, Struct [] rows) throws SQLException {
		try {
			// Found by reflection, so no vendor driver class is needed at compile time; every
			// reflective failure is rethrown as SQLException.
			Method method = conn.getClass().getMethod("createARRAY", new Class [] { String.class, Object.class });
			method.setAccessible(true);
			return method.invoke(conn, new Object [] { arrayType, rows });
		} catch (InvocationTargetException e) {
			throw new SQLException(e);
		} catch (NoSuchMethodException e) {
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		}
	}
	private Connection stripOffTomcatConnectionWrapperIfNeeded(Connection conn) throws SQLException {
		String connectionWrapperClass = conn.getClass().getName();
		if ("org.apache.tomcat.dbcp.dbcp.PoolingDataSource$PoolGuardConnectionWrapper".equals(connectionWrapperClass)) {
			try {
				// Two delegate hops: getDelegate from the guard wrapper's superclass, then
				// getDelegate on the connection that returns.
				Method method = conn.getClass().getSuperclass().getMethod("getDelegate");
				conn = (Connection)method.invoke(conn);
				method = conn.getClass().getMethod("getDelegate");
				conn = (Connection)method.invoke(conn);
			} catch (IllegalArgumentException e) {
				throw new SQLException(e);
			} catch (SecurityException e) {
				throw new SQLException(e);
			} catch (IllegalAccessException e) {
				throw new SQLException(e);
			} catch (InvocationTargetException e) {
				throw new SQLException(e);
			} catch (NoSuchMethodException e) {
				throw new SQLException(e);
			}
		}
		return conn;
		
	}
	private boolean isOracleJDBCConnection(Connection conn) {
		// A substring test on the class name, so any connection class whose name contains "oracle"
		// counts.
		return conn.getClass().getName().contains("oracle");
	}

	private Connection stripOffJBossConnectionWrapperIfNeeded(Connection conn) throws SQLException {
		String connectionWrapperClass = conn.getClass().getName();
		boolean wrappedConnection = "org.jboss.resource.adapter.jdbc.WrappedConnection".equals(connectionWrapperClass);
		if (!wrappedConnection) {
			// also accept the JDK6 wrapper class
			wrappedConnection = "org.jboss.resource.adapter.jdbc.jdk6.WrappedConnectionJDK6".equals(connectionWrapperClass);
		} 
		
		if (!wrappedConnection) {
			return conn;
		}

		try {
			Method method = conn.getClass().getMethod("getUnderlyingConnection");
			return (Connection) method.invoke(conn);
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		} catch (InvocationTargetException e) {
			throw new SQLException(e);
		} catch (NoSuchMethodException e) {
			throw new SQLException(e);
		}
	}

}

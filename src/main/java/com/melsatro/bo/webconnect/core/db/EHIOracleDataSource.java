/*
 * Wraps another DataSource, set through setDataSource, and passes most calls through to it. Each
 * connection from either getConnection is tagged before it is returned: two Oracle
 * DBMS_APPLICATION_INFO calls record the local host name and IP as client info, and 'EHI_APP' as
 * the module. setDataSource must be called before any other method.
 */
package com.melsatro.bo.webconnect.core.db;

import com.melsatro.bo.webconnect.core.util.NetworkUtils;

import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

public class EHIOracleDataSource implements DataSource {
	private DataSource dataSource;
	
	@Override
	public Connection getConnection() throws SQLException {
		Connection connection= dataSource.getConnection();
		initialize(connection);
		return connection;
	}

	@Override
	public Connection getConnection(String userName, String password)throws SQLException {
		Connection connection= dataSource.getConnection(userName, password);
		initialize(connection);
		return connection;
	}

	/**
	 * Runs on every connection handed out. The finally block closes whichever statements were
	 * created, whether the calls succeed or not.
	 */
	private void initialize(Connection connection) throws SQLException {
		CallableStatement clientInfoStatement =null;
		CallableStatement clientModuleStatement =null;
		try{
			clientInfoStatement= connection.prepareCall("{call DBMS_APPLICATION_INFO.SET_CLIENT_INFO(?)}");
			// The client info value is the host name, a slash, then the IP address.
			clientInfoStatement.setString(1, String.format("%s/%s", NetworkUtils.localHostName(), NetworkUtils.localIP()));
			clientInfoStatement.execute();
			
			
			clientModuleStatement= connection.prepareCall("call DBMS_APPLICATION_INFO.SET_MODULE('EHI_APP', '')");
			clientModuleStatement.execute();			
		}
		catch(SQLException e){
			// a connection that can't be set up goes back to the pool before the error is passed on
			connection.close();
			throw e;
		}
		finally{
			if (clientInfoStatement!=null){
				clientInfoStatement.close();
			}
			
			if (clientModuleStatement!=null){
				clientModuleStatement.close();
			}
		}
	}
	
	

	@Override
	public PrintWriter getLogWriter() throws SQLException {
		return dataSource.getLogWriter();
		}

	@Override
	public void setLogWriter(PrintWriter out) throws SQLException {
		dataSource.setLogWriter(out);		
	}

	@Override
	public void setLoginTimeout(int seconds) throws SQLException {
		dataSource.setLoginTimeout(seconds);
	}

	@Override
	public int getLoginTimeout() throws SQLException {
		return dataSource.getLoginTimeout();
	}

	@Override
	public <T> T unwrap(Class<T> interfaceClass) throws SQLException {
		return dataSource.unwrap(interfaceClass);
	}

	@Override
	public boolean isWrapperFor(Class<?> interfaceClass) throws SQLException {
		return dataSource.isWrapperFor(interfaceClass);
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		// Always throws, whatever the wrapped DataSource supports.
		throw new SQLFeatureNotSupportedException();
	}
	
	public void setDataSource(DataSource dataSource){
		this.dataSource=dataSource;
	}

}

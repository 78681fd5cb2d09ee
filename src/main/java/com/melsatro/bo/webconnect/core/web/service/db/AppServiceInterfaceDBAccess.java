/*
 * Reads every INT_SERVICE_STATUS row for one application name and turns each row into a
 * ServiceInterfaceData. It queries through a SimpleJdbcDaoSupport built around the DataSource
 * passed to the constructor, binding the application name as the only parameter of the query held
 * in selcmd.
 */
package com.melsatro.bo.webconnect.core.web.service.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

public class AppServiceInterfaceDBAccess {

    SimpleJdbcDaoSupport jdbcDao = null;

    /**
     * A new SimpleJdbcDaoSupport wraps the DataSource, and select reaches the database through its
     * template; setJdbcDao can swap it out afterwards.
     */
    public AppServiceInterfaceDBAccess(DataSource dataSource) {
        jdbcDao = new SimpleJdbcDaoSupport();
        jdbcDao.setDataSource(dataSource);
    }
    
    protected String selcmd =
        " select " +
        "    INT_SERVICE_STATUS.APPLICATION_NAME," +
        "    INT_SERVICE_STATUS.SERVICE_NAME," +
        "    INT_SERVICE_STATUS.SERVICE_TYPE," +
        "    INT_SERVICE_STATUS.URL_PATTERN," +
        "    INT_SERVICE_STATUS.ENABLED " +
        " from" +
        "    INT_SERVICE_STATUS " +
        " where" +
        "    INT_SERVICE_STATUS.APPLICATION_NAME = ? " +
        "";
    
    /**
     * queryForList gives one map per row, keyed by column name, and each map becomes one record;
     * when nothing matches, the list comes back empty.
     */
    public List<ServiceInterfaceData> select(String appId) throws SQLException {
        List<Map<String, Object>> result = jdbcDao.getSimpleJdbcTemplate().queryForList(selcmd, appId);
        List<ServiceInterfaceData> list = new ArrayList<ServiceInterfaceData>();
        ServiceInterfaceData record = null;
        for (Map<String, Object> row : result) {
            record = new ServiceInterfaceData();
            record.setApplicationName((String) row.get("APPLICATION_NAME"));
            record.setServiceName((String) row.get("SERVICE_NAME"));
            record.setServiceType((String) row.get("SERVICE_TYPE"));
            record.setUrlPattern((String) row.get("URL_PATTERN"));
            record.setEnabled((String) row.get("ENABLED"));
            
            // indexOf returns 0 only when '/' is the first character, so "/api" passes while
            // "api/x" (3) and "api" (-1) fail. The exception ends the whole select and drops any
            // records already built. A null URL_PATTERN throws NullPointerException here.
            if (record.getUrlPattern().indexOf('/')!=0) {
                throw new RuntimeException("SERVICE_PATH value error. the first char must be '/' ");
            }
            
            record.setEnabled((String) row.get("ENABLED"));
            list.add(record);
        }
        return list;
    }

    
    /**
     * @return the jdbcDao
     */
    public SimpleJdbcDaoSupport getJdbcDao() {
        return jdbcDao;
    }

    /**
     * @param pJdbcDao the jdbcDao to set
     */
    public void setJdbcDao(SimpleJdbcDaoSupport pJdbcDao) {
        this.jdbcDao = pJdbcDao;
    }

}

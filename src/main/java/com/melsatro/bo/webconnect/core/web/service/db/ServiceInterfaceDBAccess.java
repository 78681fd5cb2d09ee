/*
 * Checks, reads and inserts INT_SERVICE_STATUS rows identified by application name, service name
 * and URL pattern. hasRecord and select run the same three-parameter query, with values from
 * createSelectParams. insert binds seven values from createInsertParams and takes the row id from
 * a database sequence. ServiceAdminMBeanRegister calls hasRecord first and then calls either
 * select or insert, depending on the answer.
 */
package com.melsatro.bo.webconnect.core.web.service.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.simple.SimpleJdbcDaoSupport;

public class ServiceInterfaceDBAccess {

    SimpleJdbcDaoSupport jdbcDao = null;

    public ServiceInterfaceDBAccess(DataSource dataSource) {
        jdbcDao = new SimpleJdbcDaoSupport();
        jdbcDao.setDataSource(dataSource);
    }
    
    /**
     * All three conditions are equality tests, and the placeholder order (application, service,
     * URL pattern) must match createSelectParams.
     */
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
        "    INT_SERVICE_STATUS.APPLICATION_NAME = ?" +
        "    and INT_SERVICE_STATUS.SERVICE_NAME = ?" +
        "    and INT_SERVICE_STATUS.URL_PATTERN = ? " +
        "";
    
    /**
     * The seven placeholders follow the column list after the id, which comes from
     * SEQ_INT_SERVICE_STATUS_ID.NEXTVAL; createInsertParams must add its values in this order.
     */
    protected String inscmd =
        " insert into INT_SERVICE_STATUS" +
        "    (INT_SERVICE_STATUS_ID,APPLICATION_NAME,SERVICE_NAME,SERVICE_TYPE,URL_PATTERN,ENABLED,UPDATED_BY,UPDATED_WHEN) " +
        " values" +
        "    (SEQ_INT_SERVICE_STATUS_ID.NEXTVAL,?,?,?,?,?,?,?) " +
        "";
    
    /**
     * Fetches the full matching rows and returns true when there is at least one.
     */
    public boolean hasRecord(ServiceInterfaceData param) {
        List<Map<String,Object>> result = null;
        // When selcmd has been set to null, the method throws instead of querying.
        if (selcmd != null) {
            result = jdbcDao.getSimpleJdbcTemplate().queryForList(selcmd, createSelectParams(param));
            if (result != null) {
                return !result.isEmpty();
            } else {
                return false;
            }
        } else {
            throw new RuntimeException("ServiceInterfaceDBAccess:select:SQLUndefined");
        }
    }

    /**
     * UPDATED_BY and UPDATED_WHEN are not in the select list, so those two fields stay null on
     * every returned record.
     */
    public List<ServiceInterfaceData> select(ServiceInterfaceData param) {
        List<ServiceInterfaceData> list = new ArrayList<ServiceInterfaceData>();
        ServiceInterfaceData record = null;
        Object[] params = null;
        List<Map<String,Object>> result = null;

        if (selcmd != null) {
            params = createSelectParams(param);
            result = jdbcDao.getSimpleJdbcTemplate().queryForList(selcmd, params);
            for (Map<String, Object> row: result) {
                record = new ServiceInterfaceData();
                record.setApplicationName((String) row.get("APPLICATION_NAME"));
                record.setServiceName((String) row.get("SERVICE_NAME"));
                record.setServiceType((String) row.get("SERVICE_TYPE"));
                record.setUrlPattern((String) row.get("URL_PATTERN"));
                record.setEnabled((String) row.get("ENABLED"));
                list.add(record);
            }
            return list;
        } else {
            throw new RuntimeException("ServiceInterfaceDBAccess:select:SQLUndefined");
        }

    }
    
    /**
     * Returns the row count reported by the template's update, which is 1 when the single-row
     * insert succeeds.
     */
    public int insert(ServiceInterfaceData record) {
        Object[] params = null;
        int rowcnt = 0;

        if (inscmd != null) {
            params = createInsertParams(record);
            rowcnt = jdbcDao.getSimpleJdbcTemplate().update(inscmd, params);
            return rowcnt;
        } else {
            throw new RuntimeException("ServiceInterfaceDataAccess:insert:SQLUndefined");
        }

    }

    
    /**
     * Null fields are bound as null values, and an equality test against null matches no row.
     */
    protected Object[] createSelectParams(ServiceInterfaceData param) {
        List<Object> params = new ArrayList<Object>();
        params.add(param.getApplicationName());
        params.add(param.getServiceName());
        params.add(param.getUrlPattern());
        return params.toArray();
    }

    /**
     * The order is application, service, type, URL pattern, enabled, updater and time, matching
     * inscmd.
     */
    protected Object[] createInsertParams(ServiceInterfaceData param) {
        List<Object> params = new ArrayList<Object>();
        params.add(param.getApplicationName());
        params.add(param.getServiceName());
        params.add(param.getServiceType());
        params.add(param.getUrlPattern());
        params.add(param.getEnabled());
        params.add(param.getUpdatedBy());
        params.add(param.getUpdatedWhen());
        return params.toArray();
    }

}

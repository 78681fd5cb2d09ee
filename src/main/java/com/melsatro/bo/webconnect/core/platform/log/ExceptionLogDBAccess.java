/*
 * Inserts one ExceptionLog as a row of JVM_EXCEPTION through the injected JDBCAccess. EXCEPTION_ID
 * comes from SEQ_JVM_EXCEPTION_ID.NEXTVAL, and the other sixteen columns are bound from the
 * object's getters.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import com.melsatro.bo.webconnect.core.db.JDBCAccess;
import com.melsatro.bo.webconnect.core.inject.Inject;

import java.util.ArrayList;
import java.util.List;

public class ExceptionLogDBAccess
{
  
    JDBCAccess jdbcAccess;

    /**
     * Protected and not final, so a subclass can replace the statement. The sixteen placeholders
     * must stay in the same order as the column list and as the values added in
     * createInsertParams.
     */
    protected String inscmd = " insert into JVM_EXCEPTION "+
    "   (EXCEPTION_ID,JVM_ID,EXCEPTION_DATE,CLASS_TYPE,MESSAGE,SOURCE_CLASS,LINE_NUMBER,STACK_TRACE,USER_CONTEXT,PRODUCT_LINE,OTHER_DETAILS,LOG_FILE_NAME,APPLICATION_ID,CLIENT_IP,SESSION_ID,EHI_VISITOR_ID,USER_AGENT)  values "+
    "   (SEQ_JVM_EXCEPTION_ID.NEXTVAL,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) "+
    "";
    
    public ExceptionLogDBAccess(){
    
    }
	
    public int insert(ExceptionLog data) {
        // Throws a RuntimeException before any database call if a subclass has left the statement
        // null.
        if (inscmd == null) throw new RuntimeException("ExceptionLogDBAccess:insert:SQLUndefined");
        
        // Returns whatever jdbcAccess.executeSQL returns for this statement and its parameters.
        return jdbcAccess.executeSQL(inscmd, createInsertParams(data));
    }

    protected Object[] createInsertParams(ExceptionLog data){
        // Order matters here: the first value binds JVM_ID and the last binds USER_AGENT. A new
        // column must be added at the same position here and in inscmd.
        List<Object> params = new ArrayList<Object>();
        params.add(data.getJvmId());
        params.add(data.getExceptionDate());
        params.add(data.getClassType());
        params.add(data.getMessage());
        params.add(data.getSourceClass());
        params.add(data.getLineNumber());
        params.add(data.getStackTrace());
        params.add(data.getUserContext());
        params.add(data.getProductLine());
        params.add(data.getOtherDetails());
        params.add(data.getLogFileName());
        params.add(data.getApplicationId());



        params.add(data.getClientIp());
        params.add(data.getSessionId());
        params.add(data.getEhiVisitorId());
        params.add(data.getUserAgent());

        return params.toArray();
    }

    @Inject
    public void setJdbcAccess(JDBCAccess jdbcAccess) {
        this.jdbcAccess = jdbcAccess;
    }
}

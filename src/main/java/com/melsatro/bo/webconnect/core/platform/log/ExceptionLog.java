/*
 * Holds the details of one recorded exception as a plain data object that JAXB can bind to XML and
 * that ExceptionLogDBAccess turns into a JVM_EXCEPTION row. With field access, each public field
 * is written under the element name in its annotation, such as jvm_id or stack_trace. Every field
 * starts as null, and clear() sets all seventeen back to null so one instance can be filled again.
 * The insert reads every getter except getExceptionId, because the statement takes that column
 * from a database sequence.
 */
package com.melsatro.bo.webconnect.core.platform.log;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * With FIELD access, JAXB reads and writes the annotated fields directly, and the getters and
 * setters play no part in XML binding.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class ExceptionLog
{

    
    /**
     * Not passed to the insert, which fills EXCEPTION_ID from a sequence, so a value set here
     * shows up only in XML.
     */
    @XmlElement(name="exception_id")
    public String exceptionId = null;


    @XmlElement(name="jvm_id")
    public String jvmId = null;


    /**
     * Bound to the insert as a java.util.Date for EXCEPTION_DATE.
     */
    @XmlElement(name="exception_date")
    public Date exceptionDate = null;  //timestamp


    @XmlElement(name="class_type")
    public String classType = null;   // transienterror non transienterror unhandled misc


    @XmlElement(name="message")
    public String message = null;   // generalized exception msg for grouping


    @XmlElement(name="source_class")
    public String sourceClass = null;   //called by what classname


    /**
     * Integer rather than int, so an unknown line can stay null in the inserted row.
     */
    @XmlElement(name="line_number")
    public Integer lineNumber = null;  //line number of what classname


    @XmlElement(name="stack_trace")
    public String stackTrace = null;


    @XmlElement(name="user_context")
    public String userContext = null;   //user id or bunit cd


    @XmlElement(name="product_line")
    public String productLine = null;


    @XmlElement(name="other_details")
    public String otherDetails = null;


    /**
     * No length checks are made here; whatever is set is bound to the insert as it stands.
     */
    @XmlElement(name="log_file_name")
    public String logFileName = null;


    @XmlElement(name="application_id")
    public String applicationId = null;



    /**
     * clientIp, sessionId, ehiVisitorId and userAgent fill the last four placeholders of the
     * insert, in that order.
     */
    @XmlElement(name="client_ip")
    public String clientIp = null;


    @XmlElement(name="session_id")
    public String sessionId = null;


    @XmlElement(name="ehi_visitor_id")
    public String ehiVisitorId = null;


    @XmlElement(name="user_agent")
    public String userAgent = null;
        

               
    
    /**
     * JAXB needs a no-argument constructor to create instances while unmarshalling.
     */
    public ExceptionLog(){
    
    
    }
    
    public String getExceptionId() {
        return exceptionId;
    }
    
    public void setExceptionId(String val) {
        this.exceptionId = val;
    }
    
    public String getJvmId() {
        return jvmId;
    }
    
    public void setJvmId(String val) {
        this.jvmId = val;
    }
    
    public Date getExceptionDate() {
        return exceptionDate;
    }
    
    public void setExceptionDate(Date val) {
        this.exceptionDate = val;
    }
    
    public String getClassType() {
        return classType;
    }
    
    public void setClassType(String val) {
        this.classType = val;
    }
    
    public String getMessage() {
        return message;
    }
    
    public void setMessage(String val) {
        this.message = val;
    }
    
    public String getSourceClass() {
        return sourceClass;
    }
    
    public void setSourceClass(String val) {
        this.sourceClass = val;
    }
    
    public Integer getLineNumber() {
        return lineNumber;
    }
    
    public void setLineNumber(Integer val) {
        this.lineNumber = val;
    }
    
    public String getStackTrace() {
        return stackTrace;
    }
    
    public void setStackTrace(String val) {
        this.stackTrace = val;
    }
    
    public String getUserContext() {
        return userContext;
    }
    
    public void setUserContext(String val) {
        this.userContext = val;
    }
    
    public String getProductLine() {
        return productLine;
    }
    
    public void setProductLine(String val) {
        this.productLine = val;
    }
    
    public String getOtherDetails() {
        return otherDetails;
    }
    
    public void setOtherDetails(String val) {
        this.otherDetails = val;
    }
    
    public String getLogFileName() {
        return logFileName;
    }
    
    public void setLogFileName(String val) {
        this.logFileName = val;
    }
    
    public String getApplicationId() {
        return applicationId;
    }
    
    public void setApplicationId(String val) {
        this.applicationId = val;
    }
    
    
    public String getClientIp() {
        return clientIp;
    }
    
    public void setClientIp(String val) {
        this.clientIp = val;
    }
    
    public String getSessionId() {
        return sessionId;
    }
    
    public void setSessionId(String val) {
        this.sessionId = val;
    }
    
    public String getEhiVisitorId() {
        return ehiVisitorId;
    }
    
    public void setEhiVisitorId(String val) {
        this.ehiVisitorId = val;
    }
    
    public String getUserAgent() {
        return userAgent;
    }
    
    public void setUserAgent(String val) {
        this.userAgent = val;
    }
    
    /**
     * Sets all seventeen fields to null, including exceptionDate and lineNumber, so a reused
     * instance carries nothing over from its previous exception.
     */
    public void clear(){
        this.exceptionId = null;
        this.jvmId = null;
        this.exceptionDate = null;
        this.classType = null;
        this.message = null;
        this.sourceClass = null;
        this.lineNumber = null;
        this.stackTrace = null;
        this.userContext = null;
        this.productLine = null;
        this.otherDetails = null;
        this.logFileName = null;
        this.applicationId = null;
        this.clientIp = null;
        this.sessionId = null;
        this.ehiVisitorId = null;
        this.userAgent = null;
    
    }
    
    /**
     * Runs clear() when the garbage collector finalizes the object.
     */
    @Override
    protected void finalize(){
        clear();
    }
}

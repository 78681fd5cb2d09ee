/*
 * Serves /action/{actionId}/trigger. GET returns a fixed XML note saying the action is triggered
 * with POST. POST copies the request parameters into a fresh PropertyContext and hands it, with
 * the path id, to ActionFrameworkClient.triggerAction. It answers <succeed/> once that call
 * returns; an exception from triggerAction leaves post() without producing the success reply.
 */
package com.melsatro.bo.webconnect.core.action.web;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.action.ActionFrameworkClient;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/**
 * This controller display the action trigger info and handle the trigger http
 * request
 */
public class ActionTriggerController extends Controller {
    private ActionFrameworkClient actionFrameworkClient;
    private HttpServletRequest httpRequest;
    private String actionId;

    @Override
    public Result get() throws Exception {
        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        builder.startElement("action-trigger");

        builder.textElement("description", "trigger action asynchronously")
                .textElement("http-method", "POST")
                .textElement("action-id", actionId);

        builder.endElement();

        return xml(builder.toXML());
    }

    @Override
    public Result post() throws Exception {
        PropertyContext propertyContext = new PropertyContext();
        putHTTPParameters(propertyContext);
        actionFrameworkClient.triggerAction(new ActionId(actionId), propertyContext);

        return xml("<succeed/>");
    }

    private void putHTTPParameters(PropertyContext propertyContext) {
        // The servlet API returns a raw Enumeration of parameter names, hence the cast to String
        // below.
        Enumeration parameterNames = httpRequest.getParameterNames();
        while (parameterNames.hasMoreElements()) {
            String paramName = (String) parameterNames.nextElement();
            // getParameter yields only the first value of a repeated parameter, so extra values
            // never reach the PropertyContext.
            propertyContext.putString(paramName, httpRequest.getParameter(paramName));
        }
    }

    @Inject
    public void setActionFrameworkClient(ActionFrameworkClient actionFrameworkClient) {
        this.actionFrameworkClient = actionFrameworkClient;
    }

    @Inject
    public void setActionId(@PathParam(name = "actionId") String actionId) {
        this.actionId = actionId;
    }

    @Inject
    public void setHTTPRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }
}

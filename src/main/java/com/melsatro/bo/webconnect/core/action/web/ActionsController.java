/*
 * Answers GET on /actions with an XML list of every action returned by
 * ActionFrameworkImpl.actionBuilders(). Each entry gives the action's id, description and links to
 * its detail, trigger and statistic endpoints. The links come from ActionURLPattern, so they
 * follow whatever URL scheme it defines. No actions gives an empty actions element.
 */
package com.melsatro.bo.webconnect.core.action.web;

import com.melsatro.bo.webconnect.core.action.ActionBuilder;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.ActionFrameworkImpl;
import com.melsatro.bo.webconnect.core.action.ActionURLPattern;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

/**
 * The actions controller
 */
public class ActionsController extends Controller {
    ActionURLPattern actionURLPattern;
    ActionFrameworkImpl actionFramework;
    
    @Override
    public Result get() throws Exception {
        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        builder.startElement("actions");
        
        for (ActionBuilder actionBuilder : actionFramework.actionBuilders()) {
            builder.startElement("action");
            ActionDescription actionDescription = actionBuilder.actionDescription();
            ActionId actionId = actionDescription.actionId.value();
            // String.valueOf tolerates a missing id, writing null instead of throwing.
            builder.textElement("action-id", String.valueOf(actionId));
            builder.textElement("description", actionDescription.description.value());
            builder.textElement("action-url", actionURLPattern.getActionURL(actionId));
            builder.textElement("action-trigger-url", actionURLPattern.getActionTriggerURL(actionId));
            builder.textElement("action-statistic-url", actionURLPattern.getActionStatisticURL(actionId));
            builder.endElement();
        }
        
        // Closes actions after the loop; the whole reply is built in memory before being returned.
        builder.endElement();
        
        return xml(builder.toXML());
    }

    @Inject
    public void setActionFramework(ActionFrameworkImpl actionFramework) {
        this.actionFramework = actionFramework;
    }

    @Inject
    public void setActionURLPattern(ActionURLPattern actionURLPattern) {
        this.actionURLPattern = actionURLPattern;
    }
}

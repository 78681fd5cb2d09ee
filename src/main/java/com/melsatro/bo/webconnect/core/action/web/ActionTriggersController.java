/*
 * Answers GET on /actions/triggers with one action-trigger element per action from
 * ActionFrameworkImpl.actionBuilders(). Each element gives the action id and the trigger URL
 * produced by ActionURLPattern. When no actions are registered, the reply is an empty
 * action-triggers element.
 */
package com.melsatro.bo.webconnect.core.action.web;

import com.melsatro.bo.webconnect.core.action.ActionBuilder;
import com.melsatro.bo.webconnect.core.action.ActionFrameworkImpl;
import com.melsatro.bo.webconnect.core.action.ActionURLPattern;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

/**
 * The action triggers controller
 */
public class ActionTriggersController extends Controller {
    ActionURLPattern actionURLPattern;
    ActionFrameworkImpl actionFramework;

    @Override
    public Result get() throws Exception {
        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        builder.startElement("action-triggers");

        for (ActionBuilder actionBuilder : actionFramework.actionBuilders()) {
            builder.startElement("action-trigger");
            ActionId actionId = actionBuilder.actionDescription().actionId.value();
            // String.valueOf gives the ActionId's text form, and yields the text null rather than
            // throwing when the description holds no id.
            builder.textElement("action-id", String.valueOf(actionId));
            builder.textElement("action-trigger-url", actionURLPattern.getActionTriggerURL(actionId));
            builder.endElement();
        }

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

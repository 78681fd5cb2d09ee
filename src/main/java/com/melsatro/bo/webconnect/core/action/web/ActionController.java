/*
 * Answers GET on /action/{actionId} with an XML description of one action. The injected path id is
 * turned into an ActionId twice. Once it fetches the action's builder, whose description and
 * properties fill the response, and once it asks the configuration repository whether the action
 * is disabled. The reply is an action element holding the id, description, module and action class
 * names, enabled flag and log option, followed by a nested properties element.
 */
package com.melsatro.bo.webconnect.core.action.web;

import com.melsatro.bo.webconnect.core.action.ActionBuilder;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.ActionFrameworkImpl;
import com.melsatro.bo.webconnect.core.action.ActionURLPattern;
import com.melsatro.bo.webconnect.core.action.config.ActionConfigurationRepository;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import java.util.Map;

/**
 * The controller to show action description
 */
public class ActionController extends Controller {
    ActionFrameworkImpl actionFramework;
    ActionURLPattern actionURLPattern;
    ActionConfigurationRepository actionConfigurationRepository;

    private String actionId;

    @Override
    public Result get() throws Exception {
        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        ActionBuilder actionBuilder = actionFramework.actionBuilder(new ActionId(actionId));
        ActionDescription actionDescription = actionBuilder.actionDescription();
        // enabled is reported as the negation of the repository's disabled flag.
        boolean isActionEnabled = !actionConfigurationRepository.isActionDisabled(new ActionId(actionId));
        builder.startElement("action")
                .textElement("action-id", actionId)
                .textElement("description", actionDescription.description.value())
                .textElement("action-module-class", actionDescription.actionModuleClass.value().getName())
                .textElement("action-class", actionDescription.actionClass.value().getName())
                .textElement("enabled", String.valueOf(isActionEnabled))
                .textElement("log-option", String.valueOf(actionDescription.getLogOption()));

        builder.startElement("properties");
        Map<String, String> properties = actionBuilder.listProperties();
        for (Map.Entry<String, String> entry :properties.entrySet()) {
            // One property element per entry: the key goes in an attribute and the value becomes
            // the element text.
            builder.startElement("property").attribute("key", entry.getKey())
                .text(entry.getValue()).endElement();
        }

        // Closes properties, and the next call closes action; the two must stay in this order to
        // keep the nesting right.
        builder.endElement();
        builder.endElement();

        return xml(builder.toXML());
    }

    @Inject
    public void setActionId(@PathParam(name = "actionId") String actionId) {
        this.actionId = actionId;
    }

    @Inject
    public void setActionFramework(ActionFrameworkImpl actionFramework) {
        this.actionFramework = actionFramework;
    }

    @Inject
    public void setActionURLPattern(ActionURLPattern actionURLPattern) {
        this.actionURLPattern = actionURLPattern;
    }

    @Inject
    public void setActionConfigurationRepository(ActionConfigurationRepository actionConfigurationRepository) {
        this.actionConfigurationRepository = actionConfigurationRepository;
    }
}

/*
 * Exposes JMX operations for administering every action known to the injected action framework.
 * The operations list each action's description and properties as XML, override a property, change
 * an action's log option, and run an action with parameters written like a query string. After
 * injection, registerMBean registers this instance once per application under a fixed management
 * name. Each operation reports its outcome as a returned string ("success", a message, XML or a
 * stack trace), so for most failures JMX clients get readable text instead of a remote exception.
 */
package com.melsatro.bo.webconnect.core.action.mbean;

import com.melsatro.bo.webconnect.core.action.ActionBuilder;
import com.melsatro.bo.webconnect.core.action.ActionConstants;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.ActionFrameworkImpl;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.jmx.MBean;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanNameKey;
import com.melsatro.bo.webconnect.core.jmx.MBeanOperation;
import com.melsatro.bo.webconnect.core.jmx.MBeanParameter;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.util.ExceptionUtils;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.annotation.PostConstruct;

/**
 * This MBean provide some administration operation to Action.
 */

@MBean("action management")
public class ActionManagementMBean {
    private MBeanRepository mbeanRepository;

    private AppName appName;


    private ActionFrameworkImpl actionFramework;

    /**
     * Runs after the setters; appName.value is read directly, so appName must already be injected.
     * The name has no actionId key, so there is one management MBean per application.
     */
    @PostConstruct
    public void registerMBean() {
        MBeanName objectName = new MBeanName("webconnect", new MBeanNameKey("application",
                appName.value), new MBeanNameKey("service", "management"), new MBeanNameKey("module",
                "action"), new MBeanNameKey("version", "3.0"));
        mbeanRepository.registerMBean(objectName, this);
    }

    @MBeanOperation(description = "list action info")
    public String listActionInfo() {
        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        builder.startElement("actions");

        for (ActionBuilder actionBuilder : actionFramework.actionBuilders()) {
            buildActionInfo(actionBuilder, builder);
        }

        builder.endElement();//actions
        return builder.toXML();
    }

    /**
     * Writes one action element holding id, module class, action class, description and log
     * option, then a properties element with one property per entry, with the key in an attribute
     * and the value as text. Each startElement needs a matching endElement, and the final two
     * close properties and then action.
     */
    private void buildActionInfo(ActionBuilder actionBuilder, XMLBuilder builder) {
        ActionDescription actionDescription = actionBuilder.actionDescription();

        builder.startElement("action")
                .textElement("action-id", String.valueOf(actionDescription.actionId))
                .textElement("action-module-class",
                        actionDescription.actionModuleClass.value().getName())
                .textElement("action-class", actionDescription.actionClass.value().getName())
                .textElement("description", actionDescription.description.value())
                .textElement("logOption", actionDescription.getLogOption().toString());

        builder.startElement("properties");
        Map<String, String> props = actionBuilder.listProperties();
        for (Map.Entry<String, String> entry : props.entrySet()) {
            builder.startElement("property")
                    .attribute("key", entry.getKey())
                    .text(entry.getValue())
                    .endElement();
        }
        builder.endElement();//properties

        builder.endElement();//action
    }

    @MBeanOperation(description = "override action property")
    public String overrideActionProperty(@MBeanParameter(name = "actionId") String actionId,
                                         @MBeanParameter(name = "key") String key,
                                         @MBeanParameter(name = "value") String value) {
        // Any exception, such as an unknown action id or a property the builder rejects, comes
        // back as stack-trace text instead of "success".
        try {
            ActionBuilder builder = actionFramework.actionBuilder(new ActionId(actionId));
            builder.overrideProperty(key, value);
            return "success";
        }
        catch (Exception e) {
            return ExceptionUtils.stackTrace(e);
        }
    }

    @MBeanOperation(description = "execute action")
    public String executeAction(@MBeanParameter(name = "actionId") String actionId,
                                @MBeanParameter(name = "params", description = "e.g. key1=value1&key2=value2") String params) {
        // Saves the caller's context class loader and swaps in the loader that loaded this class
        // while the action runs. Code in the action that looks up classes through the context
        // loader then finds this module's classes. The finally block puts the original loader back
        // even when execution throws.
        ClassLoader mbeanClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(ActionManagementMBean.class.
                    getClassLoader());

            // Every parsed parameter becomes a string entry in a fresh context. The executed-by
            // marker is then added, naming this class as the caller.
            PropertyContext context = new PropertyContext();
            Map<String, String> paramMap = parseParams(params);
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                context.putString(entry.getKey(), entry.getValue());
            }

            context.put(ActionConstants.CONTEXT_EXECUTED_BY_SERVICE,
                    ActionManagementMBean.class.getName());
            return executeAction(actionId, context);
        }
        catch (Exception e) {
            return ExceptionUtils.stackTrace(e);
        }
        finally {
            Thread.currentThread().setContextClassLoader(mbeanClassLoader);
        }

    }

    @MBeanOperation(description = "change log option for specific module")
    public String changeLogOption(@MBeanParameter(name = "actionId") String actionId,
                                  @MBeanParameter(name = "logOption", description = "ALWAYS or ON_ERROR") String logOption) {
        ActionBuilder actionBuilder;
        // The two try blocks tell apart the two IllegalArgumentException sources: the builder
        // lookup by id, and LogOption.valueOf, which needs an exact, case-sensitive constant name.
        // Other exceptions are not caught here and reach the JMX caller.
        try {
            actionBuilder = actionFramework.actionBuilder(new ActionId(actionId));
        }
        catch (IllegalArgumentException ex) {
            return "Cannot find action, actionId=" + actionId;
        }
        try {
            actionBuilder.actionDescription().setLogOption(LogOption.valueOf(logOption));
        }
        catch (IllegalArgumentException ex) {
            return "The value of logOption should be ALWAYS or ON_ERROR";
        }
        return "success";
    }

    /**
     * Runs the action and then reports the context's text values as they are after execution, so
     * entries the action added appear too. Each value is wrapped in CDATA. Failures from execute
     * propagate to the public overload, which turns them into a stack trace.
     */
    private String executeAction(String actionId, PropertyContext context) throws Exception {
        actionFramework.execute(new ActionId(actionId), context);

        XMLBuilder builder = XMLBuilder.indentedXMLBuilder();
        builder.startElement("execution-result");
        builder.textElement("result", "success");
        builder.startElement("context");
        Map<String, String> contextStrings = context.getTextValues();
        for (Map.Entry<String, String> entry : contextStrings.entrySet()) {
            builder.startElement("property")
                    .attribute("key", entry.getKey())
                    .cdata(entry.getValue()).endElement();
        }
        // Closes context, then execution-result.
        builder.endElement();
        builder.endElement();

        return builder.toXML();
    }

    /**
     * Parse the params input.
     *
     * @param params e.g. key1=value1&key2=value2
     */
    Map<String, String> parseParams(String params) {
        // Splits on '&' and cuts each pair at its first '='. Pairs with no '=' or an empty key
        // (index 0) are dropped, and a repeated key keeps its last value. Values are not
        // URL-decoded. StringTokenizer skips empty tokens, so "a=1&&b=x=y&c" gives {a=1, b=x=y}.
        Map<String, String> paramMap = new HashMap<String, String>();

        StringTokenizer tokenizer = new StringTokenizer(params, "&");
        while (tokenizer.hasMoreTokens()) {
            String pair = (String) tokenizer.nextElement();
            int index = pair.indexOf('=');
            if (index > 0) {
                String key = pair.substring(0, index);
                String value = pair.substring(index + 1);
                paramMap.put(key, value);
            }
        }

        return paramMap;
    }


    @Inject
    public void setActionFramework(ActionFrameworkImpl actionFramework) {
        this.actionFramework = actionFramework;
    }

    @Inject
    public void setMBeanRepository(MBeanRepository mbeanRepository) {
        this.mbeanRepository = mbeanRepository;
    }

    @Inject
    public void setAppName(AppName appName) {
        this.appName = appName;
    }
}

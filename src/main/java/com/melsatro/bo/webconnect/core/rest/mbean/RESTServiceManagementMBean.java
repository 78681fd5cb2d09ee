/*
 * Exposes REST service settings over JMX. Once injected, the bean registers itself under a name
 * keyed by the application. Its two operations walk the descriptions held by the REST service
 * framework: one renders them as XML, and the other changes one module's log option at runtime.
 * The injection setters must run before registerMBean, because it reads appName and
 * mbeanRepository.
 */
package com.melsatro.bo.webconnect.core.rest.mbean;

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
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.RESTServiceFramework;
import com.melsatro.bo.webconnect.core.xml.XMLBuilder;

import javax.annotation.PostConstruct;

@MBean (value = "rest service management")
public class RESTServiceManagementMBean {
    // Each of these three fields is set only through its injection setter at the bottom and stays
    // null until then.
    private MBeanRepository mbeanRepository;
    private AppName appName;
    private RESTServiceFramework restServiceFramework;

    public RESTServiceManagementMBean() {
    }

    // Only the application key varies, taken from the injected AppName; the service, module and
    // version keys are constants.
    @PostConstruct
    public void registerMBean(){
        MBeanName name = new MBeanName(
                "webconnect",
                new MBeanNameKey("application", appName.value),
                new MBeanNameKey("service", "management"),
                new MBeanNameKey("module", "rest-service"),
                new MBeanNameKey("version", "3.0"));

        // Registers this instance itself, so the annotated operations below act on its live
        // fields.
        mbeanRepository.registerMBean(name, this);
    }

    @MBeanOperation(description = "list rest service info")
    public String listRESTServiceInfo(){
        // Produces one module element per service description inside a single modules root; with
        // no descriptions the result is an empty modules element.
        XMLBuilder builder=  XMLBuilder.indentedXMLBuilder();
        builder.startElement("modules");
        for(RESTServiceDescription serviceDescription: restServiceFramework.serviceDescriptions()){
            // logOption shows the current setting, which changeLogOption may have altered since
            // startup.
            builder.startElement("module")
                    .textElement("module-id", serviceDescription.moduleId.toString())
                    .textElement("module-class", serviceDescription.moduleClass.value().getName())
                    .textElement("description", serviceDescription.description.value())
                    .textElement("logOption", serviceDescription.getLogOption().toString());
            // Closes each module before the next one starts, so the module elements stay siblings
            // under modules.
            builder.endElement();
        }
        builder.endElement();
        return builder.toXML();
    }

    @MBeanOperation(description = "change log option for specific module")
    public String changeLogOption(@MBeanParameter(name = "moduleId") String moduleId,
                                  @MBeanParameter (name = "logOption", description = "ALWAYS or ON_ERROR") String logOption) {
        // Only the first description whose moduleId matches is changed, because the method returns
        // at once and later matches keep their option.
        for(RESTServiceDescription serviceDescription: restServiceFramework.serviceDescriptions()){
            if (serviceDescription.moduleId.valueEquals(new ActionId(moduleId))){

                try {
                    // The text must name a LogOption that valueOf accepts, e.g. ALWAYS; a name it
                    // rejects is caught below and reported as a message instead of being thrown to
                    // the JMX caller.
                    serviceDescription.setLogOption(LogOption.valueOf(logOption));
                    return "success";

                } catch (IllegalArgumentException ex) {
                    return "The value of logOption should be ALWAYS or ON_ERROR";
                }
            }
        }

        // Reached when no description matches, including when the framework holds none.
        return "Cannot find rest service, moduleId=" + moduleId;

    }

    /**
     * inject section
     */
    @Inject
    public void setMbeanRepository(MBeanRepository mbeanRepository) {
        this.mbeanRepository = mbeanRepository;
    }

    @Inject
    public void setAppName(AppName appName) {
        this.appName = appName;
    }

    @Inject
    public void setRestServiceFramework(RESTServiceFramework restServiceFramework) {
        this.restServiceFramework = restServiceFramework;
    }
}

/*
 * Finds or registers custom statistic MBeans for one action, under a JMX name built from the
 * injected application name, the injected action description's id and a sub key the caller passes
 * in. Both public methods build the name first, so all three setters must have run before either
 * is called; the action description is dereferenced and would fail if it were missing.
 * getOrCreateCustomStatisticMBean hands back whichever instance ends up registered, while
 * registerCustomStatisticMBean registers only when the name is free and returns nothing.
 */
package com.melsatro.bo.webconnect.core.action.mbean;

import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanNameKey;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.platform.AppName;

public class ActionMBeanRepository {

    private MBeanRepository mbeanRepository;

    private ActionDescription actionDescription;

    private AppName appName;

    @SuppressWarnings("unchecked")
    public <T> T getOrCreateCustomStatisticMBean(MBeanNameKey subKey, T defaultMBean) {
        MBeanName objectName = getStatisticMBeanObjectName(subKey);
        Object mbeanInstance = mbeanRepository.findMBean(objectName);
        if (mbeanInstance == null) {
            mbeanRepository.registerMBean(objectName, defaultMBean);
            mbeanInstance = defaultMBean;
        }

        return (T) mbeanInstance;
    }

    /**
     * Get the MBean objectName used to find or register the MBean.
     *
     * @param subKey the subKey is used to distinguish this MBean with the general statistic MBean
     * @return the MBean objectName
     */
    MBeanName getStatisticMBeanObjectName(MBeanNameKey subKey) {
        // The sub key sits between actionId and version, so this name differs from the general
        // per-action name that ActionStatisticMBean registers without it. String.valueOf turns a
        // null appName into the text "null" rather than failing.
        return new MBeanName("webconnect",
                new MBeanNameKey("application", String.valueOf(appName)),
                new MBeanNameKey("service", "statistic"),
                new MBeanNameKey("actionId", String.valueOf(actionDescription.actionId)),
                subKey,
                new MBeanNameKey("version", "3.0"));
    }

    /**
     * If the name is taken, the existing registration stays and the given mbean is silently not
     * registered, so the caller cannot tell which instance is live.
     */
    public void registerCustomStatisticMBean(MBeanNameKey subKey, Object mbean) {
        MBeanName objectName = getStatisticMBeanObjectName(subKey);
        Object mbeanInstance = mbeanRepository.findMBean(objectName);
        if (mbeanInstance == null) {
            mbeanRepository.registerMBean(objectName, mbean);
        }
    }

    @Inject
    public void setActionDescription(ActionDescription actionDescription) {
        this.actionDescription = actionDescription;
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

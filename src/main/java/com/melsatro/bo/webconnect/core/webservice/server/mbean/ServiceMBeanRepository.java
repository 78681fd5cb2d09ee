/*
 * Finds or registers custom statistic MBeans for one service in the injected MBeanRepository. Each
 * name is built from the application name, the service id and a sub-key from the caller. Both
 * public methods register only when nothing is found under that name, so the first object
 * registered stays in place. The three injected setters must run before either method is called.
 */
package com.melsatro.bo.webconnect.core.webservice.server.mbean;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanNameKey;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;

public class ServiceMBeanRepository {
	private MBeanRepository mbeanRepository;
	private ServiceDescription serviceDescription;
	private AppName appName;
	
	public <T> T getOrCreateCustomStatisticMBean(MBeanNameKey subKey, T defaultMBean) {
		MBeanName name = getStatisticMBeanObjectName(subKey);

		Object mbean = mbeanRepository.findMBean(name);
		if (mbean == null) {
			mbeanRepository.registerMBean(name, defaultMBean);
			mbean = defaultMBean;
		}

		// Unchecked cast: if an MBean of another type is already registered under the name, the
		// ClassCastException appears at the caller's assignment, not here.
		return (T) mbean;
	}
	
	MBeanName getStatisticMBeanObjectName(MBeanNameKey subKey) {
		// This is the same name shape that ServiceStatisticMBean uses, with the extra sub-key
		// placed before version, so the two do not collide. String.valueOf writes a missing app
		// name or service id as "null" instead of failing.
		return new MBeanName("webconnect",
				new MBeanNameKey("application", String.valueOf(appName)),
				new MBeanNameKey("service", "statistic"),
				new MBeanNameKey("serviceId", String.valueOf(serviceDescription.serviceId)),
				subKey,
				new MBeanNameKey("version", "3.0"));
	}
	
	/**
	 * This works like getOrCreateCustomStatisticMBean but returns nothing, so the caller cannot
	 * tell whether its object was registered or an existing one was kept.
	 */
	public void registerCustomStatisticMBean(MBeanNameKey subKey, Object mbean) {
		MBeanName name = getStatisticMBeanObjectName(subKey);
		Object existingMBean = mbeanRepository.findMBean(name);
		if (existingMBean == null) {
			mbeanRepository.registerMBean(name, mbean);
		}
	}

	@Inject
	public void setServiceDescription(ServiceDescription serviceDescription) {
		this.serviceDescription = serviceDescription;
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

/*
 * Keeps a histogram of service execution times for JMX. caculatePerf puts each time into one of
 * seven bucket counters, and the annotated getters expose them as perfCount1 to perfCount7. After
 * injection, registerMBean adds this instance under a domain that includes the application name,
 * unless that name is already taken.
 */
package com.melsatro.bo.webconnect.core.webservice.server.mbean;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.jmx.MBean;
import com.melsatro.bo.webconnect.core.jmx.MBeanAttribute;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanNameKey;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;

import javax.annotation.PostConstruct;

@MBean(value="web service performance statistic")
public class ServicePerformanceStatisticMBean {
	private MBeanRepository mbeanRepository;
	private AppName appName;
	private ServiceDescription serviceDescription;
	
	/**
	 * Bucket counters for count1 to count7; the attribute descriptions place 500 at 0.5s, so
	 * executeTime is in milliseconds.
	 */
	long count1;
	long count2;
	long count3;
	long count4;
	long count5;
	long count6;
	long count7;
	
	@PostConstruct
	public  void registerMBean() {
		// The domain is "webconnect." plus the app name, whereas the other MBeans in this package
		// use plain "webconnect".
		MBeanName name = new MBeanName("webconnect." + appName.value,
				new MBeanNameKey("application", appName.value),
				new MBeanNameKey("service", "performance"),
				new MBeanNameKey("serviceId", String.valueOf(serviceDescription.serviceId)),
				new MBeanNameKey("version", "3.0"));

		// If an MBean already has this name, this instance is not registered, and its counters are
		// visible over JMX only if it is the registered one.
		Object mbean = mbeanRepository.findMBean(name);
		if (mbean == null) {
			mbeanRepository.registerMBean(name, this);
		}
	}
	
	@MBeanAttribute(name = "perfCount1", description = "The count of service performance 0s - 0.5s")
	public long getCount1() {
		return count1;
	}
	
	@MBeanAttribute(name = "perfCount2", description = "The count of service performance 0.5s - 1s")
	public long getCount2() {
		return count2;
	}
	
	@MBeanAttribute(name = "perfCount3", description = "The count of service performance 1s - 2s")
	public long getCount3() {
		return count3;
	}
	
	@MBeanAttribute(name = "perfCount4", description = "The count of service performance 2s - 5s")
	public long getCount4() {
		return count4;
	}
	
	@MBeanAttribute(name = "perfCount5", description = "The count of service performance 5s - 10s")
	public long getCount5() {
		return count5;
	}
	
	@MBeanAttribute(name = "perfCount6", description = "The count of service performance 10s - 30s")
	public long getCount6() {
		return count6;
	}
	
	@MBeanAttribute(name = "perfCount7", description = "The count of service performance 30s+")
	public long getCount7() {
		return count7;
	}

	/**
	 * Each bucket includes its lower bound and excludes its upper bound: 499 goes to count1, 500
	 * and 999 to count2, 1000 to count3, and 30000 or more to count7. A negative time counts in
	 * count1. Because each branch returns, the lower-bound tests are already true when they are
	 * reached.
	 */
	public void caculatePerf(long executeTime) {
		if (executeTime < 500) {
			count1 += 1;
			return;
		}
		if (executeTime >= 500 && executeTime < 1000) {
			count2 += 1;
			return;
		}
		if (executeTime >= 1000 && executeTime < 2000) {
			count3 += 1;
			return;
		}
		if (executeTime >= 2000 && executeTime < 5000) {
			count4 += 1;
			return;
		}
		if (executeTime >= 5000 && executeTime < 10000) {
			count5 += 1;
			return;
		}
		if (executeTime >= 10000 && executeTime < 30000) {
			count6 += 1;
			return;
		}
		if (executeTime >= 30000) {
			count7 += 1;
			return;
		}
	}
	
	@Inject
	public void setAppName(AppName appName) {
		this.appName = appName;
	}
	
	@Inject
	public void setServiceDescription(
			ServiceDescription serviceDescription) {
		this.serviceDescription = serviceDescription;
	}

	@Inject
	public void setMBeanRepository(MBeanRepository mbeanRepository) {
		this.mbeanRepository = mbeanRepository;
	}
}

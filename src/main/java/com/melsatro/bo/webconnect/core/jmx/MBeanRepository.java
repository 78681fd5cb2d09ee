/*
 * Registers objects as MBeans on a JMX server and keeps a map from MBeanName to each registered
 * object, so callers can later fetch the object itself. findMBeanServer picks the first server
 * known to MBeanServerFactory and falls back to the platform server. registerMBean wraps the
 * object in an AnnotationMBean before registering it, and records it in the map only when
 * registration goes ahead. The map is static, so every instance of this class shares it.
 */
package com.melsatro.bo.webconnect.core.jmx;

import com.melsatro.bo.webconnect.core.log.LoggerImpl;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;

/**
 * Helper class to handle MBeans.
 *
 */
public class MBeanRepository {
	/**
	 * Static and concurrent, so a lookup through any instance sees registrations made from any
	 * thread; putIfAbsent keeps the first object recorded for a name.
	 */
	private static final ConcurrentMap<MBeanName, Object> MBEANS = new ConcurrentHashMap<MBeanName, Object>();
	
	/**
	 * MBeanServerFactory.findMBeanServer(null) lists only the servers created through the factory;
	 * the platform server is used only when that list is empty.
	 */
	public static MBeanServer findMBeanServer() {
		List<MBeanServer> servers = MBeanServerFactory.findMBeanServer(null);
		if (!servers.isEmpty())
			return servers.get(0);
		
		return ManagementFactory.getPlatformMBeanServer();
	}
	
	public void registerMBean(MBeanName name, Object mbean) {
		try {
			MBeanServer mbeanServer = findMBeanServer();
			// An already registered name is neither replaced nor added to the map; a warning is
			// logged instead. If another thread registers the same name between this check and
			// registerMBean, the server throws InstanceAlreadyExistsException, which is wrapped
			// below.
			if (!mbeanServer.isRegistered(name.createObjectName())) {
				mbeanServer.registerMBean(new AnnotationMBean(mbean), name.createObjectName());
				MBEANS.putIfAbsent(name, mbean);
			}
			else {
				new LoggerImpl().log(MBeanRepository.class, "WARN Instance already exists: " + name.createObjectName());
			}
		} catch (InstanceAlreadyExistsException e) {
			throw new JMXException(e);
		} catch (MBeanRegistrationException e) {
			throw new JMXException(e);
		} catch (NotCompliantMBeanException e) {
			throw new JMXException(e);
		} catch (MalformedObjectNameException e) {
			throw new JMXException(e);
		}

	}
	
	@SuppressWarnings("unchecked")
	public <T> T findMBean(MBeanName name) {
		return (T) MBEANS.get(name);
	}


}

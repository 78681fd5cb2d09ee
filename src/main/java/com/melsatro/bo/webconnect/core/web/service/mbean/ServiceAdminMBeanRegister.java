/*
 * At startup, registers one ServiceAdminMBean for each REST, Action and WebService module bound in
 * the injector, and matches each module's URI patterns against INT_SERVICE_STATUS. regist calls
 * init, which looks up the injector, logger, JNDI DataSource and shared RESTServiceMap. It then
 * scans the modules when the injector is an InjectorImpl, and calls clean in a finally block. For
 * each module, createAdminMBean reads the module's description, and createServiceInterface builds
 * one record per URI pattern. checkServiceInterface then either loads the stored row or inserts a
 * new one, and each record goes into the service map and the bean.
 */
package com.melsatro.bo.webconnect.core.web.service.mbean;

import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.module.ActionModule;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.jmx.MBeanName;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.AppName;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.URIMapping;
import com.melsatro.bo.webconnect.core.rest.module.RESTServiceModule;
import com.melsatro.bo.webconnect.core.spring.InjectorLocator;
import com.melsatro.bo.webconnect.core.web.service.RESTServiceMap;
import com.melsatro.bo.webconnect.core.web.service.db.ServiceInterfaceDBAccess;
import com.melsatro.bo.webconnect.core.web.service.db.ServiceInterfaceData;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.module.WebServiceModule;

import java.util.Date;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.sql.DataSource;

public class ServiceAdminMBeanRegister {

	private ServletContext servletContext = null;
	private DataSource dataSource = null;
	private Logger logger = null;
	private RESTServiceMap serviceMap = null;
	private Injector injector = null;
	
	/**
	 * Final and kept across calls, unlike the fields that clean resets.
	 */
	private final MBeanRepository mbeanRepository = new MBeanRepository();

	/**
	 * Only a SecurityException is caught here; clean runs after scanning whether or not it
	 * succeeds.
	 */
	public void regist(ServletContext context){
		
		init(context);
		
		try{
			
			// With any other Injector implementation, no module is scanned and no bean is
			// registered.
			if(injector instanceof InjectorImpl){
				scanModule();
			}

		}
		catch(SecurityException e){
			e.printStackTrace();
		}
		finally {
			clean();
		}

	}

	/**
	 * Sets every field the later steps read, so it must run before scanModule.
	 */
	private void init(ServletContext context){
		servletContext = context;
		injector = InjectorLocator.getInjector(context);

		logger = injector.getInstance(Key.bean(Logger.class));
		try {
			Context initContext = new InitialContext();
			// When the lookup fails and dataSource is still null, only a message is logged;
			// registration goes on, and checkServiceInterface then skips the database.
			dataSource = (DataSource) initContext.lookup("java:comp/env/jdbc/ehi");
		} catch (NamingException e) {
			if(null!=dataSource) {
				logger.log(getClass(), "can't create InitialContext");
				throw new RuntimeException(e);
			} else {
				logger.log(getClass(), "can't get JNDI Datasource. [JNDIName=java:comp/env/jdbc/ehi]");

			}
		}
		
		// The map lives as a servlet context attribute, so it is created and stored only on first
		// use and later readers share the same instance.
		serviceMap = (RESTServiceMap)context.getAttribute("EHI_SERVICE_INTERFACE_MAP");
		if(serviceMap == null){
			serviceMap = new RESTServiceMap();
			context.setAttribute("EHI_SERVICE_INTERFACE_MAP",serviceMap);
		}
	}
	
	private void scanModule(){
		// Modules are scanned in a fixed order: REST, then Action, then WebService.
		scanModule(RESTServiceModule.class);
		scanModule(ActionModule.class);
		scanModule(WebServiceModule.class);
	}
	
	/**
	 * Each type is looked up as a list of bound modules. An UnsatisfiedDependencyException from
	 * that lookup is logged as a warning with the context path, and any other exception is
	 * printed.
	 */
	private <T extends Module>void scanModule(Class<T> clazz){
		try
		{
			List<T> modules = injector.getInstance(Key.<T>list(clazz));
			for(T module:modules){
				// one module that fails is reported and the others are still registered
				try {
					registeMBean(module,injector);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		catch(UnsatisfiedDependencyException e){
			logger.log(ServiceAdminMBeanRegister.class,"["+servletContext.getContextPath()+"] WARN "+e.getMessage());
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The bean is registered only when no bean with the same name is already in the repository, so
	 * the first bean under a name stays.
	 */
	private void registeMBean(Module module,Injector injector){
		ServiceAdminMBean serviceAdminMBean = createAdminMBean(module,injector);
		logger.log(getClass(), "registe ServiceAdminMBean ["+serviceAdminMBean+"]");
		if(serviceAdminMBean != null){
            MBeanName name = serviceAdminMBean.getMBeanName();
            Object bean = mbeanRepository.findMBean(name);
            if(bean == null){
                mbeanRepository.registerMBean(name, serviceAdminMBean);
            }
		}
	}
	
	/**
	 * Each branch builds a child injector from the module to get that module's description, and
	 * each branch sets the service name, type and URI patterns the records are built from.
	 */
	private ServiceAdminMBean createAdminMBean(Module module,Injector injector){
		ServiceAdminMBean serviceAdminMBean = new ServiceAdminMBean();
		serviceAdminMBean.appName = String.valueOf(injector.getInstance(Key.bean(AppName.class)));
		serviceAdminMBean.disabled = false;
		if(module instanceof ActionModule){
			injector = injector.createChildInjector(module);
			ActionDescription actionDescription = injector.getInstance(ActionDescription.class);
			serviceAdminMBean.serviceName = actionDescription.actionId.toString();
			serviceAdminMBean.serviceType = "Action";
			// The pattern becomes "/"+actionId, and createServiceInterface later adds "/action" in
			// front, e.g. "save" gives "/save" and then "/action/save".
			serviceAdminMBean.uriPatterns.add("/"+actionDescription.actionId.toString());
		}
		else if(module instanceof WebServiceModule){
			injector = injector.createChildInjector(module);
			ServiceDescription serviceDescription = injector.getInstance(ServiceDescription.class);
			serviceAdminMBean.serviceName = serviceDescription.serviceId.toString();
			serviceAdminMBean.serviceType = "WebService";
			// The address is used as given here; createServiceInterface adds "/ws" in front of it
			// later.
			serviceAdminMBean.uriPatterns.add(serviceDescription.address.toString());
		}
		else if(module instanceof RESTServiceModule){
			injector = injector.createChildInjector(module);
			RESTServiceDescription restServiceDescription = injector.getInstance(RESTServiceDescription.class);
			serviceAdminMBean.serviceName = restServiceDescription.moduleId.toString();
			serviceAdminMBean.serviceType = "REST";
			// One pattern is added per URIMapping, without any prefix.
			for(URIMapping uriMapping:restServiceDescription.uriMappings){
				serviceAdminMBean.uriPatterns.add(uriMapping.uriPattern);
			}
		}
		createServiceInterface(serviceAdminMBean);
		return serviceAdminMBean;
	}

	/**
	 * The bean's disabled flag ends up reflecting only the last pattern, e.g. records enabled "Y"
	 * then "N" leave disabled true.
	 */
	private void createServiceInterface(ServiceAdminMBean serviceAdminMBean){
		for(String uriPattern:serviceAdminMBean.uriPatterns){
			ServiceInterfaceData serviceInterfaceData = new ServiceInterfaceData();
			serviceInterfaceData.applicationName = serviceAdminMBean.appName;
			serviceInterfaceData.serviceName = serviceAdminMBean.serviceName;
			serviceInterfaceData.serviceType = serviceAdminMBean.serviceType;
			serviceInterfaceData.urlPattern =  uriPattern;
			serviceInterfaceData.enabled = "Y";
			serviceInterfaceData.updatedBy = "SYSTEM";
			serviceInterfaceData.updatedWhen = new Date();
			// The check runs before the prefix is added, so stored and matched patterns are the
			// unprefixed ones, e.g. "/save" rather than "/action/save".
			checkServiceInterface(serviceInterfaceData);
			if("Y".equals(serviceInterfaceData.enabled)){
				serviceAdminMBean.disabled = false;
			}
			else{
				serviceAdminMBean.disabled = true;
			}
			// The comparisons ignore case because checkServiceInterface may have replaced
			// serviceType with the stored value.
			if("WebService".equalsIgnoreCase(serviceInterfaceData.getServiceType())) {
				serviceInterfaceData.urlPattern = "/ws"+serviceInterfaceData.urlPattern;
				serviceMap.addWebServiceService(serviceInterfaceData);
			}
			if("Action".equalsIgnoreCase(serviceInterfaceData.getServiceType())) {
				serviceInterfaceData.urlPattern = "/action"+serviceInterfaceData.urlPattern;
				serviceMap.addActionService(serviceInterfaceData);
			}
			if("REST".equalsIgnoreCase(serviceInterfaceData.getServiceType())) {
				serviceMap.addRESTService(serviceInterfaceData);
			}
			serviceAdminMBean.addServiceInterfaceData(serviceInterfaceData);
		}
	}

	/**
	 * With no DataSource, the record keeps its defaults ("Y", "SYSTEM", current time). Otherwise,
	 * an existing row's values replace them, e.g. a stored ENABLED of "N" makes the service start
	 * disabled, and a missing row is inserted with the defaults.
	 */
	private void checkServiceInterface(ServiceInterfaceData data){
		if(dataSource != null){
			ServiceInterfaceDBAccess serviceInterfaceDBAccess = new ServiceInterfaceDBAccess(dataSource);
			if(serviceInterfaceDBAccess.hasRecord(data)){
				List<ServiceInterfaceData> list = serviceInterfaceDBAccess.select(data);
				// hasRecord having returned true means the list has at least one element, and only
				// the first is used.
				ServiceInterfaceData serviceInterface = list.get(0);
				
				data.serviceType = serviceInterface.serviceType;
				data.urlPattern = serviceInterface.urlPattern;
				data.enabled = serviceInterface.enabled;
				data.updatedBy = serviceInterface.updatedBy;
				data.updatedWhen = serviceInterface.updatedWhen;
			}
			else{
				serviceInterfaceDBAccess.insert(data);
			}
		}
	}
	
	/**
	 * Drops the references taken in init so nothing from the servlet context stays held after
	 * regist; mbeanRepository is kept.
	 */
	private void clean(){

		servletContext = null;
		dataSource = null;
		logger = null;
		serviceMap = null;
		injector = null;	
	}
}

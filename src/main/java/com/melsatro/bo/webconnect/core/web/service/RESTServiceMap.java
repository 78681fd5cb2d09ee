/*
 * Holds service interface records in three lists keyed "WebService", "Action" and "REST". Every
 * add method appends to one of those lists, and every getter returns the stored list itself rather
 * than a copy, so callers can change its contents.
 */
package com.melsatro.bo.webconnect.core.web.service;

import com.melsatro.bo.webconnect.core.web.service.db.ServiceInterfaceData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTServiceMap {
    private final Map<String, List<ServiceInterfaceData>> serviceMap = new HashMap<String, List<ServiceInterfaceData>>();

    /**
     * Creating all three keys here is what keeps serviceMap.get from returning null in the add and
     * get methods.
     */
    public RESTServiceMap() {
        serviceMap.put("WebService", new ArrayList<ServiceInterfaceData>());
        serviceMap.put("Action", new ArrayList<ServiceInterfaceData>());
        serviceMap.put("REST", new ArrayList<ServiceInterfaceData>());
    }

    public void addWebServiceService(ServiceInterfaceData service) {
    	serviceMap.get("WebService").add(service);
    }
    
    public void addActionService(ServiceInterfaceData service) {
    	serviceMap.get("Action").add(service);
    }
    
    public void addRESTService(ServiceInterfaceData service) {
    	serviceMap.get("REST").add(service);
    }
    
    public List<ServiceInterfaceData> getWebServiceServices() {
    	return serviceMap.get("WebService");
    }
    
    public List<ServiceInterfaceData> getActionServices() {
    	return serviceMap.get("Action");
    }
    
    public List<ServiceInterfaceData> getRESTServices() {
    	return serviceMap.get("REST");
    }
    
}

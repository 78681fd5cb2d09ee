/*
 * Spring factory bean that builds the single Injector for the application context. Spring hands in
 * the context through ApplicationContextAware and the module list through the required setter, and
 * getObject uses both. Each module is fed into an InjectorBuilder together with a
 * SpringProviderFactory, so the injector can fall back to Spring beans for dependencies. The bean
 * is a singleton created eagerly, at context startup.
 */
package com.melsatro.bo.webconnect.core.spring.inject;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;

import java.util.List;

import org.springframework.beans.factory.SmartFactoryBean;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class InjectorSpringFactoryBean  implements SmartFactoryBean, ApplicationContextAware{
  ApplicationContext applicationContext;
  List<Module> modules;
  @Override
  public Object getObject() throws Exception {
    InjectorBuilder injectorBuilder = new InjectorBuilder();
    // applicationContext must already be set, since the provider factory keeps it for every later
    // lookup; Spring calls setApplicationContext before it asks the factory bean for its object.
    injectorBuilder.setSpringProviderFactory(new SpringProviderFactory(applicationContext));
    // Modules are added in list order; a null list would throw NullPointerException here.
    for(Module module : modules){
      injectorBuilder.addModule(module);
    }
    return injectorBuilder.create();
  }

  @Override
  public Class getObjectType() {
    return Injector.class;
  }

  @Override
  public boolean isSingleton() {
    return true;
  }

  /**
   * Eager init makes Spring build the injector while the context starts up, so module errors
   * surface then and not on the first lookup.
   */
  @Override
  public boolean isEagerInit() {
    return true;
  }

  @Override
  public boolean isPrototype() {
    return false;
  }
  
  @Override
  public void setApplicationContext(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }
  @Required
  public void setModules(List<Module> modules) {
    this.modules = modules;
  }
}

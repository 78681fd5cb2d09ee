/*
 * Finds the Injector for a servlet context. It asks InjectorContextListener first, and only when
 * that returns null does it fall back to the Spring web application context and its bean named
 * "injector".
 */
package com.melsatro.bo.webconnect.core.spring;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.web.InjectorContextListener;

import javax.servlet.ServletContext;

import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class InjectorLocator{
  
  public static Injector getInjector(ServletContext servletContext) {
    Injector injector = InjectorContextListener.getInjector(servletContext);
    if(injector == null){
      // getRequiredWebApplicationContext throws IllegalStateException when no Spring root context
      // is registered, so a missing injector ends in an exception here rather than a null result.
      WebApplicationContext context = WebApplicationContextUtils.getRequiredWebApplicationContext(servletContext);
      injector = (Injector)context.getBean("injector");
    }
    return injector;
  }

}

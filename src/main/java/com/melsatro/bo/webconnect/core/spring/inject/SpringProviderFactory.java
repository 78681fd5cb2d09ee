/*
 * Decides whether a key can be served from Spring. It creates a SpringProvider only when the
 * context holds at least one bean of the key's raw type.
 */
package com.melsatro.bo.webconnect.core.spring.inject;

import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Provider;

import org.springframework.context.ApplicationContext;

public class SpringProviderFactory {
  final ApplicationContext applicationContext;
  
  public SpringProviderFactory(ApplicationContext applicationContext) {
    this.applicationContext = applicationContext;
  }

  public <T> Provider<T> createProvider(Key<T> key) {
    String[] availableBeanNames = applicationContext.getBeanNamesForType(key.rawType());
    // Existence is checked by raw type even when the key has a name, so a named key whose name is
    // absent still gets a provider and fails later in getBean; null means no Spring bean can serve
    // the key.
    if(availableBeanNames.length>0){
      return new SpringProvider<T>(applicationContext, key.name(), key.rawType());
    }
    else{
      return null;
    }
  }

}

/*
 * Supplies an injected dependency from a Spring ApplicationContext. When the key carried a bean
 * name it fetches that bean by name and type. Otherwise it requires exactly one bean of the type.
 * The binding context passed to get is not used.
 */
package com.melsatro.bo.webconnect.core.spring.inject;

import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.TransientBindingContext;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import org.springframework.context.ApplicationContext;

public class SpringProvider<T> implements Provider<T> {
  private final ApplicationContext applicationContext;
  private final String beanName;
  private final Class<T> type;

  public SpringProvider(ApplicationContext applicationContext, String beanName, Class<T> type) {
    this.applicationContext = applicationContext;
    this.beanName = beanName;
    this.type = type;
  }

  @Override
  public T get(TransientBindingContext context) {
    // An explicit bean name wins; getBean with a type throws when that bean is missing or has a
    // different type.
    if (StringUtils.hasText(beanName)) {
      return applicationContext.getBean(beanName, type);
    }
    String[] availableBeanNames = applicationContext.getBeanNamesForType(type);
    // Without a name the type must match exactly one bean: none, or two beans of the same type,
    // raises UnsatisfiedDependencyException instead of picking one.
    if (availableBeanNames.length != 1) {
      throw new UnsatisfiedDependencyException("found zero or multiple beans in spring context, class=" + type.getName());
    }
    return (T) applicationContext.getBean(availableBeanNames[0]);
  }

}

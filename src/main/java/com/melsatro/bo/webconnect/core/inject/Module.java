/*
 * Gives a subclass a fluent way to declare bean, list, map, interceptor and custom bindings, and
 * to read or write properties. Each bind, bindList, bindMap, interceptMethods and customBind call
 * only records a builder in one of three lists, and nothing reaches the injector until the
 * package-private configure(InjectorBindingContext) runs. That method stores the context, calls
 * the subclass's configure(), then configureLog(), and finally asks every recorded builder to
 * write its bindings into the matching collection of the context. The property methods delegate to
 * that context, so they only work once configure(InjectorBindingContext) has set it.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.inject.binding.BeanBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.binding.BeanNamedBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.binding.BindingBuilder;
import com.melsatro.bo.webconnect.core.inject.binding.ListBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.binding.ListNamedBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.binding.MapBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.binding.MapNamedBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.extension.configuration.CustomBindingBuilder;
import com.melsatro.bo.webconnect.core.inject.extension.configuration.CustomBindingBuilderImpl;
import com.melsatro.bo.webconnect.core.inject.intercept.configuration.InterceptedMethodBuilder;
import com.melsatro.bo.webconnect.core.inject.intercept.configuration.InterceptorBuilder;
import com.melsatro.bo.webconnect.core.platform.log.DBLogAccess;
import com.melsatro.bo.webconnect.core.platform.log.FileLogAccess;
import com.melsatro.bo.webconnect.core.platform.log.LogAccess;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.AssertUtils;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;

import java.lang.reflect.Type;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class Module {
    final List<BindingBuilder> bindingBuilders = new LinkedList<>();
    /**
     * Null until configure(InjectorBindingContext) assigns it; the property methods below
     * dereference it, so calling them earlier throws NullPointerException.
     */
    InjectorBindingContext bindingContext;
    final List<InterceptorBuilder> interceptorBuilders = new LinkedList<>();
    final List<CustomBindingBuilderImpl> customBindingBuilders = new LinkedList<>();

    public <T, V> MapNamedBindingBuilder<T, V> bindMap(Class<T> keyClass, Class<V> itemClass) {
        MapBindingBuilder<T, V> builder = new MapBindingBuilder<T, V>(keyClass, itemClass);
        bindingBuilders.add(builder);
        return builder;
    }

    public <T> ListNamedBindingBuilder<T> bindList(Class<T> itemClass) {
        ListBindingBuilder<T> builder = new ListBindingBuilder<T>(itemClass);
        bindingBuilders.add(builder);
        return builder;
    }


    /**
     * Returns the builder so the caller can chain withName, to, toInstance or toFactory and a
     * scope; the binding is built from the builder's final state when
     * configure(InjectorBindingContext) runs, not here.
     */
    public <T> BeanNamedBindingBuilder<T> bind(Type type) {
        AssertUtils.assertNotNull(type, "bound type can not be null");
        BeanBindingBuilder<T> bindingBuilder = new BeanBindingBuilder<T>(type);
        bindingBuilders.add(bindingBuilder);

        return bindingBuilder;
    }

    public <T> BeanNamedBindingBuilder<T> bind(Class<T> type) {
        return bind((Type) type);
    }

    public void loadProperties(ClasspathResource propertyPath) {
        bindingContext.propertyContext.loadProperties(propertyPath);
    }

    public void loadProperties(String filePath) {
        bindingContext.propertyContext.loadProperties(filePath);
    }

    /**
     * A property counts as present only when the property context returns a non-null value for its
     * key.
     */
    public <T> boolean  hasProperty(PropertyKey<T> key) {
        return bindingContext.propertyContext.get(key) != null;
    }

    public <T> T getProperty(PropertyKey<T> key) {
        return bindingContext.propertyContext.get(key);
    }

    public <T> void setProperty(PropertyKey<T> key, T value) {
        bindingContext.propertyContext.put(key, value);
    }

    public Map<String, String> getProperties() {
        return bindingContext.propertyContext.getTextValues();
    }

    /**
     * Goes through the binding context's findProperty rather than reading its property context
     * directly, unlike getProperty.
     */
    public <T> T findProperty(PropertyKey<T> key) {
        return bindingContext.findProperty(key);
    }

    public InterceptedMethodBuilder interceptMethods() {
        InterceptorBuilder builder = new InterceptorBuilder();
        interceptorBuilders.add(builder);
        return builder;
    }

    public CustomBindingBuilder customBind() {
        CustomBindingBuilderImpl builder = new CustomBindingBuilderImpl();
        customBindingBuilders.add(builder);
        return builder;
    }

    void configure(InjectorBindingContext bindingContext) {
        this.bindingContext = bindingContext;
        configure();
        // Runs after the subclass's configure() so properties it loaded or set, such as
        // log.target, are visible, and before the builder loops so the LogAccess binding is
        // created along with the others.
        configureLog();
        // Builders are drained in insertion order, and each of the three lists writes to its own
        // collection of the context.
        for(BindingBuilder builder: bindingBuilders) {
            builder.createBindings(bindingContext.beanBindings);
        }

        for(InterceptorBuilder builder: interceptorBuilders) {
            builder.createBindings(bindingContext.interceptorBindings);
        }

        for(CustomBindingBuilderImpl builder: customBindingBuilders) {
            builder.createBindings(bindingContext.customInjectionBindings);
        }
    }

    public abstract void configure();


    protected void configureLog() {
        // Any log.target value other than exactly "file", including a missing one, selects
        // DBLogAccess.
        Class<? extends LogAccess> logAccessClass = "file".equals(getProperties().get("log.target")) ? FileLogAccess.class : DBLogAccess.class;
        bind(LogAccess.class).to(logAccessClass).in(Scope.INJECTION_SCOPE);
    }
}

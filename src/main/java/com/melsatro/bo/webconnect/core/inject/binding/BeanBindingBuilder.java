/*
 * Accumulates one bean binding through a fluent chain and turns it into a provider registered
 * under Key.type(type, name). The binding kind defaults to CLASS and the scope to PROTOTYPE.
 * toInstance and toFactory switch the kind, while to only records an implementation class.
 * createBindings reads the final state once, so a later chained call overwrites an earlier one of
 * the same kind.
 */
package com.melsatro.bo.webconnect.core.inject.binding;

import com.melsatro.bo.webconnect.core.inject.BeanBindings;
import com.melsatro.bo.webconnect.core.inject.BeanFactory;
import com.melsatro.bo.webconnect.core.inject.InstanceProvider;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.dynamic.DynamicBeanManifest;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class BeanBindingBuilder <T> implements BeanNamedBindingBuilder<T>, BeanScopedBindingBuilder<T>, BindingBuilder {
    private String name;

    private final Type type;
    private enum BindingType {
        INSTANCE, CLASS, FACTORY
    }

    private Scope scope = Scope.PROTOTYPE;
    /**
     * to() does not change this field, so calling to and then toFactory binds the factory and
     * ignores the implementation class.
     */
    private BindingType bindingType = BindingType.CLASS;
    /**
     * Filled by mapDependency and passed unchanged to the DynamicBeanManifest in bindClass;
     * putting an equal key again replaces the earlier mapping.
     */
    private final Map<String, String> dependencyMapping = new HashMap<>();
    private Class<? extends T> implementationClass;
    private T instance;
    private Class<? extends BeanFactory<T>> beanFactoryClass;

    public BeanBindingBuilder(Type type) {
        this.type = type;
    }

    @Override
    public BeanScopedBindingBuilder<T> to(Class<? extends T> implementationClass) {
        AssertUtils.assertNotNull(implementationClass, "implementationClass can not be null");
        this.implementationClass = implementationClass;

        return this;
    }

    @Override
    public BeanNamedBindingBuilder<T> withName(String name) {
        this.name = name;

        return this;
    }

    @Override
    public void toInstance(T instance) {
        this.bindingType = BindingType.INSTANCE;
        this.instance = instance;
    }

    @Override
    public BeanScopedBindingBuilder<T> toFactory(Class<? extends BeanFactory<T>> beanFactoryClass) {
        this.bindingType = BindingType.FACTORY;
        this.beanFactoryClass = beanFactoryClass;

        return this;
    }

    @Override
    public void asSingleton() {
        this.scope = Scope.SINGLETON;
    }

    @Override
    public void in(Scope scope) {
        this.scope = scope;
    }

    @Override
    public BeanScopedBindingBuilder<T> mapDependency(String key, String value) {
        dependencyMapping.put(key, value);

        return this;
    }

    @Override
    public void createBindings(BeanBindings beanBindings) {
        // name stays null unless withName was called, and it is passed into the key as is.
        Key<T> key = Key.<T>type(type, name);
        if(BindingType.INSTANCE.equals(bindingType)) {
            bindInstance(beanBindings, key);
        } else if(BindingType.CLASS.equals(bindingType)) {
            bindClass(beanBindings, key);
        } else if(BindingType.FACTORY.equals(bindingType)) {
            bindFactory(beanBindings, key);
        } else {
            throw new IllegalStateException("unknown binding type, bindingType=" + bindingType);
        }
    }

    private void bindFactory(BeanBindings beanBindings, Key<T> key) {
        // The scope is handed to the provider, which applies it when it creates instances; the
        // factory class itself is only instantiated later, in the provider's resolveDependency.
        beanBindings.addPredefinedBinding(key, new BeanFactoryProvider<>(key, beanFactoryClass, scope));
    }

    private void bindClass(BeanBindings beanBindings, Key<T> key) {
        // Without to(), the bound type's raw type is used as the implementation, so
        // bind(Foo.class) alone builds Foo.
        if(implementationClass == null) {
            BindingProvider<T> provider = new BeanBindingProvider<>(new DynamicBeanManifest<T>(key,
                    key.rawType(), scope, dependencyMapping));
            beanBindings.addPredefinedBinding(key, provider);
        } else {
            BindingProvider<T> provider = new BeanBindingProvider<>(new DynamicBeanManifest<T>(key,
                    implementationClass, scope, dependencyMapping));
            beanBindings.addPredefinedBinding(key, provider);
            // Also passes the implementation class's own key, with the same name, to alias
            // together with the bound key.
            beanBindings.alias(Key.bean(implementationClass, name), key);
        }
    }

    private void bindInstance(BeanBindings beanBindings, Key<T> key) {
        // No scope is passed here, so asSingleton and in have no effect on instance bindings.
        beanBindings.addPredefinedBinding(key, new InstanceProvider<T>(instance));
    }
}

/*
 * Implements Injector on top of an InjectorBindingContext, turning keys into providers and
 * providers into instances. A lookup searches the binding context first, then an optional Spring
 * provider factory, then the reflection-based dynamic provider factory. Any provider created along
 * the way is cached as a dynamic binding on this context. Setup runs through initializeModules.
 * Child injectors share both factories but get their own context whose parent is this one.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.inject.dynamic.BeanConstructor;
import com.melsatro.bo.webconnect.core.inject.dynamic.DynamicBeanManifest;
import com.melsatro.bo.webconnect.core.inject.dynamic.DynamicProvider;
import com.melsatro.bo.webconnect.core.inject.dynamic.DynamicProviderFactory;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.inject.intercept.ConstructorBuilder;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.spring.inject.SpringProviderFactory;
import com.melsatro.bo.webconnect.core.util.Visitor;

import java.util.Collections;
import java.util.Map;

public class InjectorImpl implements Injector {
    /**
     * A shared read-only empty mapping, passed to each manifest built for a bean created through
     * reflection.
     */
    private static final Map<String, String> EMPTY_DEPENDENCY_MAPPING =
            Collections.unmodifiableMap(Collections.<String, String>emptyMap());
    public final InjectorBindingContext bindingContext;
    SpringProviderFactory springProviderFactory;
    DynamicProviderFactory dynamicProviderFactory;

    public InjectorImpl(InjectorBindingContext bindingContext) {
        this.bindingContext = bindingContext;
    }

    @Override
    public <T> T getInstance(Class<T> beanClass) {
        return getInstance(Key.bean(beanClass), new CustomInjectionContext());
    }

    @Override
    public <T> T getInstance(Key<T> key) {
        return getInstance(key, new CustomInjectionContext());
    }

    /**
     * Each call appends a fresh INJECTION_SCOPE store to the given context, so reusing one
     * CustomInjectionContext across calls adds one more scope per call.
     */
    @Override
    public <T> T getInstance(Key<T> key, CustomInjectionContext context) {
        // add transient bean binding scope
        context.transientScopes.add(new BindingScope(Scope.INJECTION_SCOPE));

        // support injection context for bean-creation/initiation
        TransientBindingContext bindingContext = new TransientBindingContext(this.bindingContext, context);

        Provider<T> provider = getProvider(key);

        // The provider receives the transient context, so the caller's CustomInjectionContext goes
        // along with the creation.
        return provider.get(bindingContext);
    }

    @Override
    public Injector createChildInjector(final Module... modules) {
        // The child's context has this context as its parent, so the child sees this injector's
        // predefined bindings, singletons and properties unless it shadows them.
        InjectorImpl childInjector = new InjectorImpl(new InjectorBindingContext(bindingContext));
        childInjector.dynamicProviderFactory = dynamicProviderFactory;
        childInjector.springProviderFactory = springProviderFactory;
        childInjector.initializeModules(modules);
        return childInjector;
    }

    @Override
    public void visitProperties(Visitor<PropertyContext> visitor) {
        bindingContext.visitProperties(visitor);
    }

    @Override
    public <T> T getProperty(PropertyKey<T> key) {
        return bindingContext.findProperty(key);
    }

    public <T> DynamicProvider<T> createDynamicProvider(final DynamicBeanManifest<T> manifest) {
        return dynamicProviderFactory.createProvider(manifest, this);
    }

    public <T> Provider<T> getProvider(Key<T> key) {
        Provider<T> provider = bindingContext.findProvider(key);
        if (provider != null) {
            // found provider from current binding context, or parent binding context
            return provider;
        }
        // try to find provider from spring
        if (springProviderFactory != null) {
            provider = springProviderFactory.createProvider(key);
            // A provider found through Spring is cached as a dynamic binding just below, so the
            // next lookup of the key is answered by findProvider without asking Spring again.
            if (provider != null) {
                // register provider to current binding context
                bindingContext.beanBindings.addDynamicBinding(key, provider);
                return provider;
            }
        }

        // using runtime reflection to create bean type
        if (dynamicProviderFactory.supportDynamicProvider(key)) {
            // Unlike the Spring factory, setDynamicProviderFactory must have run before a lookup
            // reaches here. The manifest targets the key's raw class with PROTOTYPE scope; for
            // example, Key.bean(Foo.class) yields a manifest targeting Foo.
            provider = createDynamicProvider(new DynamicBeanManifest<T>(key, key.rawType(), Scope.PROTOTYPE, EMPTY_DEPENDENCY_MAPPING));
            // register dynamic binding
            bindingContext.beanBindings.addDynamicBinding(key, provider);
            return provider;
        }

        throw new UnsatisfiedDependencyException("can not find or create dependency, key=" + key);
    }

    public void initializeModules(final Module... modules) {
        bindInjector();

        // bindInjector has already run, so modules and resolveBindings can depend on Injector, and
        // a module binding that key replaces it. resolveBindings must come after the loop because
        // it needs every binding present.
        for (Module module : modules) {
            module.configure(bindingContext);
        }

        // resolve all bindings and initialize singleton instance
        bindingContext.beanBindings.resolveBindings(this);
    }

    private void bindInjector() {
        bindingContext.beanBindings.addPredefinedBinding(Key.bean(Injector.class), new InstanceProvider<Injector>(this));
    }

    public <T> BeanConstructor<T> createBeanConstructor(final DynamicBeanManifest<T> manifest) {
        ConstructorBuilder<T> builder = new ConstructorBuilder<T>(manifest.targetClass, this);
        return builder.build();
    }

    public void setDynamicProviderFactory(final DynamicProviderFactory dynamicProviderFactory) {
        this.dynamicProviderFactory = dynamicProviderFactory;
    }

    public void setSpringProviderFactory(final SpringProviderFactory springProviderFactory) {
        this.springProviderFactory = springProviderFactory;
    }

}

/*
 * Holds one level of injector state (singletons, properties, bean bindings, interceptor bindings
 * and custom injection factories) with an optional parent level. Lookups check this level first
 * and then fall back up the parent chain, so a child can shadow a parent's entries. Dynamic bean
 * bindings are read only on this level.
 */
package com.melsatro.bo.webconnect.core.inject;

import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionBindings;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.inject.intercept.AnnotatedMethodInterceptorBinding;
import com.melsatro.bo.webconnect.core.inject.intercept.InterceptorBindings;
import com.melsatro.bo.webconnect.core.property.PropertyContext;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.Visitor;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

public class InjectorBindingContext {
    private final InjectorBindingContext parent;

    private final BindingScope singletonScope = new BindingScope(Scope.SINGLETON);

    final PropertyContext propertyContext = new PropertyContext();
    final BeanBindings beanBindings = new BeanBindings();

    final InterceptorBindings interceptorBindings = new InterceptorBindings();
    final CustomInjectionBindings customInjectionBindings = new CustomInjectionBindings();

    public InjectorBindingContext() {
        this(null);
    }

    public InjectorBindingContext(InjectorBindingContext parent) {
        this.parent = parent;
    }

    <T> T findSingletonInstance(Key<T> key) {
        // find singleton instance from current binding context, or parent binding context
        T singleton = singletonScope.getInstance(key);
        // A null here means not found, so the parent is tried; for example, a singleton stored
        // only on the root is found from a grandchild after two null lookups.
        if (singleton == null && parent != null) {
            return parent.findSingletonInstance(key);
        }
        return singleton;
    }

    <T> void putSingletonInstance(Key<T> key, T instance) {
        // BindingScope uses putIfAbsent, so a second instance for the same key on this level is
        // dropped.
        singletonScope.putInstance(key, instance);
    }

    // find bean provider from current binding context, or parent binding context
    <T> Provider<T> findProvider(Key<T> key) {
        // Only this level's dynamic map is read here; from an ancestor only the predefined
        // bindings are reachable.
        Provider<T> provider = beanBindings.findDynamicProvider(key);
        // find dynamic provider
        if (provider == null) {
            // find predefined providers
            return findPredefinedProvider(key);
        } else {
            return provider;
        }
    }

    <T> Provider<T> findPredefinedProvider(Key<T> key) {
        // find predefined provider first
        Provider<T> provider = beanBindings.findPredefinedProvider(key);
        if (provider == null && parent != null) {
            // find from parent binding context
            return parent.findPredefinedProvider(key);
        }
        return provider;
    }

    public <T> T findProperty(PropertyKey<T> key) {
        T value = propertyContext.get(key);
        // A null value here falls through to the parent, so a child cannot mask a parent's
        // property with null.
        if (value == null && parent != null) {
            return parent.findProperty(key);
        }
        return value;
    }

    void visitProperties(Visitor<PropertyContext> visitor) {
        // visit from parent to child
        if (parent != null) parent.visitProperties(visitor);

        // The recursion above runs first, so the root's properties are visited before those of
        // each lower level.
        visitor.visit(propertyContext);
    }

    public boolean intercept(Method method) {
        // find method interceptor from current binding context, or parent binding context
        boolean accept = interceptorBindings.accept(method);
        // One accepting level is enough: the result is true if this level or any ancestor has a
        // matching interceptor binding.
        if (accept) return true;
        if (parent != null) return parent.intercept(method);
        return false;
    }

    public void visitInterceptorBindings(Visitor<AnnotatedMethodInterceptorBinding> visitor) {
        // visit from child to parent
        interceptorBindings.visitBindings(visitor);
        if (parent != null) parent.visitInterceptorBindings(visitor);
    }

    public CustomInjectionProviderFactory findCustomInjectionProviderFactory(Annotation injectionAnnotation) {
        // Matching uses only the annotation's type, so its attribute values play no part; the
        // nearest level wins, and null means no level has a factory.
        CustomInjectionProviderFactory providerFactory = customInjectionBindings.findProviderFactory(injectionAnnotation.annotationType());
        if (providerFactory != null) return providerFactory;

        // find from parent binding context
        if (parent != null) return parent.findCustomInjectionProviderFactory(injectionAnnotation);

        return null;
    }
}

/*
 * Collects modules and an optional Spring provider factory, then create assembles an injector. It
 * builds a dynamic provider factory with an injection point scanner, a new binding context, and
 * the Spring factory, which stays null if never set. It then registers the @Property custom
 * binding and initializes all modules in the order added. createInjector is the single-call
 * shortcut for new InjectorBuilder().addModules(...).create().
 */
package com.melsatro.bo.webconnect.core.inject.configuration;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.dynamic.DynamicProviderFactory;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPointScanner;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.inject.property.PropertyInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.spring.inject.SpringProviderFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InjectorBuilder {
    private final List<Module> modules = new ArrayList<>();
    private SpringProviderFactory springProviderFactory;

    public static Injector createInjector(Module... modules) {
        return new InjectorBuilder().addModules(modules).create();
    }

    public InjectorBuilder addModules(Module... modules) {
        this.modules.addAll(Arrays.asList(modules));
        return this;
    }

    public InjectorBuilder addModule(Module module) {
        this.modules.add(module);
        return this;
    }

    public InjectorBuilder setSpringProviderFactory(SpringProviderFactory springProviderFactory) {
        this.springProviderFactory = springProviderFactory;
        return this;
    }

    public Injector create() {
        DynamicProviderFactory dynamicProviderFactory = new DynamicProviderFactory();
        dynamicProviderFactory.setInjectionPointScanner(new InjectionPointScanner());


        InjectorImpl injector = new InjectorImpl(new InjectorBindingContext());
        injector.setDynamicProviderFactory(dynamicProviderFactory);
        injector.setSpringProviderFactory(springProviderFactory);

        // The @Property binding is registered only through the first module, so with no modules it
        // is never added and initializeModules gets an empty array.
        if (!modules.isEmpty()) {
            modules.get(0).customBind().annotatedWith(Property.class).by(new PropertyInjectionProviderFactory());
        }
        // Modules keep insertion order; for example, addModules(a, b) followed by addModule(c)
        // passes [a, b, c].
        injector.initializeModules(modules.toArray(new Module[modules.size()]));

        return injector;
    }
}

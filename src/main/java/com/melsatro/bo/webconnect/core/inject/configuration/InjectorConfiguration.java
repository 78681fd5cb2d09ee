/*
 * Template for making an injector: a subclass's configure installs modules, and createInjector
 * runs configure and then builds. A second call runs configure again on the same builder, adding
 * the modules once more.
 */
package com.melsatro.bo.webconnect.core.inject.configuration;

import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.inject.Module;

public abstract class InjectorConfiguration {
    private final InjectorBuilder builder = new InjectorBuilder();


    public final Injector createInjector() {
        configure();
        return builder.create();
    }

    protected void install(Module module) {
        builder.addModule(module);
    }

    protected abstract void configure();
}

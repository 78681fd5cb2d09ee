package com.melsatro.bo.webconnect.core.platform;

import com.melsatro.bo.webconnect.core.cache.SpymemcachedClientFactory;
import com.melsatro.bo.webconnect.core.db.TransactionInterceptor;
import com.melsatro.bo.webconnect.core.db.Transactional;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.jmx.MBeanRepository;
import com.melsatro.bo.webconnect.core.log.DefaultLogFilter;
import com.melsatro.bo.webconnect.core.log.LogFilter;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;

/**
 * module implementation for every application module
 */
public abstract class AppModule extends Module {
    @Override
    public final void configure() {
        //bind base classes
        bind(Logger.class).to(LoggerImpl.class);
        bind(LogFilter.class).to(DefaultLogFilter.class);
        bind(MBeanRepository.class).asSingleton();
        bind(SpymemcachedClientFactory.class).asSingleton();
        //give child class a chance to add more configurations
        configureApplication();
    }

    /**
     * bind AppName to a constant
     * @param name must have text
     */
    protected void appName(String name) {
        bind(AppName.class).toInstance(new AppName(name));
    }

    /**
     * enable annotation based database transaction
     */
    protected void annotatedDBTransaction() {
        interceptMethods().annotatedWith(Transactional.class).by(TransactionInterceptor.class);
    }

    protected abstract void configureApplication();
}

/*
 * Base for per-action injection modules. The final configure() first runs the subclass's
 * configureAction(). The calls it makes to bindAction, description, log, addInterceptor and retry
 * fill the shared actionDescription, customInterceptors and retryBuilder fields. configure() then
 * reads those fields to bind the description, the statistic and logging objects, and the
 * interceptor list. Because the fields are read right after configureAction() returns, the
 * subclass must make those calls there. The interceptor list has a fixed order: context,
 * statistic, file logger, action log and exception log interceptors, then the retry interceptor if
 * retry() was called, then the configuration interceptor, then custom interceptors in the order
 * they were added.
 */
package com.melsatro.bo.webconnect.core.action.module;

import com.melsatro.bo.webconnect.core.action.Action;
import com.melsatro.bo.webconnect.core.action.ActionDescription;
import com.melsatro.bo.webconnect.core.action.ActionProxy;
import com.melsatro.bo.webconnect.core.action.Interceptor;
import com.melsatro.bo.webconnect.core.action.config.ActionConfigurationInterceptor;
import com.melsatro.bo.webconnect.core.action.interceptor.ActionLogInterceptor;
import com.melsatro.bo.webconnect.core.action.interceptor.ContextInterceptor;
import com.melsatro.bo.webconnect.core.action.interceptor.ExceptionLogInterceptor;
import com.melsatro.bo.webconnect.core.action.interceptor.FileLoggerInterceptor;
import com.melsatro.bo.webconnect.core.action.interceptor.StatisticInterceptor;
import com.melsatro.bo.webconnect.core.action.mbean.ActionMBeanRepository;
import com.melsatro.bo.webconnect.core.action.mbean.ActionStatisticMBean;
import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.Scope;
import com.melsatro.bo.webconnect.core.inject.binding.ListItemBindingBuilder;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogLevelConfig;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The main module boilerplate class to configure action.
 */
public abstract class ActionModule extends Module {
    /**
     * Shared with every LogConfigBuilder made by log(), and bound as an instance once
     * configureAction() has filled it in.
     */
    private final ActionDescription actionDescription = new ActionDescription();
    /**
     * Appended after all built-in interceptors in insertion order; a class added twice is passed
     * to the list builder twice.
     */
    private final List<Class<? extends Interceptor>> customInterceptors = new ArrayList<Class<? extends Interceptor>>();

    /**
     * Stays null unless retry() is called; when set, the retry interceptor goes in just before the
     * configuration interceptor.
     */
    private RetryBuilder retryBuilder;

    @Override
    public final void configure() {
        // Must run first, because the log-option default and the bindAction assertion below depend
        // on what the subclass set here.
        configureAction();
        bindActionDescription();

        bind(ActionStatisticMBean.class).asSingleton();
        bind(ActionMBeanRepository.class).asSingleton();
        bind(Logger.class).to(LoggerImpl.class).in(Scope.INJECTION_SCOPE);
        bind(ActionLogContext.class).to(ActionLogContextImpl.class).in(Scope.INJECTION_SCOPE);

        bindInterceptors();
    }

    /**
     * Configure the action, the actionId and action class must be bound
     */
    protected abstract void configureAction();

    private void bindActionDescription() {
        // The default is filled only when neither log().always() nor log().onError() was called,
        // so an explicit choice is kept.
        if (actionDescription.getLogOption() == null) {
            actionDescription.setLogOption(LogOption.ALWAYS); //default LogOption
        }

        // Stops configuration when configureAction never called bindAction; the message names the
        // concrete subclass so the faulty module can be found.
        AssertUtils.assertTrue(actionDescription.actionClass.assigned(),
                "actionClass was not bound, call bindAction in configureAction of " + getClass().getName());
        bind(ActionDescription.class).toInstance(actionDescription);
    }

    private void bindInterceptors() {
        ListItemBindingBuilder<Interceptor> interceptorBuilder =
                bindList(Interceptor.class)
                        .addItem(ContextInterceptor.class)
                        .addItem(StatisticInterceptor.class)
                        .addItem(FileLoggerInterceptor.class)
                        .addItem(ActionLogInterceptor.class)
                        .addItem(ExceptionLogInterceptor.class);

        if (retryBuilder != null) {
            retryBuilder.bind(this, interceptorBuilder);
        }
        interceptorBuilder.addItem(ActionConfigurationInterceptor.class);

        for (Class<? extends Interceptor> customInterceptor : customInterceptors) {
            interceptorBuilder.addItem(customInterceptor);
        }
    }

    /**
     * Bind an action to the actionId. Calling bindAction is required in the
     * configureAction() method.
     *
     * @param actionId the id associated with the action
     * @param actionClass the action class
     */
    protected void bindAction(ActionId actionId, Class<? extends Action> actionClass) {
        // A null id stops configuration here, before any binding is made.
        AssertUtils.assertNotNull(actionId, "actionId can not be null");

        bind(ActionProxy.class).in(Scope.INJECTION_SCOPE);
        bind(Action.class).to(actionClass).in(Scope.INJECTION_SCOPE);
        actionDescription.actionId.set(actionId);
        actionDescription.actionClass.set(actionClass);
        // getClass() is the concrete subclass, which ActionController later reports as
        // action-module-class.
        actionDescription.actionModuleClass.set(getClass());
    }

    /**
     * The description of the Action
     *
     * @param description a friendly description of the action
     */
    protected void description(String description) {
        actionDescription.description.set(description);
    }

    /**
     * Configure action logging
     *
     * @return the object that allows to configure log behavior
     */
    protected LogLevelConfig log() {
        // Each call makes a new builder over the same description, so the last always() or
        // onError() call decides the log option.
        return new LogConfigBuilder(actionDescription, this);
    }

    /**
     * Add a custom interceptor
     * 
     * @param interceptorClass the interceptor class to add
     */
    protected void addInterceptor(Class<? extends Interceptor> interceptorClass) {
        customInterceptors.add(interceptorClass);
    }

    /**
     * Configure the retry behavior
     *
     * @return retry configuration object
     */
    protected RetryBuilder retry() {
        // Calling retry() again discards the earlier builder and everything configured on it.
        retryBuilder = new RetryBuilder();
        return retryBuilder;
    }
}

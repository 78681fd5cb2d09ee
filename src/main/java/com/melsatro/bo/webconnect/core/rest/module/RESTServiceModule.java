/*
 * Base class for a REST service's injection module: subclasses declare routes, logging and
 * security in configureRESTService, and the final configure wraps that call with the framework's
 * own bindings. All settings collect in one RESTServiceDescription per module. The helper builders
 * write into it, and configure then fills in defaults and binds it as an instance. Helpers such as
 * log(), security() and addInterceptor only record state, so they take effect when called from
 * configureRESTService, before configure reads that state.
 */
package com.melsatro.bo.webconnect.core.rest.module;

import com.melsatro.bo.webconnect.core.inject.Module;
import com.melsatro.bo.webconnect.core.inject.binding.ListItemBindingBuilder;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.platform.ActionId;
import com.melsatro.bo.webconnect.core.platform.context.ExecutionContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.log.LogOption;
import com.melsatro.bo.webconnect.core.rest.Controller;
import com.melsatro.bo.webconnect.core.rest.HTTPBody;
import com.melsatro.bo.webconnect.core.rest.PathParam;
import com.melsatro.bo.webconnect.core.rest.QueryParam;
import com.melsatro.bo.webconnect.core.rest.RESTServiceConstants;
import com.melsatro.bo.webconnect.core.rest.RESTServiceDescription;
import com.melsatro.bo.webconnect.core.rest.URIMapping;
import com.melsatro.bo.webconnect.core.rest.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.rest.inject.HTTPBodyInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.rest.inject.HTTPRequestFactory;
import com.melsatro.bo.webconnect.core.rest.inject.HTTPResponseFactory;
import com.melsatro.bo.webconnect.core.rest.inject.PathParamInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.rest.inject.QueryParamInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.rest.inject.URIPatternFactory;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.log.ActionLogInterceptor;
import com.melsatro.bo.webconnect.core.rest.log.ConsoleLoggerInitializer;
import com.melsatro.bo.webconnect.core.rest.log.ExceptionLoginterceptor;
import com.melsatro.bo.webconnect.core.rest.log.FileLoggerInitializer;
import com.melsatro.bo.webconnect.core.rest.log.LogInterceptor;
import com.melsatro.bo.webconnect.core.rest.log.LoggerInitializer;
import com.melsatro.bo.webconnect.core.rest.path.URIPattern;
import com.melsatro.bo.webconnect.core.rest.statistic.RESTServiceStatistic;
import com.melsatro.bo.webconnect.core.rest.statistic.StatisticInterceptor;
import com.melsatro.bo.webconnect.core.util.AssertUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class RESTServiceModule extends Module {
    /**
     * LogConfigBuilder and SecurityBuilder write into this same instance; bindServiceDescription
     * completes it and binds it.
     */
    public final RESTServiceDescription serviceDescription = new RESTServiceDescription();
    /**
     * Null until addInterceptor is first called; bindInterceptors skips it while still null.
     */
    private List<Class<? extends Interceptor>> customInterceptors;
    /**
     * Created lazily by security(), so the bindings made by its constructor happen at most once
     * per module.
     */
    private SecurityBuilder securityBuilder;

    @Override
    public final void configure(){
        // Parameters annotated with QueryParam, PathParam or HTTPBody get their values from these
        // provider factories.
        customBind().annotatedWith(QueryParam.class).by(new QueryParamInjectionProviderFactory());
        customBind().annotatedWith(PathParam.class).by(new PathParamInjectionProviderFactory());
        customBind().annotatedWith(HTTPBody.class).by(new HTTPBodyInjectionProviderFactory());

        configureRESTService();

        // Must follow configureRESTService: it asserts that moduleId was set there, and it fills
        // only the settings the subclass left unassigned.
        bindServiceDescription();

        // These request-level objects get one instance per HTTP request; only the statistic below
        // is shared across requests as a singleton.
        bind(HttpServletRequest.class).toFactory(HTTPRequestFactory.class).in(RESTServiceConstants.HTTP_REQUEST_SCOPE);
        bind(HttpServletResponse.class).toFactory(HTTPResponseFactory.class).in(RESTServiceConstants.HTTP_REQUEST_SCOPE);
        bind(Logger.class).to(LoggerImpl.class).in(RESTServiceConstants.HTTP_REQUEST_SCOPE);
        bind(ExecutionContext.class).in(RESTServiceConstants.HTTP_REQUEST_SCOPE);
        bind(URIPattern.class).toFactory(URIPatternFactory.class).in(RESTServiceConstants.HTTP_REQUEST_SCOPE);
        bind(RESTServiceStatistic.class).asSingleton();

        // Runs last because it reads logToConsoleOnly after bindServiceDescription has defaulted
        // it, and it reads the custom interceptors collected during configureRESTService.
        bindInterceptors();
    }

    private void bindInterceptors(){
        // Items are added in this order: the four built-ins, then ActionLogInterceptor for
        // database logging, then custom ones in insertion order. E.g. with toDB() and
        // security().authorizeClient() the list holds seven: four built-ins, ActionLogInterceptor,
        // ExternalClientIpFilterInterceptor and ClientAuthorizationInterceptor.
        ListItemBindingBuilder<Interceptor> interceptorsBuilder = bindList(Interceptor.class)
                .addItem(ContextInterceptor.class)
                .addItem(StatisticInterceptor.class)
                .addItem(LogInterceptor.class)
                .addItem(ExceptionLoginterceptor.class);

        // Console-only logging binds just the console initializer; otherwise the module also needs
        // a per-request ActionLogContext and the action log interceptor.
        if (serviceDescription.logToConsoleOnly.valueEquals(true))
            bind(LoggerInitializer.class)
                    .to(ConsoleLoggerInitializer.class);
        else {
            bind(LoggerInitializer.class)
                    .to(FileLoggerInitializer.class);

            bind(ActionLogContext.class)
                    .to(ActionLogContextImpl.class)
                    .in(RESTServiceConstants.HTTP_REQUEST_SCOPE);

            interceptorsBuilder.addItem(ActionLogInterceptor.class);
        }

        if (customInterceptors != null)
            for(Class<? extends Interceptor> customInterceptor: customInterceptors)
                interceptorsBuilder.addItem(customInterceptor);

    }

    private void bindServiceDescription(){
        // Configuration fails unless the subclass called moduleId(); the message names the module
        // class so the gap is easy to find.
        AssertUtils.assertTrue(serviceDescription.moduleId.assigned(), "moduleId was not bound, call moduleId() in configureRESTService of " + this.getClass().getName());
        serviceDescription.moduleClass.set(this.getClass());

        // The defaults are ON_ERROR logging and console output, applied only where the subclass
        // did not choose through log().
        if (serviceDescription.getLogOption() == null)
            serviceDescription.setLogOption(LogOption.ON_ERROR);

        if (!serviceDescription.logToConsoleOnly.assigned())
            serviceDescription.logToConsoleOnly.set(true);

        bind(RESTServiceDescription.class).toInstance(serviceDescription);
    }

    protected void bindURI(String uri, Class<? extends Controller> controllerClass){
        // Each controller is bound and its URI recorded in the description; a URI that repeats is
        // not checked here.
        bind(controllerClass);
        serviceDescription.uriMappings.add(new URIMapping(uri, controllerClass));
    }

    protected void addInterceptor(Class<? extends Interceptor> interceptorClass) {
        // Duplicates are kept, so the same class added twice appears twice in the list.
        if (customInterceptors == null)
            customInterceptors = new ArrayList<>();

        customInterceptors.add(interceptorClass);
    }

    protected boolean removeInterceptor(Class<? extends Interceptor> interceptorClass){
        if (customInterceptors == null)
            return false;

        // removeAll drops every occurrence and returns true only if at least one was removed; it
        // returns false as well when no interceptor was ever added.
        return customInterceptors.removeAll(Arrays.asList(interceptorClass));
    }

    protected LogConfig log(){
        // Returns a new builder on each call, but every builder writes the same
        // serviceDescription.
        return new LogConfigBuilder(serviceDescription, this);
    }

    protected void moduleId(String moduleId){
        // Required: bindServiceDescription asserts that this was assigned.
        serviceDescription.moduleId.set(new ActionId(moduleId));
    }

    protected SecurityActionConfig security(){
        // Reuses one builder, so the default IP filter interceptor and the Authentication binding
        // from its constructor are added only once.
        if (securityBuilder == null)
            securityBuilder = new SecurityBuilder(this, serviceDescription.securityDescription);

        return securityBuilder;
    }

    /**
     * Called once from configure, before the defaults and interceptors are applied.
     */
    protected abstract void configureRESTService() ;
}

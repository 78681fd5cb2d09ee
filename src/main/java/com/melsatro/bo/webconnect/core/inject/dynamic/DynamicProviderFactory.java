/*
 * Builds DynamicProvider instances by reflection over a bean class and its superclasses.
 * createProvider walks from the target class up to, but not including, Object. It offers each
 * declared field and method to the scanner, resolves a provider for every injection point found,
 * and registers it. Every method is also offered to the post-construct collector. findProvider
 * prefers a factory for a custom injection annotation from the binding context; otherwise it
 * builds a key from names and type and asks the injector. setInjectionPointScanner must be called
 * before createProvider.
 */
package com.melsatro.bo.webconnect.core.inject.dynamic;

import com.melsatro.bo.webconnect.core.inject.InjectorBindingContext;
import com.melsatro.bo.webconnect.core.inject.InjectorImpl;
import com.melsatro.bo.webconnect.core.inject.Key;
import com.melsatro.bo.webconnect.core.inject.Provider;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPoint;
import com.melsatro.bo.webconnect.core.inject.point.InjectionPointScanner;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DynamicProviderFactory {
    private InjectionPointScanner injectionPointScanner;

    /**
     * Only unnamed keys for concrete classes qualify; a named key, an interface, an array or an
     * abstract class all give false.
     */
    public boolean supportDynamicProvider(Key key) {
        Class rawType = key.rawType();
        return !key.hasName() && !rawType.isInterface() && !rawType.isArray()
            && !Modifier.isAbstract(rawType.getModifiers());
    }

    public <T> DynamicProvider<T> createProvider(DynamicBeanManifest<T> manifest, InjectorImpl injector) {
        PostConstructMethod postConstruct = new PostConstructMethod();
        BeanConstructor<T> constructor = injector.createBeanConstructor(manifest);
        DynamicProvider<T> provider = new DynamicProvider<>(constructor, manifest.key, manifest.scope, postConstruct);

        Class visitorType = manifest.targetClass;
        // Subclass members are handled before superclass members, so the injection lists run
        // subclass-first; members declared by Object are skipped.
        while (!visitorType.equals(Object.class)) {

            Field[] fields = visitorType.getDeclaredFields();
            for (Field field : fields) {
                InjectionPoint point = injectionPointScanner.createFieldInjectionPointIfAny(field);
                if (point != null) {
                    Provider fieldProvider = findProvider(point, manifest.dependencyMapping, injector);
                    provider.addFieldInjection(field, fieldProvider);
                }
            }

            Method[] methods = visitorType.getDeclaredMethods();
            for (Method method : methods) {
                // @PostConstruct method
                postConstruct.visit(method);

                // method injection
                List<InjectionPoint> points = injectionPointScanner.createMethodInjectionPointsIfAny(method);
                // Null means the method is not an injection point; a non-null empty list would
                // still register the method and call it with no arguments.
                if (points != null) {
                    List<Provider> paramProviders = new ArrayList<>(points.size());
                    for (InjectionPoint point : points) {
                        Provider paramProvider = findProvider(point, manifest.dependencyMapping, injector);
                        paramProviders.add(paramProvider);
                    }

                    provider.addMethodInjection(method, paramProviders);
                }
            }

            visitorType = visitorType.getSuperclass();
        }

        return provider;
    }

    /**
     * Providers are resolved once here while the bean's provider is built, not on each get.
     */
    Provider findProvider(InjectionPoint injectionPoint, Map<String, String> dependencyMapping,
                                 InjectorImpl injector) {
        InjectorBindingContext injectorBindingContext = injector.bindingContext;
        /*
         *  Custom dependency mechanism
         *  Priority of custom annotation is greater than key-name mechanism
         */
        Annotation customInjectionAnnotation = injectionPoint.findCustomInjectionAnnotation();
        // A custom injection annotation wins over @Name, @MappedName and @Resource; an annotation
        // with no registered factory fails at build time.
        if (customInjectionAnnotation != null) {
            CustomInjectionProviderFactory providerFactory =
                injectorBindingContext.findCustomInjectionProviderFactory(customInjectionAnnotation);

            if (providerFactory == null) {
                throw new InvalidDeclarationException( "unknown custom annotation, not able to inject, injectionPoint="
                    + injectionPoint);
            }

            return providerFactory.create(injectionPoint, injectorBindingContext);
        }


        /*
         *  @Name, @MappedName, @Resource, classType
         */
        BeanKeyBuilder builder = new BeanKeyBuilder(injectionPoint, dependencyMapping);
        Key<?> key = builder.createKey();

        return injector.getProvider(key);



    }


    public void setInjectionPointScanner(InjectionPointScanner injectionPointScanner) {
        this.injectionPointScanner = injectionPointScanner;
    }
}

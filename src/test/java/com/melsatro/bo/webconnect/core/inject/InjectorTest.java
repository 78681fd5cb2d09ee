/*
 * Exercises the dependency injector end to end. Each test builds an Injector from an anonymous
 * Module through the module and injector helpers, declares bindings, then checks the beans that
 * getInstance returns. The checks cover singleton, injection-scoped and custom-scoped beans;
 * injection through fields, methods and @Resource; the order of @PostConstruct; and generic and
 * array keys. They also cover module install order, mapped names, rejected declarations, list and
 * map bindings, method interceptors, child injectors and custom injection annotations. Static
 * counters and Recorder's call list are shared across tests, so the tests that read them reset
 * them first.
 */
package com.melsatro.bo.webconnect.core.inject;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import com.melsatro.bo.webconnect.core.inject.configuration.InjectorBuilder;
import com.melsatro.bo.webconnect.core.inject.configuration.InjectorConfiguration;
import com.melsatro.bo.webconnect.core.inject.exception.BeanInitializationException;
import com.melsatro.bo.webconnect.core.inject.exception.InvalidDeclarationException;
import com.melsatro.bo.webconnect.core.inject.exception.UnsatisfiedDependencyException;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjection;
import com.melsatro.bo.webconnect.core.inject.extension.CustomInjectionProviderFactory;
import com.melsatro.bo.webconnect.core.inject.intercept.MethodInterceptor;
import com.melsatro.bo.webconnect.core.inject.intercept.MethodInvocation;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.inject.type.Types;
import com.melsatro.bo.webconnect.core.property.PropertyKey;

public class InjectorTest {
    /** A module without a database: log.target=file keeps LogAccess off Hibernate. */
    static Module module(Consumer<Module> body) {
        return new Module() {
            @Override
            public void configure() {
                setProperty(PropertyKey.stringKey("log.target"), "file");
                // The caller's bindings run in the same configure call, after log.target is set.
                body.accept(this);
            }
        };
    }

    static Injector injector(Consumer<Module> body) {
        return InjectorBuilder.createInjector(module(body));
    }

    public interface Service { String name(); }
    public static class ServiceA implements Service { public String name() { return "a"; } }
    public static class ServiceB implements Service { public String name() { return "b"; } }
    /**
     * Each create() bumps the shared counter and returns a service named after it, so the first
     * call gives "f1" and the second "f2". Different names prove two separate factory calls.
     */
    public static class ServiceFactory implements BeanFactory<Service> {
        static final AtomicInteger CREATED = new AtomicInteger();
        public Service create() { int n = CREATED.incrementAndGet(); return () -> "f" + n; }
    }
    public static class Config { public final String value; public Config(String value) { this.value = value; } }
    public static class Single {
        /**
         * Static, so it counts across the whole class;
         * buildsBeansFromBindingsWithScopesAndInjection sets it to zero before building its
         * injector.
         */
        static final AtomicInteger BUILT = new AtomicInteger();
        @PostConstruct public void init() { BUILT.incrementAndGet(); }
    }
    public static class PerCall {}
    public static class Proto {}
    public static class Base { @Inject Proto baseProto; }
    /**
     * Gathers every injection style the first test checks. Extending Base shows that inherited
     * fields are injected as well.
     */
    public static class Client extends Base {
        @Inject Service service;
        @Resource(name = "b") Service byResource;
        @Inject @Name("f") Service fromFactory;
        /**
         * Service2 has no binding; the test expects a concrete class to be built anyway.
         */
        @Inject Service2 unboundConcrete;
        @Inject Config config;
        @Inject Single single;
        @Inject PerCall perCall;
        @Inject Injector injector;
        PerCall perCallByMethod;
        Service fromFactoryByMethod;
        Proto proto;
        String initTrace;

        @Inject public void wire(PerCall perCall, @Name("f") Service fromFactory) {
            perCallByMethod = perCall;
            fromFactoryByMethod = fromFactory;
        }
        @Resource public void proto(Proto proto) { this.proto = proto; }
        @PostConstruct public void init() {
            // For the trace to read "a"+"b"+"true"+"true" = "abtruetrue", fields, method
            // parameters and superclass fields must all be filled before init runs.
            initTrace = service.name() + byResource.name() + (perCallByMethod != null) + (baseProto != null);
        }
    }
    public static class Service2 {}

    @Test
    public void buildsBeansFromBindingsWithScopesAndInjection() {
        Config config = new Config("c");
        Single.BUILT.set(0);
        Injector injector = injector(m -> {
            m.bind(Service.class).to(ServiceA.class).asSingleton();
            m.bind(Service.class).withName("b").to(ServiceB.class);
            // In injection scope the factory runs once per getInstance call. The field and wire()
            // then share one result, while the next Client gets a new number.
            m.bind(Service.class).withName("f").toFactory(ServiceFactory.class).in(Scope.INJECTION_SCOPE);
            m.bind(Config.class).toInstance(config);
            m.bind(Single.class).asSingleton();
            m.bind(PerCall.class).in(Scope.INJECTION_SCOPE);
        });
        // A count of one right after the build shows that singletons are created eagerly. The
        // later check that it is still one shows they are not rebuilt.
        assertEquals(1, Single.BUILT.get(), "singletons are built when the injector starts");

        Client first = injector.getInstance(Client.class);
        Client second = injector.getInstance(Client.class);
        assertNotSame(first, second);
        assertEquals("a", first.service.name());
        assertEquals("b", first.byResource.name());
        assertSame(config, first.config);
        assertSame(injector, first.injector);
        assertNotNull(first.unboundConcrete);
        assertSame(first.service, second.service);
        // ServiceA is bound to the Service singleton, so asking for ServiceA by its own key
        // returns that same instance.
        assertSame(first.service, injector.getInstance(ServiceA.class), "the implementation class is an alias");
        assertSame(first.single, second.single);
        assertEquals(1, Single.BUILT.get());
        assertSame(first.perCall, first.perCallByMethod, "one instance per getInstance call");
        assertNotSame(first.perCall, second.perCall);
        assertSame(first.fromFactory, first.fromFactoryByMethod);
        assertNotEquals(first.fromFactory.name(), second.fromFactory.name());
        assertNotNull(first.proto);
        assertNotSame(first.proto, first.baseProto);
        assertEquals("abtruetrue", first.initTrace, "@PostConstruct runs after field and method injection");
        assertEquals("b", injector.getInstance(Key.bean(Service.class, "b")).name());
    }

    public static class Retry {
        @Inject List<Class<? extends Exception>> retryOn;
        @Inject Map.Entry<String, Integer>[] entries;
    }
    public static class LaterModules extends InjectorConfiguration {
        @Override
        protected void configure() {
            // Both installed modules bind Service and the second one wins. The "who" property from
            // the first module survives because the second does not set it.
            install(module(m -> {
                m.bind(Service.class).to(ServiceA.class);
                m.setProperty(PropertyKey.stringKey("who"), "first");
            }));
            install(module(m -> m.bind(Service.class).to(ServiceB.class)));
        }
    }
    public static class Who { @Inject Service service; @Inject @Property("who") String who; }

    @Test
    public void matchesGenericKeysAndInstallsModulesInOrder() throws Exception {
        List<Class<? extends Exception>> retryOn = Arrays.asList(IllegalStateException.class);
        // A raw array is needed because Java cannot create a generic array directly; the binding
        // key carries the generic element type.
        Map.Entry<String, Integer>[] entries = new Map.Entry[0];
        Type listType = Types.generic(List.class, Types.generic(Class.class, Types.typeExtends(Exception.class)));
        Injector injector = injector(m -> {
            m.bind(listType).toInstance(retryOn);
            m.bind(Types.genericArray(Types.generic(Map.Entry.class, String.class, Integer.class))).toInstance(entries);
        });
        Retry retry = injector.getInstance(Retry.class);
        assertSame(retryOn, retry.retryOn);
        assertSame(entries, retry.entries);
        Type reflected = Retry.class.getDeclaredField("retryOn").getGenericType();
        // The reflected field type and the type built with Types must agree in hashCode and in
        // lookup, so keys compare by structure rather than by the Type implementation.
        assertEquals(reflected.hashCode(), listType.hashCode());
        assertSame(retryOn, injector.getInstance(Key.type(reflected)));

        Who who = new LaterModules().createInjector().getInstance(Who.class);
        assertEquals("b", who.service.name(), "a later module's binding replaces an earlier one");
        assertEquals("first", who.who);
    }

    @Test
    public void customScopesShareInstancesWhileTheCallerHoldsTheScope() {
        // The binding and each context hold their own Scope("REQUEST") objects. The test expects
        // them to match by name, with instances kept per context object.
        Injector injector = injector(m -> m.bind(PerCall.class).in(new Scope("REQUEST")));
        CustomInjectionContext request = new CustomInjectionContext();
        request.addCustomScope(new BindingScope(new Scope("REQUEST")));
        PerCall first = injector.getInstance(Key.bean(PerCall.class), request);
        assertSame(first, injector.getInstance(Key.bean(PerCall.class), request));
        CustomInjectionContext other = new CustomInjectionContext();
        other.addCustomScope(new BindingScope(new Scope("REQUEST")));
        assertNotSame(first, injector.getInstance(Key.bean(PerCall.class), other));
        // Without a context holding REQUEST, the binding keeps nothing, so every call builds a new
        // PerCall.
        assertNotSame(injector.getInstance(PerCall.class), injector.getInstance(PerCall.class), "no scope held: nothing is kept");
    }

    public static class Mapped { @Inject @MappedName("db") Service service; }
    public static class NoDefaultConstructor { public NoDefaultConstructor(String s) {} }
    public static class TwoPostConstructs extends Single { @PostConstruct public void again() {} }
    public static class PostConstructWithArgument { @PostConstruct public void init(String s) {} }
    public static class EmptyInjectMethod { @Inject public void nothing() {} }
    public static class FailingInit { @PostConstruct public void init() { throw new IllegalStateException("init"); } }
    public static class NeedsUnbound { @Inject Service service; }

    @Test
    public void resolvesMappedNamesAndRejectsWhatItCannotBuild() {
        Injector injector = injector(m -> {
            m.bind(Service.class).withName("b").to(ServiceB.class);
            // mapDependency sends Mapped's @MappedName("db") point to the binding named "b".
            m.bind(Mapped.class).mapDependency("db", "b");
        });
        assertEquals("b", injector.getInstance(Mapped.class).service.name());

        // Only a named "b" binding exists, so an unnamed Service has no source, and ServiceA under
        // the name "x" is not built automatically.
        assertThrows(UnsatisfiedDependencyException.class, () -> injector.getInstance(Service.class));
        assertThrows(UnsatisfiedDependencyException.class, () -> injector.getInstance(Key.bean(ServiceA.class, "x")));
        assertThrows(UnsatisfiedDependencyException.class, () -> injector.getInstance(NeedsUnbound.class));
        // NoDefaultConstructor's only constructor takes a String. The next three cases fail
        // because of two @PostConstruct methods (one inherited), a @PostConstruct that takes a
        // parameter, and an @Inject method with nothing to inject.
        assertThrows(InvalidDeclarationException.class, () -> injector.getInstance(NoDefaultConstructor.class));
        assertThrows(InvalidDeclarationException.class, () -> injector.getInstance(TwoPostConstructs.class));
        assertThrows(InvalidDeclarationException.class, () -> injector.getInstance(PostConstructWithArgument.class));
        assertThrows(InvalidDeclarationException.class, () -> injector.getInstance(EmptyInjectMethod.class));
        BeanInitializationException e = assertThrows(BeanInitializationException.class, () -> injector.getInstance(FailingInit.class));
        // Two getCause steps separate the exception from init's IllegalStateException, so one more
        // wrapper lies between them.
        assertEquals("init", e.getCause().getCause().getMessage());

        // Singletons are built eagerly, so a singleton with an unresolvable dependency already
        // fails at injector creation, not at the first getInstance.
        assertThrows(UnsatisfiedDependencyException.class,
                () -> injector(m -> m.bind(NeedsUnbound.class).asSingleton()), "bindings are resolved at start");
    }

    public static class Handlers {
        @Inject List<Service> list;
        @Inject @Name("byKey") Map<String, Service> map;
    }

    @Test
    public void bindsListsAndMaps() {
        Injector injector = injector(m -> {
            m.bind(Service.class).withName("b").to(ServiceB.class).asSingleton();
            // Items keep their order and may repeat: unscoped ServiceA, the singleton named "b",
            // then ServiceA again, which gives the names "a", "b", "a".
            m.bindList(Service.class).addItem(ServiceA.class).addItem(Key.bean(Service.class, "b")).addItem(ServiceA.class);
            // The key "a" is added twice and the later ServiceB replaces the earlier item, so the
            // map holds two entries with "a" naming "b". asSingleton shares the whole map.
            m.bindMap(String.class, Service.class).withName("byKey").addItem("a", ServiceA.class).addItem("b", ServiceB.class)
                    .addItem("a", ServiceB.class).asSingleton();
            m.bindList(Service.class).withName("empty");
        });
        Handlers first = injector.getInstance(Handlers.class);
        Handlers second = injector.getInstance(Handlers.class);
        List<String> names = new ArrayList<>();
        first.list.forEach(s -> names.add(s.name()));
        assertEquals(Arrays.asList("a", "b", "a"), names);
        assertNotSame(first.list.get(0), second.list.get(0), "items follow their own scope");
        assertSame(first.list.get(1), second.list.get(1));
        assertEquals(2, first.map.size());
        assertEquals("b", first.map.get("a").name(), "a repeated key replaces the earlier item");
        assertSame(first.map, second.map);
        assertEquals(first.map, injector.getInstance(Key.map(String.class, Service.class, "byKey")));
        assertTrue(injector.getInstance(Key.list(Service.class, "empty")).isEmpty());
        // The injected list is expected to be unmodifiable, so add throws even before its null
        // argument matters.
        assertThrows(UnsupportedOperationException.class, () -> injector.getInstance(Key.list(Service.class)).add(null));
    }

    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) public @interface Audited {}
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.METHOD) public @interface Shout {}
    public static class Recorder implements MethodInterceptor {
        static final List<String> CALLS = new ArrayList<>();
        @Inject Config config;
        public Object intercept(MethodInvocation invocation) throws Throwable {
            // The interceptor itself gets field injection. Its entry joins Config's value, the
            // method name and the arguments, for example "hello:greet[bob]".
            CALLS.add(config.value + ":" + invocation.getMethod().getName() + Arrays.toString(invocation.getArguments()));
            // Recorder is bound before Shouter, so it runs outermost: greet returns "hello bob",
            // Shouter appends "!", and Recorder brackets the result as "[hello bob!]".
            return "[" + invocation.proceed() + "]";
        }
    }
    public static class Shouter implements MethodInterceptor {
        public Object intercept(MethodInvocation invocation) throws Throwable { return invocation.proceed() + "!"; }
    }
    public static class Greeter {
        @Inject Config config;
        @Audited @Shout public String greet(String who) { return config.value + " " + who; }
        /**
         * Recorder logs before calling proceed, so "hello:fail[]" is recorded. The
         * IllegalArgumentException is then expected to reach the caller unwrapped.
         */
        @Audited public String fail() { throw new IllegalArgumentException("boom"); }
        public String plain() { return "plain"; }
    }
    /**
     * A private method carrying an intercept annotation is expected to be rejected when the bean
     * is requested.
     */
    public static class PrivateAudited { @Audited private void hidden() {} }

    @Test
    public void interceptsAnnotatedMethods() {
        Recorder.CALLS.clear();
        Injector injector = injector(m -> {
            m.bind(Config.class).toInstance(new Config("hello"));
            m.interceptMethods().annotatedWith(Audited.class).by(Recorder.class);
            m.interceptMethods().annotatedWith(Shout.class).by(Shouter.class);
        });
        Greeter greeter = injector.getInstance(Greeter.class);
        assertEquals("[hello bob!]", greeter.greet("bob"), "interceptors run in binding order around the target");
        assertEquals("plain", greeter.plain());
        assertEquals("boom", assertThrows(IllegalArgumentException.class, greeter::fail).getMessage());
        assertEquals(Arrays.asList("hello:greet[bob]", "hello:fail[]"), Recorder.CALLS);
        assertThrows(InvalidDeclarationException.class, () -> injector.getInstance(PrivateAudited.class));
    }

    public static class ChildOnly { @Inject Service service; @Inject @Name("child") Service named; }

    @Test
    public void childInjectorSeesParentBindingsAndPropertiesButNotTheReverse() {
        PropertyKey<String> shared = PropertyKey.stringKey("shared");
        PropertyKey<String> own = PropertyKey.stringKey("own");
        // Recorder is bound in the parent, and greet runs in the child at the end, so the shared
        // list is cleared first.
        Recorder.CALLS.clear();
        Injector parent = injector(m -> {
            m.bind(Service.class).to(ServiceA.class).asSingleton();
            m.bind(Config.class).toInstance(new Config("p"));
            m.setProperty(shared, "parent");
            m.setProperty(PropertyKey.stringKey("overridden"), "parent");
            m.interceptMethods().annotatedWith(Audited.class).by(Recorder.class);
        });
        Injector child = parent.createChildInjector(module(m -> {
            m.bind(Service.class).withName("child").to(ServiceB.class);
            m.setProperty(own, "child");
            m.setProperty(PropertyKey.stringKey("overridden"), "child");
            // Runs inside the child module's configure and shows that parent properties are
            // already visible while the child is being configured.
            assertEquals("parent", m.findProperty(shared));
        }));
        ChildOnly bean = child.getInstance(ChildOnly.class);
        assertSame(parent.getInstance(Service.class), bean.service);
        // The Injector key resolves to the injector doing the lookup, so the child hands out
        // itself rather than the parent.
        assertSame(child, child.getInstance(Injector.class));
        assertEquals("b", bean.named.name());
        assertEquals("parent", child.getProperty(shared));
        assertEquals("child", child.getProperty(own));
        assertEquals("child", child.getProperty(PropertyKey.stringKey("overridden")));
        assertEquals("parent", parent.getProperty(PropertyKey.stringKey("overridden")));
        assertNull(parent.getProperty(own));
        // The "child" named binding exists only in the child, so the parent cannot build
        // ChildOnly.
        assertThrows(UnsatisfiedDependencyException.class, () -> parent.getInstance(ChildOnly.class));
        Map<String, String> merged = new HashMap<>();
        // putAll overwrites earlier keys, so "overridden" ending as "child" shows that parent
        // contexts are visited before the child's.
        child.visitProperties(context -> merged.putAll(context.getTextValues()));
        assertEquals("child", merged.get("overridden"), "parent properties are visited first");
        assertEquals("parent", merged.get("shared"));
        // Config "p" and the Recorder interceptor both come from the parent. No Shouter is bound
        // here, so the result is "[p x]" without "!".
        assertEquals("[p x]", child.getInstance(Greeter.class).greet("x"), "parent interceptors apply in the child");
    }

    @CustomInjection @Retention(RetentionPolicy.RUNTIME) @Target({ElementType.FIELD, ElementType.PARAMETER})
    public @interface Env { String value(); }
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) public @interface NotCustom {}
    public static class EnvFactory implements CustomInjectionProviderFactory {
        /**
         * Returns a provider that yields "env:" plus the annotation value for each point; the
         * binding context is not consulted.
         */
        public Provider create(com.melsatro.bo.webconnect.core.inject.point.InjectionPoint point, InjectorBindingContext context) {
            String name = point.findAnnotation(Env.class).value();
            return c -> "env:" + name;
        }
    }
    public static class EnvUser {
        @Inject @Env("home") String home;
        @Inject @Env("named") @Name("ignored") String named;
        String user;
        @Inject public void user(@Env("user") String user) { this.user = user; }
    }

    @Test
    public void injectsThroughCustomAnnotations() {
        Injector injector = injector(m -> m.customBind().annotatedWith(Env.class).by(new EnvFactory()));
        EnvUser user = injector.getInstance(EnvUser.class);
        assertEquals("env:home", user.home);
        assertEquals("env:named", user.named);
        assertEquals("env:user", user.user);

        // Without a custom binding for Env, the String points have no source, and the test expects
        // a declaration error rather than an unsatisfied dependency.
        assertThrows(InvalidDeclarationException.class, () -> injector(m -> {}).getInstance(EnvUser.class));
        assertThrows(InvalidDeclarationException.class, () -> injector(m -> m.customBind().annotatedWith(NotCustom.class)));
        // Binding the same custom annotation twice in one module is rejected.
        assertThrows(InvalidDeclarationException.class, () -> injector(m -> {
            m.customBind().annotatedWith(Env.class).by(new EnvFactory());
            m.customBind().annotatedWith(Env.class).by(new EnvFactory());
        }));
        assertThrows(InvalidDeclarationException.class, () -> injector(m -> m.customBind().annotatedWith(Property.class).by(new EnvFactory())),
                "the builder registers @Property already");
    }
}

package com.melsatro.bo.webconnect.core.inject;

/**
 * The lifetime of a bound instance. Besides the predefined scopes, frameworks declare their own
 * (e.g. a request scope) and hold the instances in a {@link BindingScope}. Scopes are equal by
 * name.
 */
public final class Scope {

    /**
     * One instance per injector.
     */
    public static final Scope SINGLETON = new Scope("SINGLETON");

    /**
     * A new instance for every injection.
     */
    public static final Scope PROTOTYPE = new Scope("PROTOTYPE");

    /**
     * One instance per call to the injector, shared by all beans created in that call.
     */
    public static final Scope INJECTION_SCOPE = new Scope("INJECTION_SCOPE");

    private final String name;

    public Scope(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Scope && name.equals(((Scope) other).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}

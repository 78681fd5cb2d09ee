/*
 * Holds the component type of an array type such as List<String>[] built by hand. Equality and
 * hash depend on that component alone, and equals accepts any GenericArrayType, not only this
 * class, so it can stand in for the type reflection returns.
 */
package com.melsatro.bo.webconnect.core.inject.type;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Type;
import java.util.Objects;

/**
 * A {@link GenericArrayType} built in code, equal (JDK contract) to the one read from reflection.
 */
public final class GenericArrayTypeImpl implements GenericArrayType {

    private final Type genericComponentType;

    public GenericArrayTypeImpl(Type genericComponentType) {
        this.genericComponentType = genericComponentType;
    }

    @Override
    public Type getGenericComponentType() {
        return genericComponentType;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GenericArrayType
                && Objects.equals(genericComponentType, ((GenericArrayType) other).getGenericComponentType());
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a null component, in step with the null-tolerant
        // Objects.equals above.
        return Objects.hashCode(genericComponentType);
    }

    /**
     * e.g. <code>java.util.List&lt;java.lang.String&gt;[]</code>
     */
    @Override
    public String toString() {
        return genericComponentType.getTypeName() + "[]";
    }
}

/*
 * Describes a generic type such as List<String> from its raw class, its type arguments and its
 * owner type, which is null for a top-level class. The argument array is copied on construction
 * and on every read, so neither the caller's array nor a returned one can change the instance.
 * equals accepts any ParameterizedType and compares all three parts.
 */
package com.melsatro.bo.webconnect.core.inject.type;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Objects;

/**
 * A {@link ParameterizedType} built in code. equals and hashCode follow the JDK contract, so an
 * instance equals the type read from reflection for the same declaration.
 */
public final class ParameterizedTypeImpl implements ParameterizedType {

    private final Type[] actualTypeArguments;
    private final Type rawType;
    private final Type ownerType;

    public ParameterizedTypeImpl(Type[] actualTypeArguments, Type rawType, Type ownerType) {
        this.actualTypeArguments = actualTypeArguments.clone();
        this.rawType = rawType;
        this.ownerType = ownerType;
    }

    @Override
    public Type[] getActualTypeArguments() {
        return actualTypeArguments.clone();
    }

    @Override
    public Type getRawType() {
        return rawType;
    }

    @Override
    public Type getOwnerType() {
        return ownerType;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof ParameterizedType)) {
            return false;
        }
        ParameterizedType that = (ParameterizedType) other;
        return Objects.equals(ownerType, that.getOwnerType())
                && Objects.equals(rawType, that.getRawType())
                && Arrays.equals(actualTypeArguments, that.getActualTypeArguments());
    }

    @Override
    public int hashCode() {
        // Combines by XOR the same three parts that equals compares, with a null owner adding 0,
        // so equal instances give equal hashes.
        return Arrays.hashCode(actualTypeArguments) ^ Objects.hashCode(ownerType) ^ Objects.hashCode(rawType);
    }

    /**
     * e.g. <code>java.util.List&lt;java.lang.String&gt;</code>
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder(rawType.getTypeName());
        // A type without arguments prints as its plain name, with no empty brackets; Map with
        // String and Integer prints as java.util.Map<java.lang.String, java.lang.Integer>.
        if (actualTypeArguments.length > 0) {
            builder.append('<');
            for (int i = 0; i < actualTypeArguments.length; i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(actualTypeArguments[i].getTypeName());
            }
            builder.append('>');
        }
        return builder.toString();
    }
}

package com.melsatro.bo.webconnect.core.inject.type;

import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Arrays;

/**
 * A {@link WildcardType} built in code, equal (JDK contract) to the one read from reflection. As
 * with reflection, an unbounded or "? super" wildcard has the upper bound Object.
 */
public final class WildcardTypeImpl implements WildcardType {

    private final Type[] upperBounds;
    private final Type[] lowerBounds;

    public WildcardTypeImpl(Type[] upperBounds, Type[] lowerBounds) {
        this.upperBounds = upperBounds.clone();
        this.lowerBounds = lowerBounds.clone();
    }

    @Override
    public Type[] getUpperBounds() {
        return upperBounds.clone();
    }

    @Override
    public Type[] getLowerBounds() {
        return lowerBounds.clone();
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof WildcardType)) {
            return false;
        }
        WildcardType that = (WildcardType) other;
        return Arrays.equals(lowerBounds, that.getLowerBounds()) && Arrays.equals(upperBounds, that.getUpperBounds());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(lowerBounds) ^ Arrays.hashCode(upperBounds);
    }

    /**
     * e.g. <code>?</code>, <code>? extends java.lang.Exception</code>, <code>? super java.lang.Integer</code>
     */
    @Override
    public String toString() {
        if (lowerBounds.length > 0) {
            return "? super " + lowerBounds[0].getTypeName();
        }
        if (upperBounds.length == 0 || Object.class.equals(upperBounds[0])) {
            return "?";
        }
        return "? extends " + upperBounds[0].getTypeName();
    }
}

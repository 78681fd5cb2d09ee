/*
 * Parses a string into the exact boxed number class requested, trying eight supported types in
 * turn; any other class, including Number itself or other subclasses, raises IllegalStateException
 * naming the class and value.
 */
package com.melsatro.bo.webconnect.core.property;

import java.math.BigDecimal;
import java.math.BigInteger;

public class NumberConverter {


    public Number convertToNumber(final String value, final Class<? extends Number> targetClass){
        // Parsing errors surface as NumberFormatException from the wrapper's valueOf or the Big
        // constructors, e.g. "3.5" for Integer, or "300" for Byte, which is out of range.
        if (Integer.class.equals(targetClass)) {
            return Integer.valueOf(value);
        } else if (Double.class.equals(targetClass)) {
            return Double.valueOf(value);
        } else if (Long.class.equals(targetClass)) {
            return Long.valueOf(value);
        } else if (Float.class.equals(targetClass)) {
            return Float.valueOf(value);
        } else if (Short.class.equals(targetClass)) {
            return Short.valueOf(value);
        } else if (Byte.class.equals(targetClass)) {
            return Byte.valueOf(value);
        } else if (BigDecimal.class.equals(targetClass)) {
            return new BigDecimal(value);
        } else if (BigInteger.class.equals(targetClass)) {
            return new BigInteger(value);
        } else {
            throw new IllegalStateException("unsupported number type, targetClass=" + targetClass.getName() + ", value=" + value);
        }
    }
}

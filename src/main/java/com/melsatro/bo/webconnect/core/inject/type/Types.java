/*
 * Builds and normalizes reflection Type values for injection lookups. getFieldType and
 * getMethodParamType read a declared generic type and pass it through convert. convert rebuilds
 * the type tree with every type variable replaced by Object, so T in List<T> becomes List<Object>.
 * The factory methods build the same Impl classes directly, so hand-built keys and reflected keys
 * are of the same kinds. rawType and toString turn a type back into a class or a readable name.
 */
package com.melsatro.bo.webconnect.core.inject.type;

import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.List;
import java.util.Map;

public class Types {
    public static Type getFieldType(Field field) {
        return convert(field.getGenericType());
    }

    public static Type getMethodParamType(Method method, int paramIndex) {
        // The index is not checked, so a paramIndex outside the method's parameter list throws
        // ArrayIndexOutOfBoundsException.
        return convert(method.getGenericParameterTypes()[paramIndex]);
    }

    /**
     * change {@link TypeVariable} type to {@link Object} type, recursively through the given type
     */
    static Type convert(Type type) {
        // Null passes through so that the absent owner type of a top-level class, which
        // getOwnerType returns as null, can be converted like any other part.
        if (type == null) {
            return null;
        }
        if (type instanceof Class) {
            return type;
        }
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            // Arguments, raw type and owner are each converted, so Map<String, List<T>> becomes
            // Map<String, List<Object>>.
            return new ParameterizedTypeImpl(
                    convert(parameterizedType.getActualTypeArguments()),
                    convert(parameterizedType.getRawType()),
                    convert(parameterizedType.getOwnerType())
            );
        }
        // Every type variable becomes Object whatever its declared bounds; T extends Number also
        // gives Object.
        if (type instanceof TypeVariable) {
            return Object.class;
        }
        if (type instanceof GenericArrayType) {
            GenericArrayType genericArrayType = (GenericArrayType) type;
            return new GenericArrayTypeImpl(convert(genericArrayType.getGenericComponentType()));
        }
        // Both bound arrays are converted, so ? extends T becomes a wildcard with Object as its
        // upper bound.
        if (type instanceof WildcardType) {
            WildcardType wildcardType = (WildcardType) type;
            return new WildcardTypeImpl(
                    convert(wildcardType.getUpperBounds()),
                    convert(wildcardType.getLowerBounds())
            );
        }
        // Reached only by a Type implementation outside the five kinds handled above.
        throw new IllegalStateException("unrecognized kind of Type, type=" + type.getClass());
    }

    /**
     * Converts element by element into a new array of the same length; an empty array gives an
     * empty array.
     */
    static Type[] convert(Type[] types) {
        Type[] convertedTypes = new Type[types.length];
        for (int i = 0; i < types.length; i++) {
            convertedTypes[i] = convert(types[i]);
        }
        return convertedTypes;
    }

    /**
     * create generic class type of beanClass with the given type arguments,
     * owned by the enclosing class of beanClass
     */
    public static Type generic(Class beanClass, Type... arguments) {
        // The enclosing class becomes the owner type, which is null for a top-level class such as
        // Map. The arguments are used as given and are not converted, so a type variable passed
        // here is kept.
        return new ParameterizedTypeImpl(arguments, beanClass, beanClass.getEnclosingClass());
    }

    public static <K, V> Type map(Class<K> keyClass, Class<V> valueClass) {
        return generic(Map.class, keyClass, valueClass);
    }

    public static <V> Type list(Class<V> valueClass) {
        return generic(List.class, valueClass);
    }

    /**
     * create ? extends type
     */
    public static Type typeExtends(Type upperBound) {
        // The given type is the single upper bound and the lower bounds are empty, the way
        // reflection reports ? extends X.
        return new WildcardTypeImpl(new Type[]{upperBound}, new Type[0]);
    }

    /**
     * create ? super type
     */
    public static Type typeSuper(Type lowerBound) {
        // Object is the upper bound, the way reflection reports ? super X, and the given type is
        // the single lower bound.
        return new WildcardTypeImpl(new Type[]{Object.class}, new Type[]{lowerBound});
    }

    public static Type genericArray(Type componentType) {
        return new GenericArrayTypeImpl(componentType);
    }

    public static String toString(Type type) {
        // Classes use getName, so String[] prints as [Ljava.lang.String; while other kinds use
        // their own toString.
        if (type instanceof Class) {
            return ((Class) type).getName();
        }
        return type.toString();
    }

    /**
     * returns the class itself, the raw class of a parameterized type,
     * or {@code Object[].class} for a generic array type; other types are not supported
     */
    public static Class<?> rawType(Type type) {
        if (type instanceof Class) {
            return (Class) type;
        }
        if (type instanceof ParameterizedType) {
            // The cast assumes the raw type is a Class, which holds for the parameterized types
            // built by generic and convert here.
            return (Class) ((ParameterizedType) type).getRawType();
        }
        if (type instanceof GenericArrayType) {
            // Any generic array, such as T[] or List<String>[], is reported as Object[].class
            // whatever its component type.
            return Object[].class;
        }
        // Type variables and wildcards end up here.
        throw new IllegalStateException("do not support raw type, targetType=" + type);
    }
}

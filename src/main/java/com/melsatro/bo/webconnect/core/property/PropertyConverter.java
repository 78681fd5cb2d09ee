/*
 * Converts between text and typed values in both directions. fromProperty and toProperty first
 * handle built-in types (String, Boolean, numbers, Character, enums, Date). Only then do they look
 * up a converter keyed by the exact class, falling back to a fresh XMLConverter when none is
 * registered. Registrations are copied at construction, so converters registered afterwards are
 * not seen by this instance.
 */
package com.melsatro.bo.webconnect.core.property;

import com.melsatro.bo.webconnect.core.property.converter.Converter;
import com.melsatro.bo.webconnect.core.property.converter.DateConverter;
import com.melsatro.bo.webconnect.core.property.converter.XMLConverter;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PropertyConverter {

    static final String ERROR_MESSAGE_TARGET_CLASS_CANNOT_BE_PRIMITIVE = "targetClass cannot be primitive, use wrapper class instead, e.g. Integer.class for int.class";

    final DateConverter dateConverter;
    final NumberConverter numberConverter;

    final Map<Class, Converter> customConverters = new HashMap<Class, Converter>();
    //用于特定类型的convert
    public PropertyConverter(final Map<Class, Converter> customConverters) {
        dateConverter = new DateConverter();
        numberConverter = new NumberConverter();
        this.customConverters.putAll(customConverters);
    }

    /**
     * 将一个字符串反序列化为目标
     * @param propertyText the text which defines the property
     * @param targetClass expected object class，目标类型，也可能为自定义类型，需要指定converter
     * @param <T> class type
     * @return expected object
     */
    @SuppressWarnings("unchecked")
    public <T> T fromProperty(final String propertyText, final Class<T> targetClass) { //将一个字符串反序列化为对象
        if (targetClass.isPrimitive())
            throw new IllegalArgumentException(ERROR_MESSAGE_TARGET_CLASS_CANNOT_BE_PRIMITIVE);

        // String targets get the text back unchanged, even when it is blank or null, because this
        // check runs before the empty-text test.
        if (String.class.equals(targetClass)) {
            return (T)propertyText;
        }

        if (!StringUtils.hasText(propertyText)) {
            //consider the string with innumerable blanks as an empty string 整个字符串的格式检查
            return null;
        }

        // Boolean.valueOf gives true only for "true" in any case; "yes" or "1" become false.
        if (Boolean.class.equals(targetClass)) {
            return (T)Boolean.valueOf(propertyText);
        }

        if (Number.class.isAssignableFrom(targetClass)) {
            return (T)numberConverter.convertToNumber(propertyText, (Class<Number>)targetClass);
        }

        // Only the first character is kept: "abc" becomes 'a'.
        if (Character.class.equals(targetClass)) {
            return (T)Character.valueOf(propertyText.charAt(0));
        }

        if (Enum.class.isAssignableFrom(targetClass)) {
            // The text must equal a constant name exactly; otherwise Enum.valueOf throws
            // IllegalArgumentException.
            return (T)Enum.valueOf((Class<Enum>)targetClass, propertyText);
        }

        // Matches Date exactly, so a Date subclass as target falls through to the converter
        // lookup, while toProperty formats any Date instance with dateConverter.
        if (Date.class.equals(targetClass)) {
            return (T)dateConverter.fromProperty(propertyText);
        }

        // 最后都没有得到目标类型，就看看类型对应的转换器是否可以转化
        final Converter<T> converter = getConverter(targetClass);
        return converter.fromProperty(propertyText);
    }



    /**
     * 将一个对象序列化为string
     * @param value the object which may be a property
     * @return the text which defines the property
     */
    public String toProperty(final Object value) {//将对象序列化为文本
        if (value == null) {
            // Null becomes an empty string, which fromProperty maps back to null for every
            // non-String target.
            return "";
        }

        if (value instanceof String) {
            return (String)value;
        }

        if (value instanceof Boolean) {
            return String.valueOf(value);
        }

        if (value instanceof Number) {
            return String.valueOf(value);
        }

        if (value instanceof Enum) {
            return ((Enum)value).name();
        }

        if (value instanceof Character) {
            return String.valueOf(value);
        }

        if (value instanceof Date) {
            return dateConverter.toProperty((Date)value);
        }

        final Converter converter = getConverter(value.getClass());

        return converter.toProperty(value);
    }

    @SuppressWarnings("unchecked") //用于获取或创建指定类型的转化器
    private <T> Converter<T> getConverter(Class<T> targetClass) {
        // Lookup uses the exact class, so subclasses of a registered type get the XML fallback; a
        // fallback converter is created on each call and not cached.
        Converter<T> converter = (Converter<T>)customConverters.get(targetClass);
        if (converter == null) {
            converter = createDefaultConverter(targetClass);
        }
        return converter;
    }

    private <T> Converter<T> createDefaultConverter(Class<T> targetClass) {
        return new XMLConverter<T>(targetClass);
    }

}

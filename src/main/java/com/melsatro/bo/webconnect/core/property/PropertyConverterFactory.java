/*
 * Holds one static class-to-converter registry, filled in the static block with six common types,
 * and hands each new PropertyConverter a copy of it. registerConverter adds or replaces the entry
 * for a class. That change reaches only converters created afterwards, since each
 * PropertyConverter copies the map when it is constructed.
 */
package com.melsatro.bo.webconnect.core.property;

import com.melsatro.bo.webconnect.core.property.converter.ByteArrayConverter;
import com.melsatro.bo.webconnect.core.property.converter.ClassConverter;
import com.melsatro.bo.webconnect.core.property.converter.ClasspathResourceConverter;
import com.melsatro.bo.webconnect.core.property.converter.Converter;
import com.melsatro.bo.webconnect.core.property.converter.FileConverter;
import com.melsatro.bo.webconnect.core.property.converter.ResourceFolderConverter;
import com.melsatro.bo.webconnect.core.property.converter.TimeLengthConverter;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.ResourceFolder;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 生成一个可进行 特定对象 与 字符串之间互相转换的 PropertyConverter
 * @see PropertyConverter
 */
public final class PropertyConverterFactory {

    private static final Map<Class, Converter> CUSTOM_CONVERTERS = new HashMap<Class, Converter>();

    static {
        // only add some common type converter
        registerConverter(Class.class, new ClassConverter());
        registerConverter(ClasspathResource.class, new ClasspathResourceConverter());
        registerConverter(ResourceFolder.class, new ResourceFolderConverter());
        registerConverter(TimeLength.class, new TimeLengthConverter());
        registerConverter(File.class, new FileConverter());
        // Arrays are keyed by their array class, so only byte arrays use this converter.
        registerConverter(byte[].class, new ByteArrayConverter());
    }

    public static PropertyConverter createPropertyConverter(){
        return new PropertyConverter(CUSTOM_CONVERTERS);
    }

    /**
     * 注册特定 属性 转换器
     * @param targetClass 特定属性的Class名
     * @param converter 该Class名对应的属性转换器
     * @param <T> T
     */
    public static <T> void registerConverter(final Class<T> targetClass, final Converter<T> converter){
        // A second registration for the same class replaces the first, which also allows
        // overriding the built-in entries above.
        CUSTOM_CONVERTERS.put(targetClass, converter);
    }

    private PropertyConverterFactory(){
    }
}

/*
 * Values live in one HashMap keyed by name, either as typed objects through put or as raw strings
 * through putString, putAll and the two loadProperties methods. Reads go through the
 * package-private get, which does one of three things: it returns a matching object directly,
 * converts a string with the context's PropertyConverter, or rejects anything else. getString and
 * getTextValues run the reverse conversion to text. A later write for a name replaces the earlier
 * one, whichever method made it.
 */
package com.melsatro.bo.webconnect.core.property;

import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.IOUtils;
import com.melsatro.bo.webconnect.core.util.RuntimeIOException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * PropertyContext 保存一组属性值
 * 可以通过PropertyKey为PropertyContext赋值和取值，字符串形式的值在取值时按PropertyKey的目标类型转换
 */
public final class PropertyContext {

    final PropertyConverter propertyConverter;
    final Map<String, Object> context = new HashMap<String, Object>();

    public PropertyContext(){
        // Each context gets its own converter, built from the factory's registrations as they
        // stand at this moment.
        this.propertyConverter = PropertyConverterFactory.createPropertyConverter();
    }

    public <T> void put(final PropertyKey<T> key, final T value){
        context.put(key.name(), value);
    }

    public <T> T get(final PropertyKey<T> key){
        return get(key.name(), key.targetClass());
    }

    public <T> String getString(final PropertyKey<T> key){
        Object value = context.get(key.name());
        if (value == null) {
            // A missing or null value yields null here, whereas getTextValues turns a stored null
            // into an empty string.
            return null;
        }

        return propertyConverter.toProperty(value);
    }


    public void putString(final String key, final String value){
        context.put(key, value);
    }

    @SuppressWarnings("unchecked")
    <T> T get(final String key, final Class<T> expectedClass){
        Object value = context.get(key);

        if (value == null) {
            return null;
        }

        if (expectedClass.isAssignableFrom(value.getClass())) {
            // the value already has the expected type.
            // 上下文中的值已经是要得到的类型
            return (T)value;
        }

        if (!(value instanceof String)) {
            // the value is neither of the expected type nor a string, so it cannot be converted.
            // 上下文中的值既不是要得到的类型也不是字符串，无法转换
            throw new PropertyConvertException("class does not match, targetClass=" + value.getClass().getName()
                    + ", expectedClass=" + expectedClass.getName());
        }

        // Example: putString("timeout", "30") followed by get with an Integer key named timeout
        // returns Integer 30; text that fails to parse throws from the converter.
        return propertyConverter.fromProperty((String)value, expectedClass);
    }

    public Map<String, String> getTextValues(){
        Map<String, String> values = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : context.entrySet()) {
            values.put(entry.getKey(), this.propertyConverter.toProperty(entry.getValue()));
        }
        return values;
    }

    public void loadProperties(ClasspathResource propertyPath) {
        Properties properties = new Properties();
        InputStream stream = propertyPath.getInputStream();
        try {
            // If loading fails, nothing is copied into the context, because the copy loop only
            // runs after a successful load.
            properties.load(stream);
        } catch (IOException e) {
            throw new RuntimeIOException(e);
        } finally {
            IOUtils.close(stream);
        }

        for (String key : properties.stringPropertyNames()){
            this.putString(key, properties.getProperty(key));
        }
    }

    public void loadProperties(String filePath) {
        InputStream stream = null;
        Properties properties = new Properties();
        try {
            // Any failure here, including a missing file, is rethrown as RuntimeIOException,
            // unlike the classpath variant, which wraps only IOException.
            stream = new FileInputStream(new File(filePath));
            properties.load(stream);
        } catch (Exception e) {
            throw new RuntimeIOException(e);
        } finally {
            IOUtils.close(stream);
        }

        for (String key : properties.stringPropertyNames()) {
            this.putString(key, properties.getProperty(key));
        }
    }

    public void putAll(PropertyContext propertyContext){
        // Copies the other context's stored objects as they are, without converting them to text.
        this.context.putAll(propertyContext.context);
    }

    public void putAll(Map<String, String> properties){
        this.context.putAll(properties);
    }
}

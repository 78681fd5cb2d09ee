/*
 * Exposes any object to JMX as a dynamic MBean by reading annotations on its public methods once,
 * at construction. Methods marked MBeanAttribute become MBeanProperty entries keyed by attribute
 * name. Methods marked MBeanOperation become MBeanMethod entries keyed by operation name. Both
 * maps feed the MBeanInfo built next, and afterwards they route getAttribute, setAttribute and
 * invoke calls by name to the wrapped bean.
 */
package com.melsatro.bo.webconnect.core.jmx;

import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.ReflectionException;

/**
 * A DynamicMBean based on annotations for describing operations and properties.
 */
public class AnnotationMBean implements DynamicMBean {
    private static final Logger LOGGER = new LoggerImpl();

    private final Object bean;
    private MBeanInfo beanInfo;
    /**
     * Keys are attribute names, not method names, so getCount and setCount share the entry Count.
     */
    final Map<String, MBeanProperty> attributes = new HashMap<String, MBeanProperty>();
    /**
     * Keyed by operation name. A later method with the same name replaces an earlier one, so of
     * two overloads only one stays reachable.
     */
    final Map<String, MBeanMethod> operations = new HashMap<String, MBeanMethod>();

    public AnnotationMBean(Object bean) {
        this.bean = bean;
        // The maps must be filled before buildMBeanInfo, which turns their contents into the
        // attribute and operation info arrays.
        buildAttributesAndOperations(bean);
        try {
            buildMBeanInfo();
        } catch (IntrospectionException e) {
            // An IntrospectionException from an inconsistent getter and setter pair is rethrown
            // unchecked, so construction fails.
            throw new JMXException(e);
        }
    }

    private void buildAttributesAndOperations(Object bean) {
        // getMethods returns public methods, inherited ones included, so annotated public
        // superclass methods are found and non-public methods are never seen.
        Method[] methods = bean.getClass().getMethods();
        for (Method method : methods) {
            MBeanAttribute attribute = method.getAnnotation(MBeanAttribute.class);
            if (attribute != null) {
                String methodName = method.getName();
                // A method that carries MBeanAttribute but passes neither the getter check nor the
                // setter check is dropped without notice.
                if (isGetterMethod(method)) {
                    String attributeName = getAttributeName(methodName, attribute);
                    MBeanProperty property = getOrCreateProperty(attributeName);
                    // Only the first non-empty description is kept, so when getter and setter both
                    // have one, whichever method is scanned first wins.
                    property.setDescriptionIfNotHas(attribute.description());
                    property.setGetter(method);
                } else if (isSetterMethod(method)) {
                    String attributeName = getAttributeName(methodName, attribute);
                    MBeanProperty property = getOrCreateProperty(attributeName);
                    property.setDescriptionIfNotHas(attribute.description());
                    property.setSetter(method);
                }
            }

            // A method can carry both annotations and is then registered both as an attribute
            // accessor and as an operation.
            MBeanOperation operation = method.getAnnotation(MBeanOperation.class);
            if (operation != null) {
                String operationName = getMBeanOperationName(method, operation);
                MBeanMethod mbeanMethod = new MBeanMethod(operation.description(), method);
                operations.put(operationName, mbeanMethod);
            }
        }
    }

    private String getMBeanOperationName(Method method, MBeanOperation operation) {
        String operationName = operation.name();
        // When the annotation's name has no text according to StringUtils.hasText, the Java method
        // name is used.
        if (!StringUtils.hasText(operationName)) {
            operationName = method.getName();
        }
        return operationName;
    }

    /**
     * uses MBeanAttribute.name when set, otherwise the method name without its
     * "get", "is" or "set" prefix
     */
    private String getAttributeName(String methodName, MBeanAttribute attribute) {
        String attributeName = attribute.name();
        if (StringUtils.hasText(attributeName)) {
            return attributeName;
        }
        // For example, getCount gives Count and isActive gives Active; the first letter keeps its
        // case.
        if (methodName.startsWith("get")) {
            return methodName.substring(3);
        } else if (methodName.startsWith("is")) {
            return methodName.substring(2);
        }
        // Reached for setters: setCount gives Count, the same key as getCount, so both land in one
        // property.
        return methodName.substring(3);
    }

    private boolean isSetterMethod(Method method) {
        // setCount(int) returning void qualifies, but a setter that returns a value is not treated
        // as one.
        return method.getName().startsWith("set") && method.getParameterTypes().length == 1 && "void".equals(method.getReturnType().getName());
    }

    private boolean isGetterMethod(Method method) {
        String methodName = method.getName();
        // The return type is not checked, so any no-argument method starting with get or is counts
        // as a getter.
        return (methodName.startsWith("get") || methodName.startsWith("is")) && method.getParameterTypes().length == 0;
    }

    /**
     * getter and setter with the same attribute name share one property
     */
    private MBeanProperty getOrCreateProperty(String propertyName) {
        MBeanProperty property = attributes.get(propertyName);
        if (property == null) {
            property = new MBeanProperty(propertyName);
            attributes.put(propertyName, property);
        }
        return property;
    }

    private void buildMBeanInfo() throws IntrospectionException {
        // MBean is not marked Inherited, so only an annotation on the bean's own class counts.
        // Without one the description stays null.
        String description = null;
        MBean mbean = bean.getClass().getAnnotation(MBean.class);
        if (mbean != null) {
            description = mbean.value();
        }
        // The bean's class name is reported as the MBean class. Constructors and notifications are
        // passed as null, which MBeanInfo treats as empty.
        beanInfo = new MBeanInfo(bean.getClass().getName(), description, createAttributeInfo(), null, createOperationInfo(), null);
    }

    private MBeanOperationInfo[] createOperationInfo() {
        List<MBeanOperationInfo> operations = new ArrayList<MBeanOperationInfo>();
        for (Map.Entry<String, MBeanMethod> entry : this.operations.entrySet()) {
            // The map key, not the Java method name, becomes the operation name, so clients see
            // the name that invoke looks up.
            operations.add(entry.getValue().createMBeanOperationInfo(entry.getKey()));
        }
        return operations.toArray(new MBeanOperationInfo[operations.size()]);
    }

    private MBeanAttributeInfo[] createAttributeInfo() throws IntrospectionException {
        List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
        for (MBeanProperty property : this.attributes.values()) {
            attributes.add(property.createMBeanAttributeInfo());
        }
        return attributes.toArray(new MBeanAttributeInfo[attributes.size()]);
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException, ReflectionException {
        MBeanProperty property = attributes.get(attribute);
        if (property == null) {
            throw new AttributeNotFoundException("can not find attribute: " + attribute);
        }
        // A setter-only property is found here, but getProperty then throws
        // AttributeNotFoundException.
        return property.getProperty(bean);
    }

    @Override
    public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, ReflectionException {
        MBeanProperty property = attributes.get(attribute.getName());
        if (property == null) {
            throw new AttributeNotFoundException("can not find attribute: " + attribute);
        }
        // The value is handed to the setter as given, with no conversion.
        property.setProperty(bean, attribute.getValue());
    }

    @Override
    public AttributeList getAttributes(String[] attributes) {
        AttributeList list = new AttributeList();
        for (String attribute : attributes) {
            try {
                // Unknown or unreadable attributes are logged and left out, so the result can be
                // shorter than the request. A failing getter aborts the whole call.
                list.add(new Attribute(attribute, getAttribute(attribute)));
            } catch (AttributeNotFoundException e) {
                LOGGER.log(e.getMessage(), e);
            } catch (ReflectionException e) {
                throw new JMXException(e);
            }
        }
        return list;
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
        AttributeList list = new AttributeList();
        // Unknown or read-only attributes are logged and skipped. Any other failure aborts the
        // batch, and attributes set before it stay set.
        for (Object object : attributes) {
            Attribute attribute = (Attribute) object;
            try {
                setAttribute(attribute);
                list.add(attribute);
            } catch (AttributeNotFoundException e) {
                LOGGER.log(e.getMessage(), e);
            } catch (InvalidAttributeValueException e) {
                throw new JMXException(e);
            } catch (ReflectionException e) {
                throw new JMXException(e);
            }
        }
        return list;
    }

    @Override
    public Object invoke(String operation, Object[] params, String[] signature) throws MBeanException, ReflectionException {
        // Lookup is by name only. params and signature are not matched against the method, and
        // signature is unused.
        MBeanMethod method = operations.get(operation);
        if (method == null) {
            throw new MBeanException(null, "can not find operation: " + operation);
        }
        try {
            // An exception thrown by the bean's own method arrives as InvocationTargetException
            // and is reported as ReflectionException.
            return method.invoke(bean, params);
        } catch (IllegalAccessException e) {
            throw new ReflectionException(e);
        } catch (InvocationTargetException e) {
            throw new ReflectionException(e);
        }
    }

    @Override
    public MBeanInfo getMBeanInfo() {
        return beanInfo;
    }
}

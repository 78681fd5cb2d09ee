package com.melsatro.bo.webconnect.core.xml;

import java.beans.Introspector;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.namespace.QName;
import javax.xml.transform.stream.StreamSource;

/**
 * Binds a class to XML text and back over JAXB.
 * 
 * A class without @XmlRootElement is written under an element named after the class (e.g.
 * userId for UserId), so any JAXB-compatible bean can be turned into text.
 */
public final class XMLBinder<T> {

    /**
     * A JAXBContext is thread-safe and costly to build, so one is kept per class.
     */
    private static final Map<Class<?>, JAXBContext> CONTEXTS = new ConcurrentHashMap<Class<?>, JAXBContext>();

    private final Class<T> beanClass;

    public static <T> XMLBinder<T> binder(Class<T> beanClass) {
        return new XMLBinder<T>(beanClass);
    }

    private XMLBinder(Class<T> beanClass) {
        this.beanClass = beanClass;
    }

    public T fromXML(String xml) {
        try {
            return context().createUnmarshaller().unmarshal(new StreamSource(new StringReader(xml)), beanClass).getValue();
        } catch (JAXBException e) {
            throw new XMLException(e);
        }
    }

    /**
     * Written without an XML declaration.
     */
    public String toXML(T object) {
        try {
            Marshaller marshaller = context().createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
            StringWriter writer = new StringWriter();
            if (beanClass.isAnnotationPresent(XmlRootElement.class)) {
                marshaller.marshal(object, writer);
            } else {
                QName name = new QName(Introspector.decapitalize(beanClass.getSimpleName()));
                marshaller.marshal(new JAXBElement<T>(name, beanClass, object), writer);
            }
            return writer.toString();
        } catch (JAXBException e) {
            throw new XMLException(e);
        }
    }

    private JAXBContext context() throws JAXBException {
        JAXBContext context = CONTEXTS.get(beanClass);
        if (context == null) {
            context = JAXBContext.newInstance(beanClass);
            CONTEXTS.put(beanClass, context);
        }
        return context;
    }
}

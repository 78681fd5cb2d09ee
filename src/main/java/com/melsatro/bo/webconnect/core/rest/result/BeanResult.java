/*
 * Serializes a bean to JSON or XML once, at construction, choosing by the Accept value, and later
 * writes that text with the matching content type. A null bean leaves both content and content
 * type null, so execute writes nothing.
 */
package com.melsatro.bo.webconnect.core.rest.result;

import com.melsatro.bo.webconnect.core.rest.JSONBinder;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.xml.XMLBinder;

import javax.servlet.http.HttpServletResponse;

/**
 * Result represents JAXB bean
 */
public class BeanResult<T> implements Result {

    private final T bean;
    private String contentType;
    private String content;

    public BeanResult(T bean, String accept) {
        this.bean = bean;
        // Skipping serialization on null keeps content empty, which execute treats as nothing to
        // write.
        if(bean == null) return;
        buildContent(bean, accept);
    }

    @SuppressWarnings("unchecked")
    private void buildContent(T bean, String accept) {
        final Class<T> beanClass = (Class<T>) bean.getClass();
        // Any Accept value without application/json, including null or blank, falls back to XML.
        if( acceptJSON(accept) ){
            final JSONBinder<T> binder = JSONBinder.binder(beanClass);
            content = binder.toJSON(bean);
            contentType = "application/json";
        } else{
            final XMLBinder<T> binder = XMLBinder.binder(beanClass);
            content = binder.toXML(bean);
            contentType = "text/xml";
        }
    }

    @Override
    public void execute(HttpServletResponse response) throws Exception {
        // With empty or missing content the response is left untouched, and no content type is
        // set.
        if(StringUtils.hasText(content)){
            response.setContentType(contentType);
            response.getWriter().print(content);
        }
    }

    final boolean acceptJSON(String accept) {
        // This is a substring check, so an Accept of text/html, application/json also selects
        // JSON.
        return StringUtils.hasText(accept) && accept.contains("application/json");
    }

    @Override
    public String toString() {
        return String.format("BeanResult{contentType=%s, content=%s}", contentType, content);
    }

    public T getBean() {
        return bean;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }
}

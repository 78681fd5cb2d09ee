package com.melsatro.bo.webconnect.core.rest.result;

import javax.servlet.http.HttpServletResponse;

/**
 * Result builder
 */
public final class Results {

    /**
     * @return html result
     */
    public static Result html(String html) {
        return new ContentResult(html, "text/html", HttpServletResponse.SC_OK);
    }

    /**
     * @return xml result
     */
    public static Result xml(String xml) {
        return new ContentResult(xml, "text/xml", HttpServletResponse.SC_OK);
    }

    /* @return XML or JSON for the JAXB bean */
    public static <T> Result bean(T bean, String accept) {
        return new BeanResult<T>(bean, accept);
    }

    /**
     * @return none as a result
     */
    public static Result none(){
        return new NoneResult();
    }

    /**
     * @return not authorized access
     */
    public static Result notAuthorized() {
        return new ContentResult("Not authorized", "text/plain", HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * @return redirect
     */
    public static Result redirect(final String location){
        return new RedirectResult(location, HttpServletResponse.SC_FOUND);
    }

    /**
     * @return created
     */
    public static Result created(final String location){
        return new RedirectResult(location, HttpServletResponse.SC_CREATED);
    }
}

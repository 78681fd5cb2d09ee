package com.melsatro.bo.webconnect.core.rest.path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * URI mappings, can hold both static and dynamic URI mappings
 */
public class URIMappings<T> {

    final Map<String, URIMatchResult<T>> staticURLMappings = new HashMap<String, URIMatchResult<T>>();
    final List<URIMatcher<T>> dynamicURIMappings = new ArrayList<URIMatcher<T>>();

    /**
     * Can be dynamic URI: /orders/{id}/recalculate
     * Can be static URI: /employee/list
     */
    public void bindURI(final String uriPattern, final T handler) {
        String normalizedURIPattern = normalizeURL(uriPattern);
        if(isDynamicURIPattern(normalizedURIPattern)){
            //need expensive match
            bindDynamicURI(new URIPattern(normalizedURIPattern), handler);
        }else{
            //can be done by map look-up
            bindStaticURI(new URIPattern(normalizedURIPattern), handler);
        }
    }

    /** contains dynamic path, such as {id} */
    private boolean isDynamicURIPattern(String url) {
        return url.contains("{");
    }


    /**
     * @return uri match result with handler
     */
    public URIMatchResult<T> match(String servletPath) {
        String url = normalizeURL(servletPath);
        URIMatchResult<T> result = staticURLMappings.get(url);
        if(result != null){
            return result;
        }
        final String[] paths = URIMatcher.splitURL(servletPath);
        for (URIMatcher<T> matcher : dynamicURIMappings) {
            result = matcher.match(paths);
            if( result != null ){
                return result;
            }
        }
        return null;
    }

    private void bindStaticURI(final URIPattern uri, final T handler) {
        final URIMatchResult previousResult = staticURLMappings.put(uri.pattern, new URIMatchResult<T>(uri, handler, Collections.<String, String>emptyMap()));
        if(previousResult != null){
            throw new IllegalArgumentException("uri has been bound by other handler, uri=" + uri);
        }
    }

    private void bindDynamicURI(final URIPattern uri, final T handler) {
        dynamicURIMappings.add(new URIMatcher<T>(uri, handler));
    }

    /**
     * Trim last '/' if any, /orders/ -> /orders, /employee -> /employee
     */
    String normalizeURL(final String url) {
        //trim trailing '/'
        if(url.length() > 1 && url.endsWith("/")){
            return url.substring(0, url.length()- 1);
        }else{
            return url;
        }
    }
}

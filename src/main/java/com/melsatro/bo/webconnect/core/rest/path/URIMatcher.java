/*
 * Matches a split request path against one dynamic URI pattern. The constructor splits the pattern
 * into segments, turning each {name} segment into a parameter segment and every other segment into
 * a literal one. Match then compares the segments in order and, on success, returns the handler
 * with the captured parameters.
 */
package com.melsatro.bo.webconnect.core.rest.path;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dynamic URI
 */
public class URIMatcher<T> {

    private final T handler;
    private final URIPattern uriPattern;
    final List<Path> uriPatterns;


    public URIMatcher(final URIPattern uriPattern, final T handler) {
        this.uriPattern = uriPattern;
        this.handler = handler;
        String[] paths = splitURL(uriPattern.pattern);
        uriPatterns = new ArrayList<Path>(paths.length);
        for (String path : paths) {
            if(path.startsWith("{") && path.endsWith("}")){
                // For {id} the stored parameter name is id.
                uriPatterns.add(new ParameterizedPath(path.substring(1,path.length()-1)));
            }else{
                uriPatterns.add(new StaticPath(path));
            }
        }
    }

    /**
     * @return null if not match
     */
    public URIMatchResult<T> match(String[] paths) {
        // The segment counts must be equal, so /orders/{id} never matches /orders/5/edit.
        if( uriPatterns.size() != paths.length) return null;
        final Map<String, String> params = new HashMap<String, String>();
        for (int i=0; i<paths.length; i++) {
            Path path = uriPatterns.get(i);
            if(!path.match(paths[i], params)){
                return null;
            }
        }
        return new URIMatchResult<T>(uriPattern, handler, params);
    }

    /** splits URL /orders/edit into orders, edit */
    static String[] splitURL(final String urlPattern) {
        if(!urlPattern.startsWith("/")) throw new IllegalArgumentException("url must start with '/'");
        // Drops the leading slash before splitting, so /orders/edit gives orders and edit, while a
        // bare / gives one empty segment.
        return urlPattern.substring(1).split("/");
    }
}

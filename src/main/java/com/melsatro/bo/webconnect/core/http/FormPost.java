/*
 * Builds an HTTP POST whose body is the collected name-value pairs, form-encoded as UTF-8.
 * Parameters keep the order in which they were added. createRequest encodes the list as it stands
 * at that moment, so parameters added afterwards do not reach a request that was already built.
 */
package com.melsatro.bo.webconnect.core.http;

import com.melsatro.bo.webconnect.core.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;

/**
 * POST with a UTF-8 application/x-www-form-urlencoded body.
 */
public class FormPost extends HTTPRequest implements FormHTTPRequest {

    private final List<NameValuePair> parameters = new ArrayList<>();

    /**
     * Appends, so a name may be sent more than once.
     */
    @Override
    public void addParameter(String name, String value) {
        parameters.add(new BasicNameValuePair(name, value));
    }

    /**
     * Replaces every parameter of that name with this one.
     */
    public void setParameter(String name, String value) {
        // Example: with a=1, b=2, a=3, setParameter("a", "4") leaves b=2, a=4, so the replaced
        // name moves to the end.
        parameters.removeIf(parameter -> parameter.getName().equals(name));
        addParameter(name, value);
    }

    @Override
    HttpRequestBase createRequest(String url) {
        HttpPost post = new HttpPost(url);
        // UrlEncodedFormEntity escapes names and values, so callers pass raw text.
        post.setEntity(new UrlEncodedFormEntity(parameters, Consts.UTF_8));
        return post;
    }

    @Override
    protected void logRequestParams(Logger logger) {
        for (NameValuePair parameter : parameters) {
            // Values are logged raw, before encoding, one line per parameter, repeats included.
            logger.log(FormPost.class, "[param] " + parameter.getName() + "=" + parameter.getValue());
        }
    }

}

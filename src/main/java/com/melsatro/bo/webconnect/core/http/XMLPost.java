/*
 * Sends a POST whose body is the text given to setXMLContent, labelled text/xml with UTF-8, and
 * logs that same text as the request parameters. setXMLContent has to be called before
 * createRequest, which builds the request for the given URL.
 */
package com.melsatro.bo.webconnect.core.http;

import com.melsatro.bo.webconnect.core.log.Logger;

import org.apache.http.Consts;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * POST with an XML body sent as text/xml; charset=UTF-8.
 */
public class XMLPost extends HTTPRequest {

    private static final ContentType TEXT_XML = ContentType.create("text/xml", Consts.UTF_8);

    private String xmlContent;

    public void setXMLContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }

    @Override
    HttpRequestBase createRequest(String url) {
        HttpPost post = new HttpPost(url);
        // The content type carries the charset, so the string is encoded as UTF-8 bytes.
        post.setEntity(new StringEntity(xmlContent, TEXT_XML));
        return post;
    }

    @Override
    protected void logRequestParams(Logger logger) {
        logger.log(XMLPost.class, "[xml] " + xmlContent);
    }

}

/*
 * Writes fixed text to the response with a given content type and status code.
 */
package com.melsatro.bo.webconnect.core.rest.result;

import javax.servlet.http.HttpServletResponse;

/**
 * Result with content
 */
public class ContentResult implements Result {


    private final String contentType;
    private final String content;
    private final int statusCode;

    public ContentResult(String content, String contentType, int statusCode) {
        this.content = content;
        this.contentType = contentType;
        this.statusCode = statusCode;
    }

    @Override
    public void execute(HttpServletResponse response) throws Exception {
        // Status and content type are set before the writer is obtained, because the servlet API
        // ignores a charset given in the content type once the writer has been taken.
        response.setStatus(statusCode);
        response.setContentType(contentType);
        response.getWriter().print(content);
    }

    @Override
    public String toString() {
        return String.format("ContentResult{statusCode=%d, contentType=%s, content=%s}", statusCode, contentType, content);
    }

    public String getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public int getStatusCode() {
        return statusCode;
    }
}

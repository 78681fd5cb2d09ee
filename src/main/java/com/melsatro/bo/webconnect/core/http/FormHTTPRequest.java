/*
 * Lets a caller set the target URL and add named form parameters.
 */
package com.melsatro.bo.webconnect.core.http;

public interface FormHTTPRequest {

	void addParameter(String name, String value);

	void setURL(String url);

}

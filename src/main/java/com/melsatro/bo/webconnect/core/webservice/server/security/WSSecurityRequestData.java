/*
 * Extends WSS4J request data so the security engine checks username tokens and signatures with
 * validators from the request's injector context, while every other token type keeps WSS4J's
 * default validator.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security;

import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;
import com.melsatro.bo.webconnect.core.webservice.server.security.signature.ClientSignatureValidator;
import com.melsatro.bo.webconnect.core.webservice.server.security.username.UserNameTokenValidator;

import javax.xml.namespace.QName;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSSecurityEngine;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.validate.Validator;

public class WSSecurityRequestData extends RequestData {
	private final InjectorContext injectorContext;

	public WSSecurityRequestData(InjectorContext injectorContext) {
		this.injectorContext = injectorContext;
	}

	@Override
	public Validator getValidator(QName qName) throws WSSecurityException {
		if (WSSecurityEngine.USERNAME_TOKEN.equals(qName)) {
			return injectorContext.getInstance(UserNameTokenValidator.class);
		} else if (WSSecurityEngine.SIGNATURE.equals(qName)) {
			return injectorContext.getInstance(ClientSignatureValidator.class);
		}
		return super.getValidator(qName);
	}
}

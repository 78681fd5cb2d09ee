/*
 * Authenticates a REST call by client key before letting it continue. It reads the token from the
 * _auth parameter or from an Authorization header with the EHI prefix, then looks up the client
 * key by its id. It verifies the signature over the configured base URL plus the servlet path and
 * records the client as the current authentication. Any failure throws UserAuthorizationException,
 * so the invocation does not proceed. Every collaborator arrives through an @Inject setter and
 * must be set before intercept runs.
 */
package com.melsatro.bo.webconnect.core.rest.security;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.platform.security.AuthenticationType;
import com.melsatro.bo.webconnect.core.rest.intercept.Interceptor;
import com.melsatro.bo.webconnect.core.rest.intercept.Invocation;
import com.melsatro.bo.webconnect.core.rest.result.Result;
import com.melsatro.bo.webconnect.core.util.StringUtils;

import javax.servlet.http.HttpServletRequest;

/**
 * Web-service client authentication
 * Client must-be authorized in the access header or the '_auth' parameter,
 * client signature is the HMAC-SHA1 signature of the full requestURI,
 *  where full requestURI is a static property plus servlet path.
 *
 * Example of the client authorization header:
 * 'Authorization: EHI <client-key-id>:<signature>'
 */
public class ClientAuthorizationInterceptor implements Interceptor {

    private ClientKeyRepository clientKeyRepository;
    private Logger logger;
    private HttpServletRequest httpRequest;
    private Authentication authentication;
    /**
     * Base URL prefixed to the servlet path to rebuild the URI the client signed.
     */
    private String webconnectRestUrl;


    @Override
    public Result intercept(Invocation invocation) throws Exception {
        final String authorizationToken = getAuthorizationToken();
        final AuthorizationToken token = new AuthorizationToken(authorizationToken);
        logger.log(ClientAuthorizationInterceptor.class, "client-key-id="+token.getClientKeyId());
        final ClientKey clientKey = clientKeyRepository.findClientKey(token.getClientKeyId());
        // An unknown key id is rejected before any signature check.
        if( clientKey == null ) throw new UserAuthorizationException("client key not found, clientKeyId="+token.getClientKeyId());
        final String requestURI = getOriginalRequestURI();
        logger.log(ClientAuthorizationInterceptor.class, "validate client authorization header, requestURI="+requestURI);
        // Validation throws on a mismatch, so authentication is filled in only for a verified
        // client.
        token.validate(requestURI, clientKey.getSecretAccessKey());
        putAuthenticationInfo(token, clientKey);
        // Authentication is set before proceeding, so the invoked handler sees the client's user
        // id.
        return invocation.proceed();
    }

    private String getOriginalRequestURI() {
        // This is plain concatenation: a base value B and servlet path /orders/5 give B/orders/5.
        // A trailing slash on the property would therefore appear doubled in the string being
        // verified.
        return webconnectRestUrl+httpRequest.getServletPath();
    }

    private void putAuthenticationInfo(AuthorizationToken token, ClientKey clientKey) {
        authentication.setPrincipleName(token.getClientKeyId());
        authentication.setType(AuthenticationType.CLIENT_KEY);
        authentication.setUserId(clientKey.getUserId());
    }

    /**
     * @return client authorization token from the HTTP request
     */
    private String getAuthorizationToken() {
        // When both are present, the _auth parameter takes precedence over the header, and its
        // value is used as given, with no prefix.
        final String authorizationParameter = httpRequest.getParameter("_auth");
        if(StringUtils.hasText(authorizationParameter)){
            return authorizationParameter;
        }
        final String authorizationHeader = httpRequest.getHeader("Authorization");
        // The prefix check is case-sensitive and needs exactly one space after EHI; the rest of
        // the header becomes the token.
        if(StringUtils.hasText(authorizationHeader) && authorizationHeader.startsWith("EHI ")){
            return authorizationHeader.substring("EHI ".length());
        }
        throw new UserAuthorizationException("EHI Authorization header is required");
    }

    @Inject
    public void setHTTPRequest(HttpServletRequest httpRequest) {
        this.httpRequest = httpRequest;
    }

    @Inject
    public void setClientKeyRepository(ClientKeyRepository clientKeyRepository) {
        this.clientKeyRepository = clientKeyRepository;
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    @Inject
    public void setWebconnectRestUrl(@Property("webconnect.rest.url") String webconnectRestUrl) {
        this.webconnectRestUrl = webconnectRestUrl;
    }
}

/*
 * Parses a client token of the form keyId:signature and checks the signature against an HMAC-SHA1
 * of the request URI. The HMAC uses the client's Base64-decoded secret, and the two signatures are
 * compared as Base64 text. A failure in either step throws UserAuthorizationException.
 */
package com.melsatro.bo.webconnect.core.rest.security;

import com.melsatro.bo.webconnect.core.crypto.HMAC;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.util.DigestUtils;
import com.melsatro.bo.webconnect.core.util.StringUtils;

/**
 * Client authorization token
 */
public class AuthorizationToken {

    final String clientKeyId;
    final String clientSignature;

    /** Extract client-key-id and client signature from the authorization token */
    public AuthorizationToken(String token) {
        if(!StringUtils.hasText(token)){
            throw new UserAuthorizationException("client authorization token value is empty");
        }
        // Splits at the first colon, so for k1:s:x the key id is k1 and the signature is s:x. A
        // colon at the start or end is rejected, so both parts are non-empty.
        final int index = token.indexOf(':');
        if( index <= 0 || index == token.length()-1 ){
            throw new UserAuthorizationException("client authorization token is not in valid format");
        }
        clientKeyId = token.substring(0, index);
        clientSignature = token.substring(index+1);
    }

    public String getClientKeyId() {
        return clientKeyId;
    }


    /**
     * Validate client signature, should be a valid HMAC-SHA1 hash of the secretAccessKey and requestURI
     */
    public void validate(String requestURI, String secretAccessKey) {
        final HMAC hmac = new HMAC();
        hmac.setHash(HMAC.Hash.SHA1);
        hmac.setSecretKey(DigestUtils.decodeBase64(secretAccessKey));
        // The expected signature is computed from exactly the URI string the caller passes in, so
        // it must match what the client signed character for character.
        final String expectedSign = DigestUtils.base64(hmac.digest(requestURI));
        if( !StringUtils.equals(expectedSign, clientSignature) ){
            throw new UserAuthorizationException("client signature is invalid, requestURI="+requestURI);
        }
    }
}

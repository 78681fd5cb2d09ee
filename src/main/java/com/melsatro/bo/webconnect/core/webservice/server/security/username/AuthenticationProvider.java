/*
 * Checks a user name and password and returns the matching user id, signalling rejection with
 * UserAuthorizationException.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.username;

import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.security.UserId;

public interface AuthenticationProvider {

    UserId authenticate(String userName, String password) throws UserAuthorizationException;

}

/*
 * Single-method contract for authorization checks: the method returns nothing, so implementations
 * can signal denial only through the thrown exception.
 */
package com.melsatro.bo.webconnect.core.platform.security.access;

import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;

public interface AuthorizationProvider { // 判别一个用户是否有访问某个资源的权限
	void checkPermission(Authentication userAuthentication, Permission permission) throws UserAuthorizationException;//无权限时抛出UserAuthorizationException
}

package com.melsatro.bo.webconnect.core.ldap;

import com.melsatro.bo.webconnect.core.util.StringUtils;

/**
 * Contains common logics of dealing with error.
 *
 */
class LDAPErrorUtils {
	static String cleanErrorMessage(String errorMessage) {
		if (StringUtils.hasText(errorMessage))
			return errorMessage.replaceAll("\0", " ");
		return errorMessage;	
	}
}

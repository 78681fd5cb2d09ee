/*
 * Plain enum with three constants and no fields or behaviour.
 */
package com.melsatro.bo.webconnect.core.platform.security;

public enum AuthenticationType { //认证类型，基于用户名、签名、客户端密钥
    USER_NAME,
    SIGNATURE,
    CLIENT_KEY;
}

package com.melsatro.bo.webconnect.core.platform.security;

/**
 * Who the current request was authenticated as. Bound per request and filled by the validator
 * that accepted the caller.
 */
public class Authentication {
    private String principleName;
    private AuthenticationType type;
    private UserId userId;

    public String getPrincipleName() {
        return principleName;
    }

    public void setPrincipleName(String principleName) {
        this.principleName = principleName;
    }

    public AuthenticationType getType() {
        return type;
    }

    public void setType(AuthenticationType type) {
        this.type = type;
    }

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }
}

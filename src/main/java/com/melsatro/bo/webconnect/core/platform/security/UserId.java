/*
 * Immutable, serializable pair of an identifier and a user name, both fixed at construction;
 * toString renders, for example, UserId{identifier=7, userName=admin}, and a null field prints as
 * null.
 */
package com.melsatro.bo.webconnect.core.platform.security;

import java.io.Serializable;

public class UserId implements Serializable { //用户标识

	private static final long serialVersionUID = 6095435838374261169L;
	
	private final String identifier;
	private final String userName;
	
	public UserId(String identifier, String userName) {
		this.identifier = identifier;
		this.userName = userName;
	}
	public String getIdentifier() {
		return identifier;
	}
	public String getUserName() {
		return userName;
	}
	
    @Override
    public String toString() {
    	return String.format("UserId{identifier=%s, userName=%s}", identifier, userName);
    }

}

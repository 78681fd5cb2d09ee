package com.melsatro.bo.webconnect.core.ldap;

/**
 * An LDAP attribute with its values; with none, a remove or update takes the whole attribute.
 */
public class Attribute {
	public final String name;
	public final Object[] values;

	public Attribute(String name, Object... values) {
		this.name = name;
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public Object[] getValues() {
		return values;
	}
}

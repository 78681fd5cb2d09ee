package com.melsatro.bo.webconnect.core.ldap;

import java.util.List;

/**
 * One search result: the attributes the server returned for an entry.
 */
public class Entry {
	private final List<Attribute> attributes;

	public Entry(List<Attribute> attributes) {
		this.attributes = attributes;
	}

	public List<Attribute> getAttributes() {
		return attributes;
	}

	/**
	 * LDAP attribute names ignore case, so the lookup does too. Null when the entry has none.
	 */
	public Attribute getAttribute(String name) {
		for (Attribute attribute : attributes) {
			if (attribute.name.equalsIgnoreCase(name))
				return attribute;
		}
		return null;
	}
}

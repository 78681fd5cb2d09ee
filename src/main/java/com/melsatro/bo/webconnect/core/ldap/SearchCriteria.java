/*
 * Collects the base DN, the filter with its arguments and the attributes to return.
 * LDAPClient.search reads these package-private fields and calls createSearchControls. Searches
 * always cover the whole subtree below the base, and a null returningAttributes asks for all
 * attributes.
 */
package com.melsatro.bo.webconnect.core.ldap;

import javax.naming.directory.SearchControls;

public class SearchCriteria {
	String searchBaseDN;
	String filter;
	Object[] filterArguments;
	String[] returningAttributes;
	
	/**
	 * The arguments replace {0}, {1} and so on in the filter, in order.
	 */
	public void setFilter(String filter, Object... arguments) {
		this.filter = filter;
		this.filterArguments = arguments;
	}
	
	public void setSearchBaseDN(String searchBaseDN) {
		this.searchBaseDN = searchBaseDN;
	}

	public void setReturningAttributes(String... returningAttributes) {
		this.returningAttributes = returningAttributes;
	}

	SearchControls createSearchControls() {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		if (returningAttributes != null)
			controls.setReturningAttributes(returningAttributes);
		return controls;
	}
}

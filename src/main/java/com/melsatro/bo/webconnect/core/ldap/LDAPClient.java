/*
 * Runs LDAP operations through JNDI, opening a new bound context for every call and closing it in
 * a finally block. authenticate binds as the given user and turns the password policy response
 * control into AuthenticationWarnings. The other operations bind as the service account set
 * through setUser and setPassword. createLDAPContext builds every context: it attaches the
 * password policy request control and registers CustomControlFactory so response controls can be
 * decoded. Bind rejections become LDAPUserAuthenticationException carrying the policy error, and
 * other NamingExceptions become LDAPException carrying any response controls.
 */
package com.melsatro.bo.webconnect.core.ldap;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.ldap.extension.CustomControlFactory;
import com.melsatro.bo.webconnect.core.ldap.extension.PasswordPolicyControl;
import com.melsatro.bo.webconnect.core.ldap.extension.PasswordPolicyError;
import com.melsatro.bo.webconnect.core.ldap.extension.PasswordPolicyResponseControl;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * LDAP client that binds to the server for each operation.
 * 
 */
public class LDAPClient {
	static final String PROPERTY_KEY_SERVER_URL = "ldapClient.serverURL";
	static final String PROPERTY_KEY_TIME_OUT = "ldapClient.timeOut";
	static final String PROPERTY_KEY_USER = "ldapClient.user";
	static final String PROPERTY_KEY_PASSWORD = "ldapClient.password";
	static final String PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT = "ldapClient.acceptSelfSignedCert";
	
	public static final PropertyKey<String> PROPERTY_SERVER_URL = PropertyKey.stringKey(PROPERTY_KEY_SERVER_URL);
	public static final PropertyKey<TimeLength> PROPERTY_TIME_OUT = new PropertyKey<TimeLength>(PROPERTY_KEY_TIME_OUT, TimeLength.class);
	public static final PropertyKey<Boolean> PROPERTY_ACCEPT_SELF_SIGNED_CERT = PropertyKey.booleanKey(PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT);
	public static final PropertyKey<String> PROPERTY_USER = PropertyKey.stringKey(PROPERTY_KEY_USER);
	public static final PropertyKey<String> PROPERTY_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_PASSWORD);
	
	/**
	 * Used for both the connect and the read timeout unless setTimeOut supplies a value; 15
	 * seconds becomes "15000" milliseconds.
	 */
	public static final TimeLength DEFAULT_TIME_OUT = TimeLength.seconds(15L);
	public static final TimeLength NO_TIME_OUT = TimeLength.ZERO;
	
	/**
	 * Used until setLogger injects another logger.
	 */
	private Logger logger = new LoggerImpl();
	private String serverURL;
	private TimeLength timeOut = DEFAULT_TIME_OUT;
	boolean acceptSelfSignedCert = false;
	private String user;
	private String password;
	
	/**
	 * One array shared by every context. It is sent with the initial bind and set again with
	 * setRequestControls, so later operations on the context also carry it.
	 */
	private final Control[] requestControls = new Control[] {new PasswordPolicyControl()};
	
	/**
	 * Check if given user credentials is correct.
	 * 
	 * @param userDN DN of the user.
	 * @param password Credentials of the user
	 * @throws LDAPUserAuthenticationException
	 */
	public AuthenticationWarnings authenticate(String userDN, String password) throws LDAPUserAuthenticationException {
		LdapContext context = null;
		try {
			context = createLDAPContext(userDN, password);
			return createAuthenticationWarnings(context);
		} finally {
			closeLDAPContext(context);
		}
	}
	
	/**
	 * Runs a subtree search (see SearchCriteria.createSearchControls) and reads every result into
	 * a list before the finally block closes the context the enumeration reads from. No match
	 * gives an empty list. filterArguments fill the {0}, {1} placeholders of the filter.
	 */
	public List<Entry> search(SearchCriteria criteria) {
		LdapContext context = null;
		try {
			context = createLDAPContext(user, password);
			
			NamingEnumeration<SearchResult> results = context.search(criteria.searchBaseDN, criteria.filter,
					criteria.filterArguments, criteria.createSearchControls());
			List<Entry> entries = new ArrayList<Entry>();
			
			while (results.hasMoreElements()) {
				SearchResult result = results.nextElement();
				entries.add(convertToEntry(result));
			}
			return entries;
		} catch (NamingException e) {
			throw convertToLDAPException(e);
			
		} finally {
			closeLDAPContext(context);
		}
	}
	
	/**
	 * The subcontext returned for the new entry is closed at once, because only the creation is
	 * needed.
	 */
	public void create(String targetDN, List<Attribute> attributes) {
		LdapContext context = null;
		try {
			context = createLDAPContext(user, password);
			
			BasicAttributes ldapAttributes = convertToLDAPAttributes(attributes);
			context.createSubcontext(targetDN, ldapAttributes).close();
		} catch (NamingException e) {
			throw convertToLDAPException(e);
		} finally {
			closeLDAPContext(context);
		}
	}
	
	/**
	 * Removes the listed values. An Attribute with no values becomes a value-less attribute, which
	 * removes every value of that name.
	 */
	public void removeAttributes(String targetDN, List<Attribute> attributes) {
		LdapContext context = null;
		try {
			context = createLDAPContext(user, password);
			
			BasicAttributes ldapAttributes = convertToLDAPAttributes(attributes);
			context.modifyAttributes(targetDN, DirContext.REMOVE_ATTRIBUTE, ldapAttributes);
		} catch (NamingException e) {
			throw convertToLDAPException(e);
		} finally {
			closeLDAPContext(context);
		}
	}

	/**
	 * Adds the values to any existing values of each attribute.
	 */
	public void addAttributes(String targetDN, List<Attribute> attributes) {
		LdapContext context = null;
		try {
			context = createLDAPContext(user, password);
			
			BasicAttributes ldapAttributes = convertToLDAPAttributes(attributes);
			context.modifyAttributes(targetDN, DirContext.ADD_ATTRIBUTE, ldapAttributes);
		} catch (NamingException e) {
			throw convertToLDAPException(e);
		} finally {
			closeLDAPContext(context);
		}
	}

	/**
	 * Replaces all existing values of each listed attribute with the given ones.
	 */
	public void update(String targetDN, List<Attribute> attributes) {
		LdapContext context = null;
		try {
			context = createLDAPContext(user, password);
			
			BasicAttributes ldapAttributes = convertToLDAPAttributes(attributes);
			context.modifyAttributes(targetDN, DirContext.REPLACE_ATTRIBUTE, ldapAttributes);
		} catch (NamingException e) {
			throw convertToLDAPException(e);
		} finally {
			closeLDAPContext(context);
		}
	}

	public void delete(String targetDN) {
		LdapContext context = null;
		try {
			context = createLDAPContext(user, password);
			
			context.destroySubcontext(targetDN);
		} catch (NamingException e) {
			throw convertToLDAPException(e);
		} finally {
			closeLDAPContext(context);
		}
	}


	/**
	 * With no policy response control, every field stays unset and hasWarning() is false. The
	 * expiry value is read as seconds, so 3600 becomes TimeLength.seconds(3600). The grace count
	 * is copied as is, even when null. Only MUST_CHANGE_PASSWORD_AFTER_RESET sets the flag.
	 */
	private AuthenticationWarnings createAuthenticationWarnings(LdapContext context) {
		AuthenticationWarnings warnings = new AuthenticationWarnings();
		PasswordPolicyResponseControl control = findPasswordPolicyResponseControl(context);
		if (control != null) {
			if (control.getTimeBeforeExpiration() != null)
				warnings.timeBeforeExpiration = TimeLength.seconds(control.getTimeBeforeExpiration().intValue());
			warnings.remainingGracefulLoginTimes = control.getRemainingGracefulLoginTimes();
			if (PasswordPolicyError.MUST_CHANGE_PASSWORD_AFTER_RESET.equals(control.getError()))
				warnings.mustChangePasswordAfterReset = true;
		}
		return warnings;
	}

	/**
	 * Takes Object because it is also given NamingException.getResolvedObj(), which may be null or
	 * not a context. Returns the first matching control, or null.
	 */
	private PasswordPolicyResponseControl findPasswordPolicyResponseControl(Object resolvedObject) {
		 if (!(resolvedObject instanceof LdapContext))
			 return null;
		 
		 Control[] responseControls = getResponseControls((LdapContext) resolvedObject);
		 if (responseControls != null) {
			 for (Control responseControl : responseControls) {
				 if (responseControl instanceof PasswordPolicyResponseControl)
					 return (PasswordPolicyResponseControl) responseControl;
			 }
		 }
		 return null;
	}
	
	/**
	 * Copies each value of each returned attribute by index. A result without attributes yields an
	 * Entry with an empty list.
	 */
	private Entry convertToEntry(SearchResult result) throws NamingException {
		List<Attribute> attributes = new ArrayList<Attribute>();
		NamingEnumeration<? extends javax.naming.directory.Attribute> ldapAttributes = result.getAttributes().getAll();
		while (ldapAttributes.hasMoreElements()) {
			javax.naming.directory.Attribute ldapAttribute = ldapAttributes.nextElement();
			
			Object[] values = new Object[ldapAttribute.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = ldapAttribute.get(i);
			attributes.add(new Attribute(ldapAttribute.getID(), values));
		}
		return new Entry(attributes);
	}
	
	/**
	 * The true flag makes attribute names case-insensitive, so "Mail" and "mail" share one slot
	 * and a later put replaces an earlier one. A single value is put directly, while other counts
	 * go through a BasicAttribute, so {"a","b"} gives two values and {} gives none.
	 */
	BasicAttributes convertToLDAPAttributes(List<Attribute> attributes) {
		BasicAttributes ldapAttributes = new BasicAttributes(true);
		for (Attribute attribute : attributes) {
			if (attribute.values.length == 1) {
				ldapAttributes.put(attribute.name, attribute.values[0]);
			} else {
				BasicAttribute ldapAttribute = new BasicAttribute(attribute.name);
				for (int i = 0; i < attribute.values.length; i++) {
					ldapAttribute.add(attribute.values[i]);
				}
				ldapAttributes.put(ldapAttribute);
			}
		}
		return ldapAttributes;
	}

	/**
	 * Builds a new environment for every call, using simple authentication. The control factory
	 * list puts CustomControlFactory ahead of the default response control factory, so the custom
	 * class decodes the password policy response first. serverURL and userDN must not be null,
	 * because Hashtable rejects null values.
	 */
	private LdapContext createLDAPContext(String userDN, String password) {
		// The configured service password goes through this same check, so an unset password makes
		// every operation except authenticate throw LDAPUserAuthenticationException.
		if (password == null || password.isEmpty())
			throw new LDAPUserAuthenticationException("Credentials are invalid");
		
		Hashtable<String, String> environment = new Hashtable<String, String>();
		environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		environment.put(Context.PROVIDER_URL, serverURL);
		environment.put(Context.SECURITY_AUTHENTICATION, "simple");
		environment.put(Context.SECURITY_PRINCIPAL, userDN);
		environment.put(Context.SECURITY_CREDENTIALS, password);
		environment.put(LdapContext.CONTROL_FACTORIES, CustomControlFactory.class.getName() + ":com.sun.jndi.ldap.DefaultResponseControlFactory");
		
		if (acceptSelfSignedCert && serverURL.startsWith("ldaps://")) {
			environment.put("java.naming.ldap.factory.socket", SelfSignedX509TrustSSLSocketFactory.class.getName());
		}
		
		environment.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(timeOut.toMilliseconds()));
		environment.put("com.sun.jndi.ldap.read.timeout", String.valueOf(timeOut.toMilliseconds()));
		
		try {
			logger.log(LDAPClient.class, "bind to LDAP server, serverURL=" + serverURL + ", userDN=" + userDN);
			
			// AuthenticationException is caught before its superclass NamingException so that bind
			// rejections get the policy-aware exception; reversing the catches would route them to
			// LDAPException.
			LdapContext context = new InitialLdapContext(environment, requestControls);
			context.setRequestControls(requestControls);
			return context;
		} catch (AuthenticationException e) {
			throw createUserAuthenticationException(e);
		} catch (NamingException e) {
			throw convertToLDAPException(e);
		}
	}
	
	/**
	 * When the resolved object is an LdapContext, it may hold the response control of the failed
	 * bind; otherwise the error stays null.
	 */
	private LDAPUserAuthenticationException createUserAuthenticationException(AuthenticationException e) {
		PasswordPolicyError passwordPolicyError = null;
		PasswordPolicyResponseControl control = findPasswordPolicyResponseControl(e.getResolvedObj());
		if (control != null)
			passwordPolicyError = control.getError();
		
		return new LDAPUserAuthenticationException(e, passwordPolicyError);
	}
	
	/**
	 * Response controls are attached only when the exception resolved to an LdapContext; in any
	 * other case they stay null.
	 */
	private LDAPException convertToLDAPException(NamingException e) {
		Control[] controls = null;
		Object resolvedObject = e.getResolvedObj();
		if (resolvedObject instanceof LdapContext) {
			controls = getResponseControls((LdapContext) resolvedObject);
		}
		return new LDAPException(e, controls);
	}

	/**
	 * Close failures are logged and swallowed, so they never replace the result or the exception
	 * of the operation.
	 */
	private void closeLDAPContext(LdapContext context) {
		try {
			if (context != null)
				context.close();
		} catch (NamingException e) {
			logger.log(LDAPClient.class, "failed to close LDAP context, ignored", e);
		}
	}
	
	/**
	 * Returns null on failure, and callers treat that like an absence of controls.
	 */
	private Control[] getResponseControls(LdapContext context) {
		try {
			return context.getResponseControls();
		} catch (NamingException e) {
			logger.log(LDAPClient.class, "failed to get response controls", e);
			return null;
		}
	}

	/**
	 * Optional, so a missing property leaves serverURL null.
	 */
	@Inject
	public void setServerURL(@Property(value = PROPERTY_KEY_SERVER_URL, optional = true) String serverURL) {
		this.serverURL = serverURL;
	}
	
	/**
	 * A null value keeps the current timeout, 15 seconds by default, instead of clearing it.
	 */
	@Inject
	public void setTimeOut(@Property(value = PROPERTY_KEY_TIME_OUT, optional = true) TimeLength timeOut) {
		if (timeOut != null)
			this.timeOut = timeOut;
	}

	/**
	 * A null value keeps the current setting, false by default.
	 */
	@Inject
	public void setAcceptSelfSignedCert(@Property(value = PROPERTY_KEY_ACCEPT_SELF_SIGNED_CERT, optional = true) Boolean acceptSelfSignedCert) {
		if (acceptSelfSignedCert != null)
			this.acceptSelfSignedCert = acceptSelfSignedCert;
	}

	/**
	 * Service account DN, used by every operation except authenticate.
	 */
	@Inject
	public void setUser(@Property(value = PROPERTY_KEY_USER, optional = true) String user) {
		this.user = user;
	}

	@Inject
	public void setPassword(@Property(value = PROPERTY_KEY_PASSWORD, optional = true) String password) {
		this.password = password;
	}

	/**
	 * Replaces the default LoggerImpl created at construction.
	 */
	@Inject
	public void setLogger(Logger logger) {
		this.logger = logger;
	}
}

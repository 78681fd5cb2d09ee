/*
 * Checks, for each incoming SOAP request during unmarshalling, that the authenticated caller holds
 * the permission named in the endpoint's SecurityDescription. The authentication and authorization
 * provider are taken per request from the exchange's injector context, while the cache, memcached
 * client factory and logger come from the service injector at construction. When the description
 * turns on the auth cache, a granted check is remembered per permission and user, either in
 * memcached or in the in-process TimedEvictionCache depending on the memcached.available property;
 * otherwise the provider is asked every time. Only grants are cached, so a denial is checked again
 * on the next call.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security;

import com.melsatro.bo.webconnect.core.cache.SpymemcachedClientFactory;
import com.melsatro.bo.webconnect.core.inject.Injector;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.exception.UserAuthorizationException;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.platform.security.access.AuthorizationProvider;
import com.melsatro.bo.webconnect.core.platform.security.access.Permission;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;
import com.melsatro.bo.webconnect.core.webservice.server.cache.TimedEvictionCache;
import com.melsatro.bo.webconnect.core.webservice.server.context.ContextInterceptor;
import com.melsatro.bo.webconnect.core.webservice.server.context.InjectorContext;
import com.melsatro.memcached.client.EHISpyMemcachedClient;
import com.melsatro.memcached.client.Key;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.common.injection.NoJSR250Annotations;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.Phase;

@NoJSR250Annotations
public class AccessControlInInterceptor extends AbstractSoapInterceptor {
	final SecurityDescription securityDescription;
	private final TimedEvictionCache cache;
	/**
	 * Never null after construction, so unboxing it in checkPermissionWithCache cannot fail when
	 * the property is missing.
	 */
	private final Boolean isMemcachedAvailable;
	/**
	 * Lifetime in seconds for memcached entries; only the memcached path reads it, cut to an int
	 * with intValue.
	 */
	private final Long expireAfterWriteSeconds;
	private final SpymemcachedClientFactory memcachedClientFactory;
	private final Logger logger;

	public AccessControlInInterceptor(SecurityDescription securityDescription, Injector serviceInjector) {
		super(Phase.UNMARSHAL);
		this.securityDescription = securityDescription;
		this.cache = serviceInjector.getInstance(TimedEvictionCache.class);
		this.memcachedClientFactory = serviceInjector.getInstance(SpymemcachedClientFactory.class);
		Boolean isMemcachedAvailable = serviceInjector.getProperty(PropertyKey.booleanKey("memcached.available"));
		Long expireAfterWriteSeconds = serviceInjector.getProperty(PropertyKey.longKey("soap.auth.cache.expireAfterWriteSeconds"));
		// A missing memcached.available setting means the in-process cache is used instead of
		// memcached.
		this.isMemcachedAvailable = isMemcachedAvailable == null?Boolean.FALSE:isMemcachedAvailable;
		// A missing TTL falls back to WEB_SERVICE_AUTH_CACHE_EXPIRE from WebServiceConstants.
		this.expireAfterWriteSeconds = (expireAfterWriteSeconds==null)?WebServiceConstants.WEB_SERVICE_AUTH_CACHE_EXPIRE:expireAfterWriteSeconds;
		this.logger = serviceInjector.getInstance(Logger.class);
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		// Per-request objects come from the exchange's injector context, so each call is checked
		// against its own caller.
		InjectorContext injectorContext = ContextInterceptor.getInjectorContext(message.getExchange());
		Authentication authentication = injectorContext.getInstance(Authentication.class);
		AuthorizationProvider authorizationProvider = injectorContext.getInstance(AuthorizationProvider.class);
		// The logic is based on the main assumption that the same user won't get the permissions removed in the time of calling to a same webservice.
		if(securityDescription.useAuthCache.valueEquals(Boolean.TRUE)){
			// Cached path: the provider is skipped when this user already passed this permission
			// and the entry is still held.
			checkPermissionWithCache(authorizationProvider, authentication, securityDescription.requiredPermission.value());
		}else{
			// Uncached path: the provider is asked on every request; it returns nothing, so a
			// denial can only surface as an exception.
			checkPermission(authorizationProvider, authentication, securityDescription.requiredPermission.value());
		}
	}
	
	/**
	 * Picks the store from the constructor's memcached flag; both stores use the same key format
	 * from constructPermissionKey.
	 */
	private void checkPermissionWithCache(final AuthorizationProvider authorizationProvider, final Authentication authentication, final Permission requiredPermission){
		if(isMemcachedAvailable){
			checkPermissionWithMemcached(authorizationProvider, authentication, requiredPermission);
		}else{
			checkPermissionWithGoogleCache(authorizationProvider, authentication, requiredPermission);
		}
	}
	
	/**
	 * For permission "read" and user "42", the length is 4, so the key is
	 * "PermissionKey_4:read42".
	 */
	private String constructPermissionKey(final String permissionName, final String userId){
		// The length prefix keeps a name ending in digits apart from the user id that follows.
		return "PermissionKey_"+permissionName.length()+":"+permissionName+userId;
	}
	
	/**
	 * Looks up a cached Boolean under the WS_AUTH namespace; a miss or any lookup error falls
	 * through to a real provider check, and TRUE is stored with the configured lifetime only after
	 * that check returns. Errors talking to memcached are logged and do not deny access on their
	 * own, while a denial from the provider propagates and stores nothing.
	 */
	private void checkPermissionWithMemcached(final AuthorizationProvider authorizationProvider, final Authentication authentication, final Permission requiredPermission){
		String userId = authentication.getUserId().getIdentifier();
		String permissionName = requiredPermission.getName();
		Key key = new Key("WS_AUTH", constructPermissionKey(permissionName, userId), Boolean.class);
		Boolean hasPermission = null;
		EHISpyMemcachedClient client = null;
		try {
			client = memcachedClientFactory.getSingletonClient();
			hasPermission = (Boolean)client.get(key);
		} catch (Exception e) {
			logger.log("Error happened when trying to checking permission with Memcached", e);
		} 
		// A null result covers both a cache miss and a failed lookup.
		if(null==hasPermission){
			// Throws on denial, which skips the set below, so denials are never cached.
			checkPermission(authorizationProvider, authentication, securityDescription.requiredPermission.value());
			hasPermission = Boolean.TRUE;
			try {
				client.set(key, expireAfterWriteSeconds.intValue(), hasPermission);
			} catch (Exception e) {
				logger.log("Error happened when trying to set permission check result in Memcached", e);
			}
			
		}
	}
	
	/**
	 * Uses the cache's get-with-loader: on a miss the Callable runs the provider check and returns
	 * true for the cache to keep. The returned value is ignored, because getting past the call at
	 * all means permission was granted.
	 */
	private void checkPermissionWithGoogleCache(final AuthorizationProvider authorizationProvider, final Authentication authentication, final Permission requiredPermission){
		String userId = authentication.getUserId().getIdentifier();
		String permissionName = requiredPermission.getName();
		String key = constructPermissionKey(permissionName, userId);
		try {
			cache.get(key, new Callable<Boolean>() {

				@Override
				public Boolean call() throws Exception {
					// You can throw UserAuthorizationException directly, cache loader won't cache the exception
					checkPermission(authorizationProvider, authentication, securityDescription.requiredPermission.value());
					return Boolean.valueOf(true);
				}
			});
		} catch (UncheckedExecutionException e) {
			// re-throw the UserAuthorizationException to make sure the auth related exception is still handled by our fault exception handler
			if(e.getCause() instanceof UserAuthorizationException){
				throw new UserAuthorizationException(e.getCause().getMessage(), e);
			}
			throw new UserAuthorizationException(e);
		} catch (ExecutionException e) {
			// Checked loader failures are reported as an authorization error too, so loader
			// failures of either kind deny the request.
			throw new UserAuthorizationException("Error happened when trying to checking permission", e);
		}
	}
	
	/**
	 * The single place the provider is called; it returns nothing and rejects by throwing.
	 */
	private void checkPermission(AuthorizationProvider authorizationProvider, Authentication authentication, Permission permission){
		authorizationProvider.checkPermission(authentication, permission);
	}
}

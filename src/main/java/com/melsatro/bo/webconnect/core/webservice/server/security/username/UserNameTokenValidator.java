/*
 * Authenticates WS-Security UsernameToken plaintext passwords by passing the name and password to
 * an AuthenticationProvider, optionally through a result cache. When the service description
 * enables the auth cache, results are stored under a SHA-256 key of name and password, in
 * memcached or in the injected TimedEvictionCache depending on the memcached.available property. A
 * successful result is written into the shared Authentication object and then copied into the
 * action log context. Every collaborator arrives through an @Inject setter and must be set before
 * the first token is verified.
 */
package com.melsatro.bo.webconnect.core.webservice.server.security.username;

import com.melsatro.bo.webconnect.core.cache.SpymemcachedClientFactory;
import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.platform.log.ActionLog;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContext;
import com.melsatro.bo.webconnect.core.platform.log.ActionLogContextImpl;
import com.melsatro.bo.webconnect.core.platform.security.Authentication;
import com.melsatro.bo.webconnect.core.platform.security.AuthenticationType;
import com.melsatro.bo.webconnect.core.platform.security.UserId;
import com.melsatro.bo.webconnect.core.webservice.server.ServiceDescription;
import com.melsatro.bo.webconnect.core.webservice.server.WebServiceConstants;
import com.melsatro.bo.webconnect.core.webservice.server.cache.TimedEvictionCache;
import com.melsatro.bo.webconnect.core.webservice.server.security.WebServiceSecurityException;
import com.melsatro.memcached.client.EHISpyMemcachedClient;
import com.melsatro.memcached.client.Key;
import com.google.common.cache.CacheLoader;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.apache.wss4j.common.ext.WSSecurityException;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.handler.RequestData;
import org.apache.wss4j.dom.message.token.UsernameToken;
import org.apache.wss4j.dom.validate.UsernameTokenValidator;

public class UserNameTokenValidator extends UsernameTokenValidator {

    private AuthenticationProvider authenticationProvider;
    private Authentication authentication;
    private ActionLogContext actionLogContext;
    private Logger logger;
    private TimedEvictionCache cache;
    private ServiceDescription serviceDescription;
    private boolean isMemcachedAvailable = false;
    private Long expireAfterWriteSeconds;
    private SpymemcachedClientFactory spyMemcachedClientFactory;

    /**
     * WSS4J calls this for tokens carrying a plaintext password, and returning normally accepts
     * the token. Any exception, whether a provider rejection or a cache failure, is rethrown as a
     * WebServiceSecurityException with FAILED_AUTHENTICATION, keeping the original as its cause.
     */
    @Override
    protected void verifyPlaintextPassword(UsernameToken usernameToken, RequestData data) throws WSSecurityException {
        String userName = usernameToken.getName();
        String password = usernameToken.getPassword();
        try {
            logger.log(UserNameTokenValidator.class, "authenticate with usernameToken, userName=" + userName);

            UserId userId = null;
            // Only a flag equal to TRUE selects the cached path.
            if (serviceDescription.securityDescription.useAuthCache.valueEquals(Boolean.TRUE)) {
                userId = loadUserIdWithCache(userName, password);
            } else {
                userId = loadUserId(userName, password);
            }
            logger.log(UserNameTokenValidator.class, "passed authentication, returnedUserId=" + userId);
            // Authentication must be filled first, because logAuthentication reads principal, type
            // and user id back from it.
            putAuthenticationInfo(userName, userId);
            logAuthentication();
        } catch (Exception e) {
            throw new WebServiceSecurityException(WSConstants.FAILED_AUTHENTICATION, e.getMessage(), e);
        }
    }

    /**
     * Both cache paths use the same key derivation and fall back to the provider on a miss.
     */
    private UserId loadUserIdWithCache(final String userName, final String password) throws Exception {
        UserId userId = null;
        if (isMemcachedAvailable) {
            userId = loadUserIdWithMemcached(userName, password);
        } else {
            userId = loadUserIdWithGoogleCache(userName, password);
        }
        return userId;
    }

    /**
     * Builds "UsernameToken_" plus 64 lowercase hex digits of SHA-256 over the length-prefixed
     * name followed by the password, so the password itself never appears in the key. The prefix
     * keeps pairs apart that would join to the same text: name "ab" with password "c" hashes
     * "2:abc", name "a" with "bc" hashes "1:abc". A null name hashes as "4:null" plus the
     * password.
     */
    private String constructUserIdKey(String userName, String password) {
        String name = String.valueOf(userName);
        String material = name.length() + ":" + name + password;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(material.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder("UsernameToken_");
            for (byte b : hash) {
                // Masking turns a negative byte such as -1 into 255, printed "ff", so each byte
                // gives exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The loader runs only on a miss for this key, so a hit skips the provider. Loader exceptions
     * arrive wrapped in ExecutionException and are rethrown. A null loader result surfaces as
     * InvalidCacheLoadException, which is only logged, and the method then returns null.
     */
    private UserId loadUserIdWithGoogleCache(final String userName, final String password) throws ExecutionException {
        UserId userId = null;
        String key = constructUserIdKey(userName, password);
        try {
            userId = cache.get(key, new Callable<UserId>() {
                @Override
                public UserId call() throws Exception {
                    return loadUserId(userName, password);
                }
            });
        } catch (ExecutionException ex) {
            throw ex;
        } catch (CacheLoader.InvalidCacheLoadException ex) {
            logger.log("Could not find in Google Cache , try to load directly, but failed (" + userName + "): " + ex.getMessage());
        }
        return userId;
    }

    /**
     * Looks up the shared client under namespace "WS_AUTH" and asks the provider on a miss or a
     * read error. A fresh result is written back with expireAfterWriteSeconds as lifetime only
     * when the read succeeded and the provider returned a non-null id. The write unboxes
     * expireAfterWriteSeconds, so its setter must have run.
     */
    private UserId loadUserIdWithMemcached(final String userName, final String password) throws Exception {
        Key key = new Key("WS_AUTH", constructUserIdKey(userName, password), UserId.class);
        EHISpyMemcachedClient client = spyMemcachedClientFactory.getSingletonClient();
        UserId userId = null;
        boolean memcachedError = false;
        try {
            userId = (UserId) client.get(key);
        } catch (Exception e) {
            memcachedError = true;
            logger.log("Error happened when try to load in Memcached(" + userName + "): " + e.getMessage());
        }
        if (null == userId) {
            userId = loadUserId(userName, password);
            if (null != userId) {
                if (!memcachedError) {
                    client.set(key, expireAfterWriteSeconds.intValue(), userId);
                }
            }
        }
        return userId;
    }

    private UserId loadUserId(final String userName, final String password) {
        return authenticationProvider.authenticate(userName, password);
    }

    /**
     * Copies principal and authentication type into the action log context. The action log
     * identifier becomes the user id's name only when the context is an ActionLogContextImpl, a
     * user id was found and an action log exists; otherwise it is left unchanged.
     */
    private void logAuthentication() {
        actionLogContext.logContext("principleName", authentication.getPrincipleName());
        actionLogContext.logContext("authenticationType", String.valueOf(authentication.getType()));

        if (actionLogContext instanceof ActionLogContextImpl) {
            ActionLog actionLog = ((ActionLogContextImpl) actionLogContext).getActionLog();
            if (null != authentication.getUserId()) {
                if (null != actionLog) {
                    actionLog.setIdentifier(authentication.getUserId().getUserName());
                }
            }
        }
    }

    /**
     * The principal is the name from the token, while the action log identifier later uses the
     * user id's own name.
     */
    void putAuthenticationInfo(String userName, UserId userId) {
        authentication.setType(AuthenticationType.USER_NAME);
        authentication.setPrincipleName(userName);
        authentication.setUserId(userId);
    }

    @Inject
    public void setAuthentication(Authentication authentication) {
        this.authentication = authentication;
    }

    @Inject
    public void setAuthenticationProvider(AuthenticationProvider authenticationProvider) {
        this.authenticationProvider = authenticationProvider;
    }

    @Inject
    public void setActionLogContext(ActionLogContext actionLogContext) {
        this.actionLogContext = actionLogContext;
    }

    @Inject
    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    @Inject
    public void setCache(TimedEvictionCache cache) {
        this.cache = cache;
    }

    @Inject
    public void setServiceDescription(ServiceDescription serviceDescription) {
        this.serviceDescription = serviceDescription;
    }

    @Inject
    public void setIsMemecachedAvailable(@Property(value = "memcached.available", optional = true) Boolean isMemcachedAvailable) {
        // A missing property is treated as false.
        this.isMemcachedAvailable = (isMemcachedAvailable == null) ? false : isMemcachedAvailable.booleanValue();
    }

    @Inject
    public void setExpireAfterWriteSeconds(@Property(value = "soap.auth.cache.expireAfterWriteSeconds", optional = true) Long expireAfterWriteSeconds) {
        // Falls back to WEB_SERVICE_AUTH_CACHE_EXPIRE when the property is absent.
        this.expireAfterWriteSeconds = (expireAfterWriteSeconds != null ? expireAfterWriteSeconds : WebServiceConstants.WEB_SERVICE_AUTH_CACHE_EXPIRE);
    }

    @Inject
    public void setSpyMemcachedClientFactory(SpymemcachedClientFactory spyMemcachedClientFactory) {
        this.spyMemcachedClientFactory = spyMemcachedClientFactory;
    }
}

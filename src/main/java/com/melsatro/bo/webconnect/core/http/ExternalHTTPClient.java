/*
 * Sends HTTP requests through one lazily built Apache HttpClient and turns each reply into a text
 * or binary response object. The setters adjust fields, and cookie policy and timeout also rebuild
 * the default request config. On the first request, getOrCreateHTTPClient reads that config, the
 * basic credentials, the client key store and the redirect flag into a single cached client.
 * Settings must therefore be in place before the first call. Each call gets its own context, so
 * the cookies it returns come from that call alone. Bodies are read before the status is checked,
 * and I/O failures surface as HTTPException.
 */
package com.melsatro.bo.webconnect.core.http;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.StopWatch;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class ExternalHTTPClient {

  public static final TimeLength DEFAULT_TIME_OUT = TimeLength.minutes(2);
  public static final TimeLength NO_TIME_OUT = TimeLength.ZERO;

  static final String PROPERTY_KEY_TIME_OUT = "externalHttpClient.timeOut";
  static final String PROPERTY_KEY_VALIDATE_STATUS_CODE = "externalHttpClient.validateStatusCode";
  static final String PROPERTY_KEY_COOKIE_POLICY = "externalHttpClient.cookiePolicy";
  static final String PROPERTY_KEY_BASIC_AUTH_USER = "externalHttpClient.basicAuth.user";
  static final String PROPERTY_KEY_BASIC_AUTH_PASSWORD = "externalHttpClient.basicAuth.password";
  static final String PROPERTY_KEY_CLIENT_KEY_STORE = "externalHttpClient.clientKeyStoreClasspathResource";
  static final String PROPERTY_KEY_CLIENT_KEY_STORE_PASSWORD = "externalHttpClient.clientKeyStorePassword";
  static final String PROPERTY_KEY_HANDLE_REDIRECT = "externalHttpClient.handleRedirect";
  static final String PROPERTY_KEY_DEFAULT_URL = "externalHttpClient.defaultURL";
  static final String PROPERTY_KEY_SUPPORTED_PROTOCOLS = "externalHttpClient.supportedProtocols";


  public static final PropertyKey<TimeLength> PROPERTY_TIME_OUT = new PropertyKey<>(PROPERTY_KEY_TIME_OUT, TimeLength.class);
  public static final PropertyKey<Boolean> PROPERTY_VALIDATE_STATUS_CODE = PropertyKey.booleanKey(PROPERTY_KEY_VALIDATE_STATUS_CODE);
  public static final PropertyKey<String> PROPERTY_COOKIE_POLICY = PropertyKey.stringKey(PROPERTY_KEY_COOKIE_POLICY);
  public static final PropertyKey<String> PROPERTY_BASIC_AUTH_USER = PropertyKey.stringKey(PROPERTY_KEY_BASIC_AUTH_USER);
  public static final PropertyKey<String> PROPERTY_BASIC_AUTH_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_BASIC_AUTH_PASSWORD);
  public static final PropertyKey<ClasspathResource> PROPERTY_CLIENT_KEY_STORE = new PropertyKey<>(PROPERTY_KEY_CLIENT_KEY_STORE, ClasspathResource.class);
  public static final PropertyKey<String> PROPERTY_CLIENT_KEY_STORE_PASSWORD = PropertyKey.stringKey(PROPERTY_KEY_CLIENT_KEY_STORE_PASSWORD);
  public static final PropertyKey<Boolean> PROPERTY_HANDLE_REDIRECT = PropertyKey.booleanKey(PROPERTY_KEY_HANDLE_REDIRECT);
  public static final PropertyKey<String> PROPERTY_DEFAULT_URL = PropertyKey.stringKey(PROPERTY_KEY_DEFAULT_URL);
  public static final PropertyKey<String> PROPERTY_SUPPORTED_PROTOCOLS = PropertyKey.stringKey(PROPERTY_KEY_SUPPORTED_PROTOCOLS);

  private static final String TLS = "TLS";
  // null lets the socket factory use the JVM defaults
  private final static String[] ENABLED_SSL_PROTOCOLS = null;
  private final static String[] ENABLED_SSL_CIPHERS = null;
  /**
   * Built once under the lock in getOrCreateHTTPClient and reused afterwards; changing settings
   * later does not rebuild it.
   */
  private CloseableHttpClient httpClient;
  /**
   * Rebuilt whenever the cookie policy or timeout changes, but the cached client keeps the config
   * it was built with.
   */
  private RequestConfig defaultRequestConfig;

  private String cookieSpecs = CookieSpecs.DEFAULT;
  private TimeLength timeOut = DEFAULT_TIME_OUT;
  private String basicAuthUser;
  private String basicAuthPassword;
  /**
   * False by default, so redirects are not followed and a 3xx reply comes back as the response
   * itself.
   */
  private boolean handleRedirect;
  private ClasspathResource clientKeyStoreResource;
  private String clientKeyStorePassword;
  /**
   * True by default: execute and download then throw for any status that is neither success nor
   * redirect.
   */
  private boolean validateStatusCode = true;
  private String defaultURL;

  Logger logger = new LoggerImpl();

  public ExternalHTTPClient() {
    // Builds the config from the field defaults: DEFAULT cookie spec and 2 minutes, which is
    // 120000 ms for each of the three timeouts.
    buildDefaultRequestConfig();
  }

  private void buildDefaultRequestConfig() {
    // One timeout value drives all three limits, and zero, as with NO_TIME_OUT, means no limit in
    // HttpClient.
    defaultRequestConfig = RequestConfig.custom()
        .setCookieSpec(cookieSpecs)
        .setSocketTimeout((int) timeOut.toMilliseconds()) //socket timeout, i.e, if there is no data for such amount of time
        .setConnectTimeout((int) timeOut.toMilliseconds()) //connection timeout (initial connection to host)
        .setConnectionRequestTimeout((int) timeOut.toMilliseconds()) // time to get a free connection from pool
        .build();
  }

  public HTTPResponse execute(HTTPRequest request) {
    StopWatch watch = new StopWatch();
    try {
      // A fresh context per call keeps the cookie store separate for each request, and the
      // response takes it over.
      HttpClientContext context = HttpClientContext.create();
      HttpResponse response = executeMethod(request, context);
      // The body is read in full before the status check, so the entity is consumed even when
      // validation then throws.
      String responseText = readResponseText(response);
      HTTPStatusCode statusCode = new HTTPStatusCode(response.getStatusLine().getStatusCode());
      // Throws HTTPException without declaring it, so that type is unchecked and not caught by the
      // IOException handler below.
      validateStatusCode(statusCode);
      HTTPHeaders headers = HTTPHeaders.createResponseHeaders(response);
      return new HTTPResponse(statusCode, headers, responseText, context.getCookieStore());
    } catch (IOException e) {
      // Only I/O errors are wrapped; HTTPException from validation passes through as thrown.
      throw new HTTPException(e);
    } finally {
      // Runs on success and failure, so elapsed time is logged for failed calls too.
      logger.log(HTTPClient.class, String.format("execute finished, elapsedTime=%d(ms)", watch.elapsedTime()));
    }
  }

  public HTTPBinaryResponse download(HTTPRequest request) {
    StopWatch watch = new StopWatch();
    try {
      HttpClientContext context = HttpClientContext.create();
      HttpResponse response = executeMethod(request, context);
      // A response without an entity yields an empty array, not null.
      byte[] responseContent = readResponseBytes(response);
      HTTPStatusCode statusCode = new HTTPStatusCode(response.getStatusLine().getStatusCode());
      validateStatusCode(statusCode);
      HTTPHeaders headers = HTTPHeaders.createResponseHeaders(response);
      return new HTTPBinaryResponse(statusCode, headers, responseContent, context.getCookieStore());
    } catch (IOException e) {
      throw new HTTPException(e);
    } finally {
      logger.log(HTTPClient.class, String.format("download finished, elapsedTime=%d(ms)", watch.elapsedTime()));
    }
  }

  private HttpResponse executeMethod(HTTPRequest request, HttpClientContext context) throws IOException {
    // The request builds its own method object and receives defaultURL, which may be null when
    // never set.
    HttpRequestBase httpRequest = request.createHTTPRequest(defaultURL);
    logger.log(HTTPClient.class, "send request, url=" + httpRequest.getURI() + ", method=" + httpRequest.getMethod());
    request.logRequest(logger);
    // Creates the shared client on the first call and reuses it after that.
    HttpResponse response = getOrCreateHTTPClient().execute(httpRequest, context);
    logger.log(HTTPClient.class, "received response, statusCode=" + response.getStatusLine().getStatusCode());
    return response;
  }

  private String readResponseText(HttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    // UTF-8 applies only when the response declares no charset of its own. A response without
    // a body, such as 204, reads as empty text.
    return entity == null ? "" : EntityUtils.toString(entity, Consts.UTF_8);
  }

  private byte[] readResponseBytes(HttpResponse response) throws IOException {
    HttpEntity entity = response.getEntity();
    byte[] responseContent = entity == null ? new byte[0] : EntityUtils.toByteArray(entity);
    logger.log(HTTPClient.class, "lengthOfResponseContent=" + responseContent.length);
    return responseContent;
  }

  private void validateStatusCode(HTTPStatusCode statusCode) {
    // With validation off, every status code is accepted; with it on, success and redirect codes
    // return and any other code throws with the code in the message.
    if (validateStatusCode) {
      if (statusCode.isSuccess())
        return;
      if (statusCode.isRedirect())
        return;
      throw new HTTPException("invalid response status code, statusCode=" + statusCode);
    }
  }

  /**
   * Synchronized so concurrent first calls build only one client; every later call returns the
   * cached instance at once.
   */
  synchronized CloseableHttpClient getOrCreateHTTPClient() {
    if (httpClient != null)
      return httpClient;
    HttpClientBuilder httpClientBuilder = HttpClients.custom()
        .setDefaultRequestConfig(defaultRequestConfig);
    configureBasicCredentials(httpClientBuilder);
    configureSecureConnections(httpClientBuilder);
    // Redirect handling is fixed when the client is built; LaxRedirectStrategy follows redirects
    // for more methods than the builder's default.
    if (handleRedirect)
      httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy());
    else
      httpClientBuilder.disableRedirectHandling();
    httpClient = httpClientBuilder.build();
    return httpClient;
  }

  private void configureBasicCredentials(HttpClientBuilder httpClientBuilder) {
    // A provider is always installed; with no user it stays empty and no basic credentials are
    // offered.
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    if (basicAuthUser != null)
      credentialsProvider.setCredentials(new AuthScope(AuthScope.ANY), new UsernamePasswordCredentials(basicAuthUser, basicAuthPassword));
    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
  }

  private void configureSecureConnections(HttpClientBuilder httpClientBuilder) {
    try {
      // No trust material is added, so server certificates are checked by the JVM default trust
      // manager.
      SSLContextBuilder sslContextBuilder = SSLContexts.custom().useProtocol(TLS);
      // client certificate for mutual TLS
      if (clientKeyStoreResource != null) {
        // The store is read from the resource bytes using the JVM default key store type.
        KeyStore clientKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        clientKeyStore.load(new ByteArrayInputStream(clientKeyStoreResource.getBytes()), clientKeyStorePassword.toCharArray());
        sslContextBuilder.loadKeyMaterial(clientKeyStore, clientKeyStorePassword.toCharArray());
      }
      SSLContext sslContext = sslContextBuilder.build();
      SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext,
          ENABLED_SSL_PROTOCOLS, ENABLED_SSL_CIPHERS, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
      Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
          .register("http", PlainConnectionSocketFactory.getSocketFactory())
          .register("https", sslSocketFactory)
          .build();
      // The pooling manager registered here serves plain http and TLS https connections for all
      // requests of the cached client.
      PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
      httpClientBuilder.setConnectionManager(connectionManager);
    } catch (RuntimeException e) {
      // Runtime exceptions are rethrown as they are; only checked key store and SSL errors become
      // HTTPException.
      throw e;
    } catch (Exception e) {
      throw new HTTPException(e);
    }
  }

  @Inject
  public void setCookiePolicy(
      @Property(value = PROPERTY_KEY_COOKIE_POLICY, optional = true) String cookiePolicy) {
    // Matching ignores case, so "netscape" selects NETSCAPE; null or any unknown name falls back
    // to DEFAULT.
    if (CookieSpecs.NETSCAPE.equalsIgnoreCase(cookiePolicy)) {
      cookieSpecs = CookieSpecs.NETSCAPE;
    } else if (CookieSpecs.STANDARD.equalsIgnoreCase(cookiePolicy)) {
      cookieSpecs = CookieSpecs.STANDARD;
    } else if (CookieSpecs.STANDARD_STRICT.equalsIgnoreCase(cookiePolicy)) {
      cookieSpecs = CookieSpecs.STANDARD_STRICT;
    } else if (CookieSpecs.IGNORE_COOKIES.equalsIgnoreCase(cookiePolicy)) {
      cookieSpecs = CookieSpecs.IGNORE_COOKIES;
    } else {
      cookieSpecs = CookieSpecs.DEFAULT;
    }
    // Rebuilt at once so the new cookie spec reaches a client that has not been built yet.
    buildDefaultRequestConfig();
  }

  @Inject
  public void setTimeOut(
      @Property(value = PROPERTY_KEY_TIME_OUT, optional = true) TimeLength timeOut) {
    // A null timeout keeps the current value and leaves the config as it was.
    if (timeOut != null) {
      this.timeOut = timeOut;
      buildDefaultRequestConfig();
    }
  }

  @Inject
  public void setBasicCredentials(
      @Property(value = PROPERTY_KEY_BASIC_AUTH_USER, optional = true) String user,
      @Property(value = PROPERTY_KEY_BASIC_AUTH_PASSWORD, optional = true) String password) {
    // Stored even when null; a null user leaves the credentials provider empty when the client is
    // built.
    basicAuthUser = user;
    basicAuthPassword = password;
  }

  @Inject
  public void setHandleRedirect(
      @Property(value = PROPERTY_KEY_HANDLE_REDIRECT, optional = true) Boolean handleRedirect) {
    if (handleRedirect != null)
      this.handleRedirect = handleRedirect;
  }

  @Inject
  public void setClientKeyStore(
      @Property(value = PROPERTY_KEY_CLIENT_KEY_STORE, optional = true) ClasspathResource keyStoreResource,
      @Property(value = PROPERTY_KEY_CLIENT_KEY_STORE_PASSWORD, optional = true) String password) {
    // Both values are read only when the client is built; setting a resource without a password
    // makes that build throw.
    this.clientKeyStoreResource = keyStoreResource;
    this.clientKeyStorePassword = password;
  }

  @Inject
  public void setValidateStatusCode(
      @Property(value = PROPERTY_KEY_VALIDATE_STATUS_CODE, optional = true) Boolean validateStatusCode) {
    if (validateStatusCode != null)
      this.validateStatusCode = validateStatusCode;
  }

  @Inject
  public void setDefaultURL(
      @Property(value = PROPERTY_KEY_DEFAULT_URL, optional = true) String defaultURL) {
    this.defaultURL = defaultURL;
  }

  @Inject
  public void setLogger(Logger logger) {
    this.logger = logger;
  }

}

package com.melsatro.bo.webconnect.core.http;

import com.melsatro.bo.webconnect.core.http.apache.CustomSingleClientConnectionManager;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.util.StopWatch;
import com.melsatro.bo.webconnect.core.util.TimeLength;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Consts;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Plain HTTP client for scheduler and RPC web service calls. Its connections read responses with
 * the tolerant header parser (http/apache), so a malformed header line is logged and skipped
 * instead of failing the call.
 */
@SuppressWarnings("deprecation")
public class HTTPClient {

    /**
     * Same default as ExternalHTTPClient; ZERO means no limit.
     */
    public static final TimeLength DEFAULT_TIME_OUT = TimeLength.minutes(2);

    private static final String TLS = "TLS";

    private static final int HTTPS_PORT = 443;

    private Logger logger = new LoggerImpl();

    private boolean validateStatusCode = true;

    private String basicAuthUser;

    private String basicAuthPassword;

    private TimeLength timeOut = DEFAULT_TIME_OUT;

    private boolean acceptSelfSignedCert;

    /**
     * Reads the whole body as UTF-8 text (unless the response names its own charset). With status
     * validation on, anything but 2xx/3xx throws HTTPException.
     * The connection manager holds a single connection, so each call gets its own client and
     * manager, shut down when the call ends; one HTTPClient can therefore serve several threads.
     */
    public HTTPResponse execute(HTTPRequest request) {
        StopWatch watch = new StopWatch();
        CustomSingleClientConnectionManager connectionManager = new CustomSingleClientConnectionManager(logger);
        try {
            DefaultHttpClient httpClient = createHTTPClient(connectionManager);
            HttpClientContext context = HttpClientContext.create();
            context.setCookieStore(new BasicCookieStore());

            HttpRequestBase httpRequest = request.createHTTPRequest(null);
            logger.log(HTTPClient.class, "send request, url=" + httpRequest.getURI() + ", method=" + httpRequest.getMethod());
            request.logRequest(logger);
            HttpResponse response = httpClient.execute(httpRequest, context);
            logger.log(HTTPClient.class, "received response, statusCode=" + response.getStatusLine().getStatusCode());

            String responseText = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), Consts.UTF_8);
            HTTPStatusCode statusCode = new HTTPStatusCode(response.getStatusLine().getStatusCode());
            validateStatusCode(statusCode);
            HTTPHeaders headers = HTTPHeaders.createResponseHeaders(response);
            return new HTTPResponse(statusCode, headers, responseText, context.getCookieStore());
        } catch (IOException e) {
            throw new HTTPException(e);
        } finally {
            connectionManager.shutdown();
            logger.log(HTTPClient.class, String.format("execute finished, elapsedTime=%d(ms)", watch.elapsedTime()));
        }
    }

    private DefaultHttpClient createHTTPClient(CustomSingleClientConnectionManager connectionManager) {
        if (acceptSelfSignedCert)
            connectionManager.getSchemeRegistry().register(new Scheme("https", HTTPS_PORT, createSelfSignedSSLSocketFactory()));

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, (int) timeOut.toMilliseconds());
        HttpConnectionParams.setSoTimeout(params, (int) timeOut.toMilliseconds());
        DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager, params);

        // A null user disables basic auth; otherwise the credentials go to any host and realm that
        // challenges.
        if (basicAuthUser != null)
            httpClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(basicAuthUser, basicAuthPassword));
        return httpClient;
    }

    /**
     * Like webservice/client/WebService, accepting a self-signed certificate also skips the host-name
     * check.
     */
    private SSLSocketFactory createSelfSignedSSLSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance(TLS);
            sslContext.init(null, new TrustManager[]{new SelfSignedX509TrustManager()}, null);
            return new SSLSocketFactory(sslContext, SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        } catch (GeneralSecurityException e) {
            throw new HTTPException(e);
        }
    }

    /**
     * Same rule as ExternalHTTPClient: 2xx and 3xx are valid.
     */
    private void validateStatusCode(HTTPStatusCode statusCode) {
        if (validateStatusCode) {
            if (statusCode.isSuccess())
                return;
            if (statusCode.isRedirect())
                return;
            throw new HTTPException("invalid response status code, statusCode=" + statusCode);
        }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setValidateStatusCode(boolean validateStatusCode) {
        this.validateStatusCode = validateStatusCode;
    }

    /**
     * A null user disables basic auth, whatever the password.
     */
    public void setBasicCredentials(String user, String password) {
        this.basicAuthUser = user;
        this.basicAuthPassword = password;
    }

    /**
     * Null keeps the current timeout.
     */
    public void setTimeOut(TimeLength timeOut) {
        if (timeOut != null)
            this.timeOut = timeOut;
    }

    /**
     * Null keeps the current setting (off by default).
     */
    public void setAcceptSelfSignedCert(Boolean acceptSelfSignedCert) {
        if (acceptSelfSignedCert != null)
            this.acceptSelfSignedCert = acceptSelfSignedCert;
    }

}

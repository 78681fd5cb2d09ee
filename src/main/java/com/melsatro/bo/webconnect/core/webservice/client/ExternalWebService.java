/*
 * Builds SOAP client proxies with Apache CXF for a given service interface, taking its settings
 * from injected properties and from setters called before the client is built. getClient reads
 * every field: the URL, timeout, chunking, MTOM flag, basic credentials, HTTP and SOAP headers,
 * extra out interceptors, the optional security helper and the TLS client key settings. Each call
 * makes a new CXF bus and proxy and snapshots the headers into that proxy, so changes made
 * afterwards only reach clients created later. The returned object wraps the CXF proxy and logs
 * how long each call took.
 */
package com.melsatro.bo.webconnect.core.webservice.client;

import static com.melsatro.bo.webconnect.core.property.PropertyKey.booleanKey;
import static com.melsatro.bo.webconnect.core.property.PropertyKey.stringKey;

import com.melsatro.bo.webconnect.core.inject.Inject;
import com.melsatro.bo.webconnect.core.inject.property.Property;
import com.melsatro.bo.webconnect.core.log.Logger;
import com.melsatro.bo.webconnect.core.log.LoggerImpl;
import com.melsatro.bo.webconnect.core.property.PropertyKey;
import com.melsatro.bo.webconnect.core.util.ClasspathResource;
import com.melsatro.bo.webconnect.core.util.StopWatch;
import com.melsatro.bo.webconnect.core.util.StringUtils;
import com.melsatro.bo.webconnect.core.util.TimeLength;
import com.melsatro.bo.webconnect.core.webservice.client.log.LogInInterceptor;
import com.melsatro.bo.webconnect.core.webservice.client.log.LogOutInterceptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.bus.CXFBusFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.configuration.security.AuthorizationPolicy;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.message.Message;
import org.apache.cxf.transport.http.HTTPConduit;

public class ExternalWebService {

	/**
	 * Two minutes, used for both the connect timeout and the receive timeout unless the timeout
	 * property supplies another value.
	 */
	public static final TimeLength DEFAULT_TIME_OUT = TimeLength
			.minutes(2L);
	/**
	 * Zero milliseconds; CXF's HTTP client policy reads a zero timeout as waiting with no limit.
	 */
	public static final TimeLength NO_TIME_OUT = TimeLength.ZERO;
	
	final static String PROPERTY_KEY_SSL_CLIENT_KEYPATH 								= "externalWebserviceClient.ssl.client.keyPath";
	final static String PROPERTY_KEY_SSL_CLIENT_KEYTYPE 								= "externalWebserviceClient.ssl.client.keyType";
	final static String PROPERTY_KEY_SSL_CLIENT_KEYPASSWORD 						= "externalWebserviceClient.ssl.client.keyPassword";
	final static String PROPERTY_KEY_SSL_CLIENT_ENABLE_2WAY_VALIDATION 	= "externalWebserviceClient.ssl.client.enable2way.validation";
	final static String PROPERTY_KEY_SERVICE_URL  											= "externalWebserviceClient.serviceURL";
	final static String PROPERTY_KEY_TIME_OUT 													= "externalWebserviceClient.timeOut";
	final static String PROPERTY_KEY_ALLOW_CHUNKING 										= "externalWebserviceClient.allowChunking";
	final static String PROPERTY_KEY_BASIC_AUTH_USER 										= "externalWebserviceClient.basicAuth.user";
	final static String PROPERTY_KEY_BASIC_AUTH_PASSWORD 								= "externalWebserviceClient.basicAuth.password";
	final static String PROPERTY_KEY_SEND_MTOM_MESSAGE 									= "externalWebserviceClient.sendMTOMMessage";
	
	/**
	 * Typed keys for the same names as the raw constants above, one key per constant.
	 */
	public static final PropertyKey<String> PROPERTY_SSL_CLIENT_KEYPATH 								= stringKey(PROPERTY_KEY_SSL_CLIENT_KEYPATH);
	public static final PropertyKey<String> PROPERTY_SSL_CLIENT_KEYTYPE 								= stringKey(PROPERTY_KEY_SSL_CLIENT_KEYTYPE);
	public static final PropertyKey<String> PROPERTY_SSL_CLIENT_KEYPASSWORD 						= stringKey(PROPERTY_KEY_SSL_CLIENT_KEYPASSWORD);
	public static final PropertyKey<Boolean> PROPERTY_SSL_CLIENT_ENABLE_2WAY_VALIDATION 	= booleanKey(PROPERTY_KEY_SSL_CLIENT_ENABLE_2WAY_VALIDATION);
	public static final PropertyKey<String> PROPERTY_SERVICE_URL  											= stringKey(PROPERTY_KEY_SERVICE_URL);
	public static final PropertyKey<TimeLength> PROPERTY_TIME_OUT 											= new PropertyKey<>(PROPERTY_KEY_TIME_OUT,TimeLength.class);
	public static final PropertyKey<Boolean> PROPERTY_ALLOW_CHUNKING 										= booleanKey(PROPERTY_KEY_ALLOW_CHUNKING);
	public static final PropertyKey<String> PROPERTY_BASIC_AUTH_USER 										= stringKey(PROPERTY_KEY_BASIC_AUTH_USER);
	public static final PropertyKey<String> PROPERTY_BASIC_AUTH_PASSWORD 								= stringKey(PROPERTY_KEY_BASIC_AUTH_PASSWORD);
	public static final PropertyKey<Boolean> PROPERTY_SEND_MTOM_MESSAGE 								= booleanKey(PROPERTY_KEY_SEND_MTOM_MESSAGE);
	
	String sslClientKeyPath;
	String sslClientKeyType;
	String sslClientKeyPassword;
	/**
	 * Only when this is true does getClient put key managers from the configured key store on the
	 * TLS parameters.
	 */
	boolean sslClientEnable2wayValidation = false;
	
	String serviceURL;
	TimeLength timeOut = DEFAULT_TIME_OUT;
	AuthorizationPolicy basicAuthPolicy;
	boolean allowChunking = true;
	Logger logger = new LoggerImpl();
	boolean sendMTOMMessage = false;
	/**
	 * Created on the first setHTTPHeader call and stays null until then, so getClient adds no
	 * protocol headers when none were set.
	 */
	Map<String,List<String>> httpHeaders;
	List<Header> soapHeaders;

	WebServiceSecurity webServiceSecurity;
	/**
	 * Appended to the factory after the logging interceptors and before any interceptor the
	 * security helper adds.
	 */
	List<AbstractSoapInterceptor> outInterceptors = new ArrayList<>();
	
	public <T> T getClient(Class<T> serviceInterface){
		// Null, empty and text-less URLs are rejected here, before any CXF object is built.
		if(! StringUtils.hasText(serviceURL)){
			throw new IllegalArgumentException("serviceURL can not be empty");
		}
		logger.log(WebService.class,"creating webservice client, serviceInterface="+serviceInterface.getName()+", serviceURL="+serviceURL);
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		// A fresh bus for each client, so clients from separate calls share no bus-level state.
		factory.setBus(new CXFBusFactory().createBus());		
		factory.setAddress(serviceURL);
		factory.setServiceClass(serviceInterface);
		// MTOM is set through the factory properties, so it must happen before create() reads
		// them.
		configureMTOM(factory);
		addSOAPLoggingInterceptor(factory);
		if( ! outInterceptors.isEmpty()) {
			factory.getOutInterceptors().addAll(outInterceptors);
		}
		if(webServiceSecurity != null) {
			webServiceSecurity.buildSecurityInterceptor(factory);
		}
		// The conduit settings below apply to this proxy only and must be made after create(),
		// because the conduit exists only from then on.
		T proxy= (T) factory.create();
		Client client = ClientProxy.getClient(proxy);
		HTTPConduit conduit = (HTTPConduit) client.getConduit();		
		// The single timeout value covers both connecting and waiting for the response; for
		// example, the default gives 120000 ms to each.
		conduit.getClient().setConnectionTimeout(timeOut.toMilliseconds());
		conduit.getClient().setReceiveTimeout(timeOut.toMilliseconds());
		conduit.getClient().setAllowChunking(allowChunking);
		addBasicAuthPolicy(conduit);
		// HTTP and SOAP headers are copied into this client's request context, so every call made
		// through it sends them.
		addHTTPHeaders(client);
		addSOAPHeaders(client);

		// if service info starts with https, then basically ssl
		if(factory.getAddress().startsWith("https")){
		    TLSClientParameters params = new TLSClientParameters();
	       // Without two-way validation the TLS parameters carry no key managers, so the client
	       // presents no certificate of its own.
	       if(this.sslClientEnable2wayValidation){
	            params.setKeyManagers(this.getKeyManagers());
	       }
	       conduit.setTlsClientParameters(params);
		}
		// Callers get the timing wrapper, not the raw CXF proxy.
		return createElapsedTimeLoggingProxy(proxy, serviceInterface);
	}

    /**
     * Loads the key store from the classpath using the configured path, type and password, and
     * uses the same password both to open the store and to unlock its keys. Any exception,
     * including a missing path, type or password, is logged and the method returns null.
     */
    private KeyManager[] getKeyManagers() {
        KeyManager[] keyManagers = null;
        try{
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            ClasspathResource keyStoreResource = new ClasspathResource(this.sslClientKeyPath);
            InputStream is = new ByteArrayInputStream(keyStoreResource.getBytes());
            KeyStore keyStore = KeyStore.getInstance(this.sslClientKeyType);
            keyStore.load(is,this.sslClientKeyPassword.toCharArray());
            factory.init(keyStore, this.sslClientKeyPassword.toCharArray());
            keyManagers = factory.getKeyManagers();
        }catch(Exception e){
            logger.log(WebService.class,"Error", e);
        }
        return keyManagers;
    }
	
	
	/**
	 * Adds outgoing soap handler
	 * @param interceptor
	 */
	public void addOutInterceptor(AbstractSoapInterceptor interceptor)
	{
		// The list keeps every added interceptor, and each later getClient call applies all of
		// them in the order they were added.
		outInterceptors.add(interceptor);
	}
	
	/**
	 * Creates the helper lazily and hands back the same instance each time, so settings made on it
	 * before getClient are used when the client is built.
	 */
	public WebServiceSecurity security()
	{
		if(webServiceSecurity == null)
		{
			webServiceSecurity = new WebServiceSecurity();
		}
		return webServiceSecurity;
	}
	
	/**
	 * SOAP headers add up in order; adding the same header twice sends it twice.
	 */
	public void setSOAPHeader(Header header){
		if(soapHeaders == null){
			soapHeaders = new LinkedList<>();
		}
		soapHeaders.add(header);
	}

	private void addSOAPHeaders(Client client){
		if(soapHeaders != null){
			// The list is copied, so headers set after this client was built do not reach it.
			client.getRequestContext().put(Header.HEADER_LIST, new LinkedList<>(soapHeaders));
		}
	}	
	
	/**
	 * Each name holds exactly one value; setting a name again replaces the earlier value, while
	 * LinkedHashMap keeps the order in which names were first set.
	 */
	public void setHTTPHeader(String name, String value){
		if(httpHeaders == null){
			httpHeaders = new LinkedHashMap<>();
		}
		ArrayList<String> values = new ArrayList<>(1);
		values.add(value);
		httpHeaders.put(name,values);
	}
	
	private void addHTTPHeaders(Client client){
		if(httpHeaders != null){
			client.getRequestContext().put(Message.PROTOCOL_HEADERS, new LinkedHashMap<>(httpHeaders));
		}
	}
	
	private void configureMTOM(JaxWsProxyFactoryBean factory){
		HashMap<String, Object> properties = new HashMap<String,Object>();
		// The current flag is always written, so a false value turns MTOM off explicitly instead
		// of leaving the factory's own default in place.
		properties.put("mtom-enabled", sendMTOMMessage);
		factory.setProperties(properties);
	}
	
	<T> T createElapsedTimeLoggingProxy(final T client, final Class<T> serviceInterface) {
		// Every call on the returned proxy, including Object methods such as toString, is passed
		// to the CXF client through this handler.
		return (T) Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, new InvocationHandler() {			
			@Override
			public Object invoke(Object proxy, Method method, Object[] arguments) throws Throwable
			{
				StopWatch watch = new StopWatch();			
				try {
					return method.invoke(client, arguments);
				}
				catch(InvocationTargetException e){
					// Unwrapping means callers see the service's own exception, such as a SOAP
					// fault, and not the reflection wrapper.
					throw e.getTargetException();
				}
				finally {
					// Runs in finally, so the elapsed time is logged for failed calls as well as
					// successful ones.
					logger.log(WebService.class, String.format("invoked web service, method=%s, elapsedTime=%d(ms)", method.getName(),watch.elapsedTime()));
				}
			}
		});
	}

	/**
	 * The logging interceptors are added before any custom or security interceptors.
	 */
	private void addSOAPLoggingInterceptor(JaxWsProxyFactoryBean factory){
		factory.getOutInterceptors().add( new LogOutInterceptor(logger));
		factory.getInInterceptors().add( new LogInInterceptor(logger));
	}
	
	void addBasicAuthPolicy(HTTPConduit conduit){		
		if(basicAuthPolicy != null){
			conduit.setAuthorization(basicAuthPolicy);
		}
	}

	/**
	 * Credentials are set only when a user is given; a null password is still stored with that
	 * user, and a null user leaves any earlier policy untouched.
	 */
	@Inject
	public void setBasicCredentials(@Property(value=PROPERTY_KEY_BASIC_AUTH_USER,optional=true) String user,@Property(value=PROPERTY_KEY_BASIC_AUTH_PASSWORD,optional=true) String password){
		if(user != null){
			basicAuthPolicy = new AuthorizationPolicy();
			basicAuthPolicy.setUserName(user);
			basicAuthPolicy.setPassword(password);
		}
	}

	/**
	 * A missing property keeps the current value, which is two minutes unless it was changed
	 * earlier; this holds the same way for the MTOM and chunking setters below.
	 */
	@Inject
	public void setTimeOut(@Property(value=PROPERTY_KEY_TIME_OUT,optional=true) TimeLength timeOut){
		if(timeOut != null) {
			this.timeOut = timeOut;
		}
	}

	@Inject
	public void sendMTOMMessage(@Property(value=PROPERTY_KEY_SEND_MTOM_MESSAGE,optional=true) Boolean sendMTOMMessage){
		if(sendMTOMMessage != null)
		{
			this.sendMTOMMessage = sendMTOMMessage;
		}
	}
	
	@Inject
	public void setAllowChunking(@Property(value=PROPERTY_KEY_ALLOW_CHUNKING,optional=true) Boolean allowChunking){
		if(allowChunking != null) {
			this.allowChunking = allowChunking;
		}
	}
	
	/**
	 * Unlike the setters around it, this one stores null as it comes, which makes getClient throw
	 * until a URL is set.
	 */
	@Inject
	public void setServiceURL(@Property(value=PROPERTY_KEY_SERVICE_URL,optional=true)String serviceURL) {
		this.serviceURL = serviceURL;
	}

	@Inject
	public void setLogger(Logger logger){
	    this.logger = logger;
	}

	/**
	 * Overwrites any helper made earlier through security(), together with the settings made on
	 * it.
	 */
	@Inject
	public void setWebServiceSecurity(WebServiceSecurity webServiceSecurity){
	    this.webServiceSecurity = webServiceSecurity;
	}
	
    @Inject
    public void setSslClientKeyPath(@Property(value=PROPERTY_KEY_SSL_CLIENT_KEYPATH,optional=true) String sslClientKeyPath) {
        this.sslClientKeyPath = sslClientKeyPath;
    }

    @Inject
    public void setSslClientKeyType(@Property(value=PROPERTY_KEY_SSL_CLIENT_KEYTYPE,optional=true) String sslClientKeyType) {
        this.sslClientKeyType = sslClientKeyType;
    }

    @Inject
    public void setSslClientKeyPassword(@Property(value=PROPERTY_KEY_SSL_CLIENT_KEYPASSWORD,optional=true) String sslClientKeyPassword) {
        this.sslClientKeyPassword = sslClientKeyPassword;
    }  

    /**
     * A missing property leaves two-way validation off, or at whatever value was set earlier.
     */
    @Inject
    public void setSslClientEnable2wayValidation(@Property(value=PROPERTY_KEY_SSL_CLIENT_ENABLE_2WAY_VALIDATION,optional=true) Boolean sslClientEnable2wayValidation) {
        if(sslClientEnable2wayValidation != null) {
        this.sslClientEnable2wayValidation = sslClientEnable2wayValidation;
        }
    }
    
}

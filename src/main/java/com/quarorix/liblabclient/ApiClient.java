package com.quarorix.liblabclient;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.quarorix.liblabclient.core.ServiceResolver;
import com.quarorix.liblabclient.core.WsDefinition;
import com.quarorix.liblabclient.domain.AuthData;
import com.quarorix.liblabclient.exception.InternalServerErrorException;
import com.quarorix.liblabclient.misc.Cypher;
import com.quarorix.liblabclient.misc.HttpTools;
import com.quarorix.liblabclient.type.RawString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * This class realize Connection to Server with parameters.
 *
 */
public abstract class ApiClient extends ServiceResolver implements WsDefinition {

    /**
     * POST constant method
     */
    public static final String POST = "post";
    /**
     * GET constant method
     */
    public static final String GET = "get";
    /**
     * PUT constant method
     */
    public static final String PUT = "put";
    /**
     * DELETE constant method
     */
    public static final String DELETE = "delete";
    /**
     * Read from the classpath once, during static initialization.
     */
    public static final String MAVEN_PROPERTIES_PATH = "/maven.properties";

    /**
     * User-Agent value for request header
     */
    private static String userAgent;
    /**
     * Jackson mapper
     */
    private static final ObjectMapper mapper = new ObjectMapper();
	public final static String JWT_TOKEN_HEADER = "X-AUTH-TOKEN";
	public final static String AK_TOKEN_HEADER = "X-API-KEY-TOKEN";
    /**
     * Replaced with an empty map by Init after every request.
     */
    private Map<String, String> asRequestProperty;

    static {
        // Unknown JSON fields are ignored instead of failing deserialization of the response
        // classes.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        String osName = System.getProperty("os.name");
        String osArch = System.getProperty("os.arch");
        String osVersion = System.getProperty("os.version");
        String apiClientVersion = ApiClient.getPropertyFromFile(MAVEN_PROPERTIES_PATH, "sdk.current.version");
        // Concatenation turns a missing version property into the text "null".
        userAgent = osName + " " + osArch + " - ApiClient Java - " + osVersion + " - Android SDK " + apiClientVersion;
    }

    /**
     * API Version (require)
     */
    protected String sVersion = "v2";

    /**
     * host root name
     */
    private String sHost =  Environment.LOCAL.GetBaseUrl();

    /**
     * domain
     */
    private String domain = null;

    /**
     * Base Url ( pseudo-hateos )
     */
    protected String sBaseUrl = "{host}/{version}/{what}/{who}/";

    /**
     * Keep the trailing slash of BaseUrl when the end point is empty. True by default.
     */
    protected boolean uriUsesTrailingSlash = true;

    /**
     * Resources name require by BaseUrl
     */
    protected String sWhat = "";

    /**
     * Identifier of Resources name require by BaseUrl
     */
    protected String sWho = "";
    /**
     * body content
     */
    private String sBody;
    /**
     * method to use (GET - PUT - DELETE - POST)
     */
    private String sMethod;
    /**
     * variable for http authentication
     */
    protected String sUserName = null;
    /**
     * variable for http authentication
     */
    private String sPassword = null;
    /**
     * variable for http authentication
     */
    private String sDelegation = null;
	
	/**
	 * Sent as X-AUTH-TOKEN. It may be overwritten by a token found in a response header.
	 */
	private String jwt = null;

	/**
	 * API key sent in the X-API-KEY-TOKEN header
	 */
	private String apiKey = null;

    /**
     * constructor for class
     *
     * @param sWhat Name of Resource
     * @param sWho Identifier of Resource
     */
    public ApiClient(String sWhat, String sWho) {
        this.sWhat = sWhat;
        this.sWho = sWho;
        // Init gives every new client the default request state: GET, no body, no extra headers.
        Init();
    }

    /**
     * Java builder pattern
     * @param <T>
     * @param usernameOrUuid
     * @param sAuthUsername login
     * @param sAuthPassword
     * @param type class of T
     * @return
     */
    public static <T extends ApiClient> T Build(String usernameOrUuid, String sAuthUsername, String sAuthPassword, Class<T> type) {
        // type must declare a constructor taking a single String. Any reflection failure is
        // rethrown wrapped in a RuntimeException.
        T obj = instanciate(usernameOrUuid, type);
        obj.SetUserPassword(sAuthUsername, sAuthPassword);
        // The credentials variant always clears delegation.
        obj.SetDelegation( null );
        return obj;
    }

    /**
     * Java builder pattern 
     * @param <T> 
     * @param usernameOrUuid 
     * @param type class of T
     * @return 
     */
    public static <T extends ApiClient> T Build(String usernameOrUuid, Class<T> type) {
        return instanciate(usernameOrUuid, type);
    }

    /**
     * Java builder pattern
     * @param <T>
     * @param usernameOrUuid
     * @param cAuthData
     * @param type class of T
     * @return
     */
    public static <T extends ApiClient> T Build(String usernameOrUuid, AuthData cAuthData, Class<T> type) {
        T obj = Build(usernameOrUuid, cAuthData.getUsername(), cAuthData.getPassword(), type);
        // Delegation comes from AuthData and replaces the null set by the credentials variant.
        obj.SetDelegation( cAuthData.getDelegation() );
        return obj;
    }
	
	/**
     * Java builder pattern
     *
     * @param <T>
     * @param usernameOrUuid
     * @param jsonWebToken
     * @param type class of T
     * @return
     */
	public static <T extends ApiClient> T Build(String usernameOrUuid, String jsonWebToken, Class<T> type) {
		T obj = instanciate(usernameOrUuid, type);
		// Only a JWT is set here, so no Basic Authorization is sent unless credentials are set
		// later.
		obj.SetJwt( jsonWebToken );
		obj.SetDelegation( null );
		return obj;
	}

    /**
     * to initialise method http and body
     */
    final public void Init() {
        sMethod = GET;
        sBody = null;
        asRequestProperty = new HashMap<>();
    }

    /**
     * return env server
     *
     * @return ENUM
     */
    public Environment GetEnvironment() {
        return eEnvironnement;
    }
    
    /**
     * to set env server
     *
     * @param eEnv value for env
     */
    public void SetEnvironment(Environment eEnv) {
        eEnvironnement = eEnv;
    }

     /**
     * This return's JWT token from API
     *
     * @return jwt
     */
    public String getJwt() {
        return this.jwt;
    }

    /**
     * to set Lab server
     *
     * @param sLab value for url
     */
    public void SetHostLab(String sLab) {
        // Resolved with the environment current at call time. A later SetEnvironment does not
        // change sHost until this runs again.
        sHost = GetLabAdrs(sLab, eEnvironnement);
    }

    /**
     * to get Host server
     *
     * @return host name
     */
    protected String getHost() {
        return sHost;
    }

    /**
     * to set Host server
     *
     * @param sHost value for url
     */
    public void SetHost(String sHost) {
        this.sHost = sHost;
    }

    /**
     * To set API Version
     *
     * @param sVersion version markup
     */
    public void SetVersion(String sVersion) {
        this.sVersion = sVersion;
    }

    /**
     * To set http METHOD
     *
     * @param sMethod value for the Method
     */
    public synchronized void SetMethod(String sMethod) {
        this.sMethod = sMethod;
    }

    /**
     * to set body content
     *
     * @param sBody
     */
    public synchronized void SetBody(String sBody) {
        this.sBody = sBody;
    }

    /**
     * to set correctly Content-Type
     * 
     * @param sMime
     */
    private synchronized void SetContentType(String sMime) {
        // Stored with the other custom headers, so it is cleared by the next Init.
        asRequestProperty.put("Content-Type", sMime);
    }
    
    /**
     * to set correctly AcceptLanguage
     *
     * @param sAcceptLanguage
     */
    protected synchronized void SetAcceptLanguage(String sAcceptLanguage) {
        asRequestProperty.put("Accept-Language", sAcceptLanguage);
    }

    /**
     * to add entry in header property
     *
     * @param sProps property name
     * @param sValue
     */
    public synchronized void SetHeaderEntry(String sProps, String sValue) {
        asRequestProperty.put(sProps, sValue);
    }
    
    /**
     * return User-Agent value for request header
     *
     * @return String userAgent
     */
    public static String GetUserAgent() {
        return userAgent;
    }
    
    /**
     * Set value to User-Agent in HeaderRequest
     *
     * @param userAgent User-Agent value
     */
    public static void SetUserAgent(String userAgent) {
        ApiClient.userAgent = userAgent;
    }

    /**
     * @return the domain
     */
    public synchronized String getDomain() {
        return domain;
    }

    /**
     * @param domain the domain to set
     */
    public synchronized void setDomain(String domain) {
        this.domain = domain;
    }

    /**
     * Tells whether the production server is targeted
     *
     * @return true if the PRODSERVER system property is set or the environment is PROD
     */
    protected boolean isProd() {
        // Any value of the PRODSERVER system property, even an empty one, counts as production.
        return System.getProperty("PRODSERVER") != null || eEnvironnement == Environment.PROD;
    }

    /**
     * One Part for prep connect to Server
     *
     * @param <T> Class return
     * @param sMethod
     * @param sHostLab value for lab server
     * @param sUrl
     * @param listType class of list return
     * @return List of T
     */
    protected synchronized <T> List<T> prepRequestList(String sMethod, String sHostLab, String sUrl, Class<T> listType) {
        // Method and host are set before GetUrl because GetUrl reads sHost. The whole sequence
        // runs under the instance lock.
        SetMethod(sMethod);
        SetHostLab(sHostLab);
        String sGetUrl = GetUrl(sUrl);
        return GetListRequest(sGetUrl, listType);
    }

    /**
     * One Part for prep connect to Server
     *
     * @param <T> Class return
     * @param sMethod
     * @param sHostLab value for lab server
     * @param sUrl
     * @param type class of return
     * @return
     */
    protected synchronized <T> T prepRequest(String sMethod, String sHostLab, String sUrl, Class<T> type) {
        // Same order as prepRequestList: host before URL, then send.
        SetMethod(sMethod);
        SetHostLab(sHostLab);
        String sGetUrl = GetUrl(sUrl);
        return GetObjectRequest(sGetUrl, type);
    }
    
    /**
     * To set body with content of Class in json
     *
     * @param cObject Class to set in json content
     */
    protected synchronized void SetBodyJson(Object cObject) {
        try {
            // Body and Content-Type are set only when serialization succeeds. On failure the
            // previous body is kept and an exception is thrown.
            String sJson = mapper.writeValueAsString(cObject);
            SetBody(sJson);
            SetContentType("application/json;charset=UTF-8");
        } catch (JsonProcessingException ex) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.SEVERE, null, ex);
            throw new InternalServerErrorException("JsonProcessingException "
                    + ex.getMessage());
        }
    }

    /**
     * Set AuthData value for connection
     *
     * @param cAuthData Class containing Auth info
     */
    public void SetAuthData(AuthData cAuthData) {
        SetUserPassword(cAuthData.getUsername(), cAuthData.getPassword());
        SetDelegation(cAuthData.getDelegation());
    }

    /**
     * Set UserName & Password value for connection
     *
     * @param sUserName user login value
     * @param sPassword user password value
     */
    public void SetUserPassword(String sUserName, String sPassword) {
        this.sUserName = sUserName;
        this.sPassword = sPassword;
    }

	/**
	 * Set JWT value for connection
	 *
	 * @param jwt JSON web token
	 */
	public synchronized void SetJwt(String jwt) {
		this.jwt = jwt;
	}
	
	/**
	 * set API key based token auth
	 *
	 * @param apiKey for X-API-KEY-TOKEN header
	 */
	public synchronized void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

    /**
     * to set Delegation auth value.
     *
     * @param sDelegation Delegation auth value
     */
    public synchronized void SetDelegation(String sDelegation) {
        this.sDelegation = sDelegation;
    }

    /**
     * Base route.
     *
     * @param sEndPoint The end of the url
     * @return The temp url of the query
     */
    public String GetUrl(String sEndPoint) {
        // Only version, resource name and identifier go through Cypher.UrlEncodeUTF8. The host is
        // inserted unchanged because it carries the scheme and slashes of the root.
        String sBase = sBaseUrl.replace("{host}", sHost)
                .replace("{version}", Cypher.UrlEncodeUTF8(sVersion))
                .replace("{what}", Cypher.UrlEncodeUTF8(sWhat))
                .replace("{who}", Cypher.UrlEncodeUTF8(sWho));

        // An empty end point with uriUsesTrailingSlash false drops the last character of the base,
        // so "{host}/v2/users/42/" becomes "{host}/v2/users/42". Otherwise the end point is
        // appended after the base's trailing slash.
        return (StringUtils.isEmpty(sEndPoint) && !uriUsesTrailingSlash) ? sBase.substring(0, sBase.length() - 1) : sBase + sEndPoint;
    }

    /**
     * Send query to url with json content type
     *
     * @param sUrl value of url
     * @return the response body, or null if there is none
     */
    private String JsonRequest(String sUrl) {
        String sJson = null;

        try (CloseableHttpClient httpclient = HttpClients.createDefault()) {
            HttpRequestBase request = null;
            if (sMethod.equals(GET)) {
                request = new HttpGet(sUrl);
            } else if (sMethod.equals(POST) || sMethod.equals(PUT)) {
                if (sMethod.equals(POST)) {
                    request = new HttpPost(sUrl);
                } else {
                    request = new HttpPut(sUrl);
                }
                // A POST or PUT with a null body is sent with no entity.
                if (sBody != null) {
                    // The declared entity length is the UTF-8 byte count, not the character count:
                    // "é" is 1 char but 2 bytes.
                    byte[] abBody = sBody.getBytes(Charset.forName("utf-8"));
                    InputStream cInputStream = new ByteArrayInputStream(abBody);
                    InputStreamEntity cEntity = new InputStreamEntity(cInputStream, abBody.length);
                    cEntity.setContentType("application/json;charset=UTF-8");
                    ((HttpEntityEnclosingRequestBase) request).setEntity(cEntity);
                }
            } else if (sMethod.equals(DELETE)) {
                request = new HttpDelete(sUrl);
            }
            // Methods are compared case-sensitively against the lower-case constants, so "GET"
            // ends up here and throws.
            if (request == null) {
                throw new InternalServerErrorException("HTTP " + sMethod + " method not supported");
            }

            request.addHeader("Accept-Charset", "UTF-8");
            request.addHeader("User-Agent", userAgent);
			// no JWT on the login end point
            if (!StringUtils.isEmpty(jwt) && !sUrl.endsWith("/login/")) {
                request.addHeader(JWT_TOKEN_HEADER, jwt);
            } else if (sPassword != null && sUserName != null) {
                String sAuthorization = HttpTools.GetBasicAuth(sUserName, sPassword);
                request.addHeader("Authorization", sAuthorization);
			}
			
			// The API key header is independent of the JWT / Basic choice and can be sent
			// alongside either.
			if (!StringUtils.isEmpty(apiKey)) {
				request.addHeader(AK_TOKEN_HEADER, apiKey);
			}

            if (sDelegation != null) {
                request.addHeader("AuthDelegation", sDelegation);
            }

            // Custom headers are added last. addHeader appends, so an entry named like a header
            // set above adds a second value rather than replacing it.
            if (!asRequestProperty.isEmpty()) {
                for (Map.Entry<String, String> RequestProperty : asRequestProperty.entrySet()) {
                    request.addHeader(RequestProperty.getKey(), RequestProperty.getValue());
                }
            }

            int iStatus;
            // The catch always throws, so iStatus is always assigned when the status check below
            // runs.
            try (CloseableHttpResponse cHttpResponse = httpclient.execute(request)) {
                iStatus = cHttpResponse.getStatusLine().getStatusCode();
                HttpEntity cHttpEntity = cHttpResponse.getEntity();
                if (cHttpEntity != null) {
                    sJson = EntityUtils.toString(cHttpEntity, "UTF-8");
                }
                // Runs before the status check, so a token returned with an error response still
                // replaces the stored JWT.
                parseResponseHeader(cHttpResponse);
            } catch (IOException ex) {
                throw new InternalServerErrorException("CloseableHttpResponse or HttpEntity error : " + ex.getMessage());
            }
            // The body is read before this check so the error handler receives the server's error
            // payload.
            if (iStatus >= 400) {
                HttpTools.ThrowsHttpException(sUrl, iStatus, sJson);
            }

        } catch (IOException ex) {
            // The client is closed by try-with-resources, and this wraps any IOException escaping
            // the block, including one from close.
            throw new RuntimeException("unable to close http client", ex);
        }

        return sJson;
    }

    /**
     * to launch query in json & serialize response part
     *
     * @param <T>
     * @param sUrl Url of connexion
     * @param type
     * @return an object from json response content
     */
    @SuppressWarnings("unchecked")
	public <T> T GetObjectRequest(String sUrl, Class<T> type) {
        T ret = null;
        String sJson = JsonRequest(sUrl);
        // Resets method, body and headers after every call, so each setting applies to one request
        // only. If JsonRequest throws, this reset is skipped and the previous settings remain.
        Init();
        // A void type, a null body or a whitespace-only body yields null. RawString receives the
        // body unparsed.
        if (type != void.class && sJson != null && !sJson.trim().isEmpty()) {
            if (type.equals(RawString.class)) {
                ret = (T) new RawString(sJson);
            } else {
                try {
                    ret = mapper.readValue(sJson, type);
                } catch (IOException ex) {
                    throw new InternalServerErrorException("ObjectMapper IOException : " + ex.getClass().getSimpleName() + " : " + ex.getMessage() + " Json: " + sJson);
                }
            }
        }
        return ret;
    }

    /**
     * to launch query in json & serialize response part
     *
     * @param <T> Class return
     * @param sUrl Url of connexion
     * @param type class of return
     * @return List of T
     */
    public <T> List<T> GetListRequest(String sUrl, Class<T> type) {
        List<T> cRet = null;
        String sJson = JsonRequest(sUrl);
        Init();

        // A blank response yields null, not an empty list.
        if (sJson != null && !sJson.trim().isEmpty()) {
            try {
                cRet = mapper.readValue(sJson, mapper.getTypeFactory().constructCollectionType(List.class, type));
            } catch (IOException ex) {
                throw new InternalServerErrorException("ObjectMapper IOException : " + ex.getClass().getSimpleName() + " : " + ex.getMessage() + " Json: " + sJson);
            }
        }

        return cRet;
    }

    /**
     * Only the first X-AUTH-TOKEN header is used. A response without it leaves the stored JWT
     * unchanged.
     */
    private void parseResponseHeader(CloseableHttpResponse cHttpResponse) {
		if (cHttpResponse.getFirstHeader(JWT_TOKEN_HEADER) != null ) {
			this.jwt = cHttpResponse.getFirstHeader(JWT_TOKEN_HEADER).getValue();
        }
    }
    
    private static <T extends ApiClient> T instanciate(String usernameOrUuid, Class<T> type) {
        try {
            // getDeclaredConstructor also finds non-public constructors, but newInstance still
            // fails on one that is not accessible.
            return type.getDeclaredConstructor(String.class).newInstance(usernameOrUuid);
        } catch (Exception e) {
           throw new RuntimeException(e);
        }
    }

    private static String getPropertyFromFile(String propertiesFilePath, String propertyName) {

        Properties mavenProps = new Properties();
        InputStream in = ApiClient.class.getResourceAsStream(propertiesFilePath);
        if (in == null) {
            return null;
        }
        try {
            mavenProps.load(in);
        } catch (IOException ioe) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.WARNING, "Error loading maven properties", ioe);
        }

        try {
            in.close();
        } catch (IOException ioeStream) {
            Logger.getLogger(ApiClient.class.getName()).log(Level.WARNING, "Error closing input stream", ioeStream);
        }
        // Returns null when the property is absent or loading failed.
        return mavenProps.getProperty(propertyName);
    }
}

package pl.elroza.free;

import android.graphics.drawable.Drawable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.RequestExpectContinue;

/**
 * A wrapper class for HttpClient.
 */
public final class WebClient {
	/**
	 * Charset used to decode response.
	 */
	protected static String charset;
	/**
	 * HTTP client to do requests.
	 */
	protected DefaultHttpClient client;
	/**
	 * Response data.
	 */
	protected HttpResponse response;
	/**
	 * URL to send to.
	 */
	protected String url;
	/**
	 * HTTP method used.
	 */
	protected String method;
	/**
	 * Result page.
	 */
	protected String result;
	/**
	 * Form parameters sent in the request body.
	 */
	protected List params;
	/**
	 * GET request.
	 */
	protected HttpGet getRequest;
	/**
	 * POST request.
	 */
	protected HttpPost postRequest;
	/**
	 * Configured HTTP headers.
	 */
	protected ArrayList headers;

    /**
	 * Creates a new instance of WebClient
	 * 
	 * @param client
	 *            a pre-configured Apache's DefaultHTTPClient
	 */
	public WebClient(DefaultHttpClient client) {
		// Removing the Expect-Continue interceptor means POST bodies are sent at once instead of
		// waiting for a 100 response first.
		this.client = client;
		this.client.removeRequestInterceptorByClass(RequestExpectContinue.class);
		// Browser-compatible cookie handling is needed so the client accepts cookies the way a
		// desktop browser would.
		this.client.getParams().setParameter("http.protocol.cookie-policy", CookiePolicy.BROWSER_COMPATIBILITY);
		params = new ArrayList(2);
		headers = new ArrayList();
		// The charset is static, so every instance shares it and each new WebClient resets it to
		// UTF-8.
		charset = "UTF-8";       
    }
	
    /**
	 * Reads InputStream into a String.
	 * 
	 * @param instr
	 *            InputStream instance
	 * @return read data as string
	 */
	private static String readStream(InputStream instr) throws IOException {
	    BufferedReader in;
		// If the charset name is not supported, the platform default charset is used instead.
		try {
			in = new BufferedReader(new InputStreamReader(instr, charset));
		} catch (UnsupportedEncodingException e) {
			in = new BufferedReader(new InputStreamReader(instr));
		}   
        StringBuilder sb = new StringBuilder();
        String line;
        // A read error goes to the caller, so a page cut short is not taken for a whole one.
        try {
            // Line endings are normalised to a single newline, and a trailing newline is always
            // appended, even after the last line.
            while ((line = in.readLine()) != null) {
	            sb.append(line + "\n");
	        }
        }
        finally {
            try  {           	
            	// Both the raw stream and the reader are closed; if the first close throws, the
            	// second is skipped.
            	instr.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }
	
	/**
     * Creates a preconfigured DefaultHTTPClient instance.
     * 
     * @return a preconfigured DefaultHTTPClient instance.
     */
    public static DefaultHttpClient createClient() {
    	final HttpParams params = new BasicHttpParams();
    	// Connection and read timeouts are both 20 seconds.
    	HttpConnectionParams.setConnectionTimeout(params, 20000);
    	HttpConnectionParams.setSoTimeout(params,  20000);
    	HttpConnectionParams.setSocketBufferSize(params, 8192);
    	HttpProtocolParams.setUseExpectContinue(params, false);
    	params.setParameter("http.conn-manager.max-total", 30);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(30);
		params.setParameter("http.conn-manager.max-per-route", connPerRoute);
    	// Expect-continue is switched off twice, once through the helper and once by its raw
    	// parameter name; both set the same key.
    	params.setParameter("http.protocol.expect-continue", false);
    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", new TlsSocketFactory(), 443));

		// SingleClientConnManager holds one connection, so the pool limits of 30 above do not
		// allow parallel requests on one client.
		final SingleClientConnManager connectionManager = new SingleClientConnManager(params, schemeRegistry);
		return new DefaultHttpClient(connectionManager, params);
    }
    
    /**
     * Creates a HTTP headers array.
     * 
     * @return A array with currently configured HTTP headers.
     */
    private Header[] buildHeaders() {
    	Header[] array;
    	int count = headers.size();
    	if (count > 0) {
    		array = new Header[count];
    		for (int i = 0; i < count; i++) {
    			array[i] = (Header) headers.get(i);
    		}
    		return array;
    	}
    	else {
    		// Returns null when no headers are set; callers check headers.size() first so they
    		// never pass null to setHeaders.
    		return null;
    	}
    }
    
    /**
     * Sets current URL.
     * 
     * @param u
     *            URL
     */
    public final void setUrl(final String u) {
        url = u;
    }
    
    /**
     * Sets cookie list for the current client. Clears all previous cookies.
     * 
     * @param cookies
     *            cookie list in toString() format (key=value; key=value;...)
     * @param domain
     *            domain
     */
    public final void setCookies(final String cookies, final String domain) {
    	String[] chunks;
    	BasicClientCookie cookie;
		// Input such as "a=1; b" yields cookies "a"="1" and "b" with a null value; the space after
		// ';' is trimmed.
		chunks = cookies.split(";");
		BasicCookieStore store = new BasicCookieStore();
		for (int i = 0; i < chunks.length; i++) {
			// Only the first '=' ends the name, so a value may itself contain '='.
			String[] pair = chunks[i].trim().split("=", 2);
			if (pair.length == 2) {
				cookie = new BasicClientCookie(pair[0], pair[1]);
			}
			else {
				cookie = new BasicClientCookie(pair[0], null);
			}
			cookie.setDomain(domain);
			store.addCookie(cookie);
		}
		// The cookie store is replaced, not merged, so earlier cookies are dropped.
		client.setCookieStore(store);
    }
    
    /**
     * Clears HTTP header list.
     */
    public final void clearHeaders() {
    	headers.clear();
    }
    
    /**
     * Sets HTTP method for this WebClient instance.
     * 
     * @param m
     *            method
     */
    public final void setMethod(final String m) {
    	method = m;
    }
    
    /**
     * Adds new parameter to current form parameters list.
     * 
     * @param key
     *            parameter's key
     * @param value
     *            parameter's value
     */
    public final void addParam(final String key, final String value) {
    	params.add(new BasicNameValuePair(key, value));
    }
    
    /**
     * Returns the contents of a site as string.
     * 
     * @return site's contents
     */
    public final String getResult() {
		// Callers always get a non-null string, with an empty string before any successful
		// request.
		if (result == null) {
			return "";
		}
		else {
			return result;
		}
	}
    
	/**
	 * Makes HTTP request with the selected method.
	 * 
	 * @param body
	 *            Optional request body. Used only with POST, PUT and DELETE.
	 */
	public final void execute(String body) {
		InputStream istr;
		try {        	
        	// The method must be set before execute; a null method throws NullPointerException
        	// here, and it is not caught.
        	if (method.compareToIgnoreCase("GET") == 0) {
        		getRequest = new HttpGet(url);
        		if (headers.size() > 0) {
            		getRequest.setHeaders(buildHeaders());
            	}
        		// setHeader replaces any User-Agent given through addHeader, while Accept-Encoding
        		// is added alongside any configured one.
        		getRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
        		getRequest.addHeader("Accept-Encoding", "gzip,deflate");
        		response = client.execute(getRequest);
        	}
        	else if (method.compareToIgnoreCase("POST") == 0 || method.compareToIgnoreCase("PUT") == 0 || method.compareToIgnoreCase("DELETE") == 0) {
        		postRequest = new HttpPost(url);
        		if (headers.size() > 0) {
        			postRequest.setHeaders(buildHeaders());
        		}
        		postRequest.setHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:24.0) Gecko/20100101 Firefox/24.0");
        		postRequest.addHeader("Accept-Encoding", "gzip,deflate");
        		StringEntity ent;
        		if (body != null) {
        			// A raw body takes precedence; the form parameters are used only when body is
        			// null.
        			ent = new StringEntity(body, charset);
        			postRequest.setEntity(ent);
        		}
        		else {
        			ent = new UrlEncodedFormEntity(params, charset);
                	postRequest.setEntity(ent);
        		}                    	
        		// The form parameters go out with this request only; the next one adds its own.
        		params.clear();
            	response = client.execute(postRequest);
        	}
        	// For any other method no request is made, so the previous response (or null) is read
        	// again here.
        	HttpEntity entity = response.getEntity();
            if (entity != null) {   
            	istr = entity.getContent(); 
            	Header contentEncoding = response.getFirstHeader("Content-Encoding");
            	if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            		istr = new GZIPInputStream(istr);
            	}
            	else if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate")) {
            		// Deflate is decoded as raw deflate with no zlib header (nowrap set to true).
            		istr = new InflaterInputStream(istr, new Inflater(true));
            	}
            	result = readStream(istr);               
        	}
        } catch (ClientProtocolException e) {
        	// Protocol and I/O failures, timeouts included, and a client in an illegal state all
        	// leave the marker string "timeout" in result.
        	result = "timeout";
        } catch (IOException e) {
        	result = "timeout";
        } catch (IllegalStateException e) {
        	result = "timeout";
        } catch (IllegalArgumentException e) {
        	// An invalid URL raises IllegalArgumentException, which is reported as "dns".
        	result = "dns";
        }          
	}
	
	/**
     * Adds a single HTTP header to the internally list.
     * 
     * @param name
     *            Header's name
     * @param value
     *            Header's value
     */
    public final void addHeader(final String name, final String value) {
    	headers.add(new BasicHeader(name, value));
    }
    
    /**
     * Fetches an image specified by <code>url</code> and returns data as
     * Drawable handle.
     * 
     * @param url
     *            image's URL
     * @return A Drawable instance
     */
    public final Drawable fetchDrawable(final String url) {
        InputStream istr;          
        try {
        	getRequest = new HttpGet(url);
        	if (headers.size() > 0) {
        		getRequest.setHeaders(buildHeaders());
        	}
        	// The Expect-Continue interceptor is removed again here, although the constructor
        	// already removed it.
        	client.removeRequestInterceptorByClass(RequestExpectContinue.class);
        	getRequest.setHeader("User-Agent","Mozilla/5.0 (Windows; U; Windows NT 6.1; pl; rv:1.9.2.13) Gecko/20101203 Firefox/3.6.13");
            getRequest.addHeader("Accept-Encoding", "gzip, deflate");
            // Some hosts need a Referer before they will serve the image.
            if (url.contains("afreesms")) {
            	getRequest.addHeader("Referer", "http://www.afreesms.com/freesms/");
            }
            response = client.execute(getRequest);
            HttpEntity entity = response.getEntity();
            if (entity != null) {
            	istr = entity.getContent();
            	Header contentEncoding = response.getFirstHeader("Content-Encoding");
            	if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
            		istr = new GZIPInputStream(istr);
            	}
            	else if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("deflate")) {
            		istr = new InflaterInputStream(istr, new Inflater(true));
            	}
            	Drawable d = Drawable.createFromStream(istr, "src name");
            	// Closing the stream hands the connection back, so the same client can send again.
            	istr.close();
            	return d;
            }
        } catch (Exception e) {}       
        return null;
    }
    
    /**
     * Sends current request.
     */
    public final void send() {
    	execute(null);
    }   
}

/*
 * Base HTTP request that answers most HttpRequest queries from the header, URI and context-path
 * accessors the concrete class supplies. On first use it caches each derived value in a field: the
 * static-request flag, charset, media type, URI without context path, content wrapper and
 * RequestInfo. Per-request attributes live in a context map that the first setContext call
 * creates. getHttpInfo gathers request details, parameters and headers into three display
 * sections, while the filter-executed flag is kept in ContextHolder, keyed by this instance.
 */
package org.velriren.ee.commons.analyzers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.velriren.ee.commons.StringUtils;
import org.velriren.ee.commons.analyzers.http.HttpInfo;
import org.velriren.ee.commons.analyzers.http.RequestContentImpl;
import org.velriren.ee.commons.app.ContextHolder;
import org.velriren.ee.commons.app.model.RequestInfo;
import org.velriren.ee.commons.function.BiFunction;
import org.velriren.ee.commons.web.MediaType;

public abstract class AbstractHttpRequest implements HttpRequest {

	/**
	 * Stays null until setContext first runs, so before that getContext and removeContext return
	 * null for every property.
	 */
	private Map<String, Object> context;
	
	protected String uri;
	
	private String uriWithoutContextPath;

	private Boolean staticRequest;

	private String charEncoding;

	private MediaType mediaType;

	public static final String CONTENT_TYPE = "Content-Type";
	
	public static final String CONTENT_LENGTH = "Content-Length";

	static RequestIdCreator creator = RequestIdCreator.PRODUCTION;
	
	/**
	 * Read from the shared creator once, when the instance is built; replacing creator later
	 * affects only requests created afterwards.
	 */
	private final int percentId = AbstractHttpRequest.creator.id();

	private RequestContent content;

	@Override
	public final String getUri() {
		return uri;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public final <T> T getContext(String property) {
		// The cast is unchecked, so a stored value of another type shows up as a
		// ClassCastException where the caller assigns the result.
		return (T)(context != null? context.get(property) :null);
	}

	@Override
	@SuppressWarnings("unchecked")
	public final <T> T removeContext(String property) {
		return (T)(context != null? context.remove(property):null);

	}

	@Override
	public final void setContext(String property, Object value) {
		if (context == null){
			// ConcurrentHashMap rejects null keys and values, so a null property or value here
			// throws NullPointerException.
			context = new ConcurrentHashMap<String, Object>();
		}
		context.put(property, value);
		
	}

	private boolean checkStaticRequest() {
	    String uri = this.uri;
        
        int semicolon = uri.indexOf(';'); // skip JSESSIONID
        // Everything from the first ';' is dropped before the suffix test, e.g.
        // "/app/site.css;jsessionid=A1" becomes "/app/site.css" and matches ".css".
        if (semicolon != -1){
            uri = uri.substring(0, semicolon);
        }
        
        if (StringUtils.endsWithAny(STATIC_SUFFIXES, uri)) {
            return true;
        }
        
        String header = getHeader("Accept");
        if (header != null && header.contains("*/*")) {
            return HttpRequestAdapter.isMediaContentType(header);
        }
        return false;
    }
	
	@Override
	public final boolean isStaticRequest() {
	    // The Boolean stays null until the first call, so the suffix and Accept checks run at most
	    // once per request.
	    if (staticRequest == null){
	        staticRequest = checkStaticRequest();
	    }
		return staticRequest;
	}

	@Override
	public String getContentType(){
	    return getHeader(CONTENT_TYPE);
	}

	@Override
	public int getContentLength(){
	    String header = getHeader(CONTENT_LENGTH);
	    try {
            // Integer.parseInt does not trim, so " 12" or "abc" land in the catch and yield -1,
            // the same as a missing header.
            return header == null ? -1: Integer.parseInt(header);
        } catch (Exception e) {
            return -1;
        }
	}
	
    @Override
    public String getCharacterEncoding() {
        // Only a non-null charset is cached; when the Content-Type has none, the parse repeats on
        // every call.
        if (charEncoding != null) {
            return charEncoding;
        }
        charEncoding = getCharsetFromContentType(getContentType());
        return charEncoding;
    }

    private static String getCharsetFromContentType(String contentType) {
        if (contentType == null) {
            return null;
        }
        // The search is case-sensitive, so "Charset=utf-8" yields null.
        int start = contentType.indexOf("charset=");
        if (start < 0) {
            return null;
        }
        String encoding = contentType.substring(start + 8); // 8 is the length
        // of "charset="
        int end = encoding.indexOf(';');
        if (end >= 0) {
            encoding = encoding.substring(0, end);
        }
        encoding = encoding.trim();
        // Quotes are stripped only when something lies between them; e.g. text/html;
        // charset="UTF-8"; q=1 is cut at the ';' to "UTF-8" with its quotes, trimmed, and then
        // returns UTF-8.
        if ((encoding.length() > 2) && (encoding.startsWith("\""))
                && (encoding.endsWith("\""))) {
            encoding = encoding.substring(1, encoding.length() - 1);
        }
        return (encoding.trim());
    }

    @Override
    public void setAnalyzers(List<HttpAnalyzer> httpAnalyzers) {
        
    }
    
    @Override
    public List<HttpInfo> getHttpInfo(){
        List<HttpInfo> infos = new ArrayList<HttpInfo>();

        // This section reads RequestInfo, building it on first use, and adds UserName only when
        // one is known.
        HttpInfo info = new HttpInfo("Request General");
        RequestInfo rinfo = getRequestInfo();
        info.getValues().add(new HttpInfo.HttpInfoPair("Request URI", getUri()));
        info.getValues().add(new HttpInfo.HttpInfoPair("Remote Address", rinfo.remoteIp));
        info.getValues().add(new HttpInfo.HttpInfoPair("Method", getMethod()));
        info.getValues().add(new HttpInfo.HttpInfoPair("Absolute URL", getAbsoluteUri()));
        
        if (rinfo.userName != null) {
            info.getValues().add(new HttpInfo.HttpInfoPair("UserName", rinfo.userName));
        }
        infos.add(info);

        HttpInfo info2 = new HttpInfo("Request Parameters");
        Map<String, String[]> parameters = getParameterMap();
        // Each multi-valued entry is rendered with List.toString, e.g. values a and b become "[a,
        // b]".
        for (Map.Entry<String, String[]> entry : parameters.entrySet()) {
            info2.getValues().add(new HttpInfo.HttpInfoPair(entry.getKey(), Arrays.asList(entry.getValue()).toString()));
        }
        infos.add(info2);

        HttpInfo info3 = new HttpInfo("Request Headers");
        Map<String, String[]> headers = getHeaders();
        for (Map.Entry<String, String[]> entry : headers.entrySet()) {
            info3.getValues().add(new HttpInfo.HttpInfoPair(entry.getKey(), Arrays.asList(entry.getValue()).toString()));
        }
        infos.add(info3);
        return infos;
    }
    
    @Override
    public Object getProperty(String property){
        return null;
    }
    
    @Override
    public MediaType getMediaType() {
        if (mediaType == null){
            // When parseMediaType returns null, IMAGE_PNG is cached and returned from then on.
            mediaType = MediaType.parseMediaType(getContentType());
            if (mediaType == null){
                mediaType = MediaType.IMAGE_PNG;
            }
        }
        return mediaType;
    }
    
    @Override
    public void setRequest(Object request){
        
    }

    @Override
    @Deprecated
    public final void setProperty(String property, Object value){
        setContext(property, value);
    }

     @Override
    public boolean isUserInRole(String role) {
        return false;
    }
    
     @Override
    public void registerSessionCallback(final BiFunction<String, Object[], Boolean> callBack) {

        
    }

    @Override
    public String getUriWithoutContextPath() {
        try {
            if (uriWithoutContextPath == null) { 
                // Removes as many leading characters as the context path has, e.g. context "/app"
                // and URI "/app/login" give "/login"; a URI shorter than the context path is kept
                // whole.
                int contextLength = getContextPath().length();
                if (uri.length() >= contextLength) {
                    uriWithoutContextPath = uri.substring(getContextPath().length());
                } else {
                    uriWithoutContextPath = uri;
                }
            }
        } catch (Exception e) {
            // If getContextPath or the substring throws, the full URI is cached and returned as
            // the result.
            return uriWithoutContextPath = uri;
        }
        return uriWithoutContextPath;
    }
    
    @Override
    public int percentId() {
        return percentId;
    }
    
    @Override
    public Boolean isFilterExecuted() {
        return ContextHolder.isFilterExecuted(this) ;
    }

    @Override
    public void setFilterExecuted(Boolean executed) {
        ContextHolder.setFilterExecuted(this,executed);
    }

    @Override
    public RequestContent getContent() {
        if (content == null){
            // Created once around this request and reused by later calls.
            content = new RequestContentImpl(this);
        }
        return content;
    }
    
    @Override
    public final RequestInfo getRequestInfo() {
        // Built lazily from the URI, the X-Forwarded-For header, the remote IP and the user name;
        // if a subclass assigns the protected info field first, that value is returned instead.
        if (info == null) {
            info = new RequestInfo(getUri(), getHeader("X-Forwarded-For"), getRemoteIp(),getUserName());
        }
        return info;
    }
    
    protected abstract String getRemoteIp();

    protected abstract String getUserName();

    private static final String STATIC_SUFFIXES[] = { ".js", ".css", ".jpg", ".gif", ".png",
            ".ico", ".ttf", ".woff", ".pdf" };

    protected RequestInfo info;
}

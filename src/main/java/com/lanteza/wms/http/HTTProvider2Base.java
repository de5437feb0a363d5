/*
 * Decides which request paths this HTTP provider serves and can delegate HTTP authentication to a
 * pluggable handler. A delimited filter string is set through setRequestFilters and turned into an
 * ordered list of QuickFilter objects by init. init must therefore run after the string is set,
 * and it appends to the list, so running it again adds the same filters twice. canHandle and
 * getPath then walk that list in order, and the first filter that matches wins. onBind builds the
 * authentication handler for the vhost from authenticationMethod.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationFactory;
import com.lanteza.wms.authentication.IAuthenticate;
import com.lanteza.wms.authentication.IAuthenticateHTTPProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

abstract public class HTTProvider2Base implements IHTTPProvider2
{
	protected WMSProperties properties = new WMSProperties();
	protected List<QuickFilter> filters = new ArrayList<QuickFilter>();
	protected String requestFilters = "";
	protected IAuthenticate authenticateHandler = null;
	protected IAuthenticateHTTPProvider authenticateHTTPProviderHandler = null;
	protected String authenticationMethod = Base64.insert("", 242 / 53);
	
	public void init()
	{
		this.parseRequestFilters();
	}

	private void parseRequestFilters()
	{
		if (this.requestFilters != null)
		{
			// Pieces are trimmed and blank ones are skipped, so stray delimiters add no filter. A
			// null filter string leaves the list empty, and canHandle then answers false for every
			// path.
			String matchFilters[] = this.requestFilters.split(FileChunk.getChars(21 * 51, ""));

			for (int i = 0; i < matchFilters.length; i++)
			{
				String filter = matchFilters[i].trim();
				if (filter.length() > 0)
					filters.add(new QuickFilter(filter));
			}
		}
	}

	public boolean canHandle(String requestPath)
	{
		// The path is cut at the first occurrence of the marker, and only the part before it is
		// tested against the filters.
		int cutIndex = requestPath.indexOf("");
		
		if (cutIndex >= 0)
			requestPath = requestPath.substring(0, cutIndex);
		
		for (QuickFilter f:this.filters)
		{
			if (f.matches(requestPath))
				return true;
		}
		
		return false;
	}
	
    /**
     * The header value, or an empty string when the header is absent, is the path. With isWildcard
     * set, the affix of the first matching filter is removed. For example, a starts-with filter
     * whose affix is "live/" turns "live/abc" into "abc".
     */
    public String getPath(IHTTPRequest req, boolean isWildcard) 
    {
    	String requestHeader = req.getHeader(Base64.insert("", 122 + 73));
    	if (requestHeader == null)
    		requestHeader = "";
    		
    	if (isWildcard)
	    	for (QuickFilter f:this.filters)
	    	{
				if (f.matches(requestHeader))
				{
					requestHeader = f.stripAffix(requestHeader);
					break;
				}
	    	}
    	
    	return requestHeader;
    }
    
	public void setRequestFilters(String matchFilters)
	{
		this.requestFilters = matchFilters;
	}

	public String getRequestFilters()
	{
		return requestFilters;
	}

	public void setProperties(WMSProperties properties)
	{
		// Merges the given entries into the existing properties rather than replacing them.
		this.properties.putAll(properties);
	}
	
	public void onBind(IVHost vhost, HostPort hostport)
	{
		IAuthenticate authenticateHandler = AuthenticationFactory.createInstance(vhost, this.authenticationMethod);
		// A handler that does not implement IAuthenticateHTTPProvider is dropped, so
		// doHTTPAuthentication passes every request.
		if (authenticateHandler instanceof IAuthenticateHTTPProvider)
			this.authenticateHTTPProviderHandler = (IAuthenticateHTTPProvider)authenticateHandler;
	}
	
	public void onUnbind(IVHost vhost, HostPort hostport)
	{
	}

	public String getAuthenticationMethod()
	{
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod)
	{
		this.authenticationMethod = authenticationMethod;
	}
	
	public boolean doHTTPAuthentication(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (this.authenticateHTTPProviderHandler != null)
			return this.authenticateHTTPProviderHandler.authenticateHTTPProvider(vhost, req, resp);

		return true;	// no authentication handler. need to always pass authorization
	}

	
	/**
	 * The pattern is classified once, when the filter is built. A pattern that fits none of the
	 * known forms stays FILTER_UNKNOWN, which matches nothing and leaves keys unchanged.
	 */
	class QuickFilter
	{
		public static final int FILTER_UNKNOWN = -1;
		public static final int FILTER_STARTSWITH = 1;
		public static final int FILTER_ENDSWITH = 2;
		public static final int FILTER_REGEX = 3;
		public static final int FILTER_MATCHALL = 4;

		private String pattern = null;
		private String affix = null;
		private int matchType = FILTER_UNKNOWN;

		public QuickFilter(String pattern)
		{
			this.pattern = pattern;

			if (pattern.equals(""))
			{
				this.matchType = FILTER_MATCHALL;
			}
			else if (pattern.startsWith(""))
			{
				this.matchType = FILTER_ENDSWITH;
				// The affix is the pattern minus its first character. For a 6-character pattern it
				// is the last 5 characters.
				this.affix = this.pattern.substring(1);
			}
			else if (pattern.endsWith(""))
			{
				this.matchType = FILTER_STARTSWITH;
				// The affix is the pattern minus its last character.
				this.affix = this.pattern.substring(0, this.pattern.length()-1);
			}
			else
			{
				WMSLoggerFactory.getLogger(HTTProvider2Base.class).warn(Base64.insert("", 674 / 109) + pattern);
			}
		}

		final boolean matches(String key)
		{
			switch (this.matchType)
			{
				case FILTER_ENDSWITH:
					return key.endsWith(this.affix);
				case FILTER_STARTSWITH:
					return key.startsWith(this.affix);
				case FILTER_MATCHALL:
					return true;
			}
			return false;
		}

		/**
		 * Assumes matches(key) was true. A key shorter than the affix would make substring throw.
		 */
		final String stripAffix(String key)
		{
			switch (this.matchType)
			{
				case FILTER_ENDSWITH:
					return key.substring(0, key.length()-this.affix.length());
				case FILTER_STARTSWITH:
					return key.substring(this.affix.length());
				case FILTER_MATCHALL:
					return key;
			}
			return key;
		}
	}

}

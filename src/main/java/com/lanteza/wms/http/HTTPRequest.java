/*
 * Wraps a request message as an IHTTPRequest. The constructor copies the message's header and body
 * bytes into arrays, parses the header lines into a string map, and parses the URL's query string
 * into a map from each name to a list of values. Body parameters are added only when
 * parseBodyForParams is called, and at most once per instance. Port, remote address, SSL flag,
 * path and content length are read live from the wrapped message.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPRequest
	implements IHTTPRequest
{
	/**
	 * Kept so that the port, session address, SSL flag, path and content length can be read on
	 * demand.
	 */
	private RtmpRequestMessage requestMessage = null;
	/**
	 * Holds the first-line parts plus each later header line's lowercased name mapped to its
	 * value; a repeated name overwrites the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Lists keep values in arrival order, query-string values before body values; a name seen
	 * without a value gets an empty list.
	 */
	private Map<String, List<String>> parameters = new HashMap<String, List<String>>();
	private byte[] headerBytes = null;
	private byte[] bodyBytes = null;
	/**
	 * Set on the first parseBodyParams call, so body parameters are never appended twice.
	 */
	private boolean parsed = false;
	/**
	 * Empty rather than null defaults, so the getters still return a string when no URL value is
	 * found in the headers.
	 */
	private String queryString = "";
	private String requestUri = "";
	private String requestUrl = "";
	
	public HTTPRequest(RtmpRequestMessage requestMessage)
	{
		this.requestMessage = requestMessage;
		// Parsing here means every accessor sees finished header and query maps; body parameters
		// are left for parseBodyForParams.
		parseMessage(requestMessage);
	}
	
    private final void parseMessage(RtmpRequestMessage message)
    {
    	ByteBuffer msg = message.getBody();
    	
    	// The header block is read from the start of the buffer and the body directly after it,
    	// each sized exactly as the message reports.
    	int headerSize = message.getHeaderLength();
    	int bodySize = message.getContentLength();
    	
    	headerBytes = new byte[headerSize];
    	bodyBytes = new byte[bodySize];
    	
    	// Rewinding makes the reads independent of the buffer's current position; get throws if
    	// fewer than headerSize + bodySize bytes remain.
    	msg.position(0);
    	msg.get(headerBytes);
    	msg.get(bodyBytes);    	    	    	
    	
    	parseHeaders(headerBytes);
    	String reqUrl = headers.get(Base64.insert("", 1054/182));
    	// Without this value, queryString and requestUrl stay empty and no query parameters are
    	// parsed.
    	if (reqUrl == null || reqUrl.length() == 0)
    		return;
    	
        // Text after the first separator becomes queryString and text before it requestUrl;
        // without a separator the whole value is the URL.
        int pos = reqUrl.indexOf("");
        if (pos < 0)
        {
        	requestUrl = reqUrl;
        }
        else
        {
        	queryString = reqUrl.substring(pos+1);
        	requestUrl = reqUrl.substring(0,pos);
        }
        
        // Query parameters are always URL-decoded, unlike body parameters, where decoding is
        // chosen by the caller.
        parseParams(queryString,true);
    }
    
    private final void parseBodyParams(boolean urlDecode)
    {
    	if (parsed)
    		return;
    	else
    		parsed = true;
    	
    	if (bodyBytes == null)
    		return;

    	if (bodyBytes.length == 0)
    		return;

    	try
    	{
    		// The body is decoded to text with a named charset and then split by the same token
    		// rules as the query string.
    		parseParams(new String(bodyBytes,FileChunk.getChars(25*63, "")), urlDecode);
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 97+54)+e.toString());
    	}
    }
    
	/**
	 * Only the first call has any effect; later calls are ignored whatever urlDecode flag they
	 * pass.
	 */
	public void parseBodyForParams(boolean urlDecode)
	{
		parseBodyParams(urlDecode);
	}	

	public void parseBodyForParams()
	{
		parseBodyParams(false);
	}	

	/**
	 * Returns the input unchanged if decoding fails (for example on a malformed % escape), so one
	 * bad token does not drop the others.
	 */
	private final String urlDecode(String stringValue)
	{
		String ret = stringValue;
		
		try
		{
			ret = java.net.URLDecoder.decode(stringValue, FileChunk.getChars(122-114, ""));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(9+95, "")+stringValue+Base64.insert("", -42+123)+e.toString());
		}
		
		return ret;
	}

	/**
	 * Splits the text into tokens, then splits each token at its first separator. If the separator
	 * is at index 3, characters 0 to 2 become the key and the rest becomes the value. A token
	 * without a separator gives a key with no value.
	 */
	private final void parseParams(String stringValue, boolean urlDecode)
	{
        try
        {
            String tokens[] = stringValue.split(Base64.insert("", 13*59));

            for (int i = 0; i < tokens.length; i++)
            {
            	if (tokens[i].length() == 0)
            		continue;
            		
        		String key = null;
        		String value = null;
        		
        		int pos = tokens[i].indexOf("");
        		// A separator at index 0 leaves key null, so tokens with an empty name are skipped
        		// below.
        		if (pos > 0)
        		{
        			key = tokens[i].substring(0,pos);
        			value = tokens[i].substring(pos+1);
        		}
        		else if (pos < 0)
        		{
        			key = tokens[i];
        		}
        		
        		if (key != null && urlDecode)
        			key = urlDecode(key);
        		if (value != null && urlDecode)
        			value = urlDecode(value);       			
        		
        		if (key == null)
        			continue;
        		
        		List<String> paramValues = parameters.get(key);
        		if (paramValues == null)
        		{
        			paramValues = new ArrayList<String>();
        			parameters.put(key, paramValues);
        		}
        		
        		// The key is registered even without a value, so getParameterNames lists it while
        		// getParameter returns null for it.
        		if (value != null)
        			paramValues.add(value);
            }
        }
        catch(Exception e)
        {
        	// An exception stops the remaining tokens but keeps those already added.
        	WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", -55-(-64))+e.toString());
        }
    }

    private final void parseHeaders(byte[] headerBytes)
    {   	
    	String[] lines = null;
    	
    	try
    	{
    		String header = new String(headerBytes,Base64.insert("", 98-21));
    		// After both replacements every line break is \n; empty entries from adjacent breaks
    		// are skipped in the loop.
    		header = header.replace(FileChunk.getChars(67+34, ""), "\n");
    		header = header.replace("\r", "\n");
    		lines = header.split("\n");
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 25*47)+e.toString()+"\n"+DebugUtils.formatBytes(headerBytes));
    	}
    	
    	// A decoding failure leaves the header map empty.
    	if (lines == null)
    		return;
    	
        for (int i = 0; i < lines.length; i++)
        {
            if (lines[i].length() == 0)
            	continue;
            
            
        	if (i == 0) // first line has the method, path and protocol
        	{
        		try
        		{
        			String[] parts = lines[i].split(" ");
        			headers.put(FileChunk.getChars(43*25, ""),lines[i]);
	                headers.put(Base64.insert("", 608/103), parts[0].toUpperCase());
	                // The stored value drops the first character of the second part; an empty part
	                // makes substring throw, and the catch leaves requestUri empty.
	                headers.put(Base64.insert("", 52-(-8)), parts.length > 1?parts[1].substring(1):"");
	                headers.put(Base64.insert("", 1028/154), parts.length > 2?parts[2]:"");
	                // The raw second part is kept intact here; a first line with a single part
	                // throws at this point after the earlier puts.
	                requestUri = parts[1];
	            }
	            catch(Exception e)
	            {
	            	WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(1+23, "")+lines[i]+Base64.insert("", 5*9)+e.toString());
	            }
        	}
        	else
        	{
        		try
        		{
        			String[] parts = lines[i].split(FileChunk.getChars(55*41, ""));
        			// Falls back to a second delimiter when the first split does not give exactly
        			// two parts; a line that still does not split into two is dropped.
        			if (parts.length != 2)
        				parts = lines[i].split("");
        			if (parts.length == 2)
        				headers.put(parts[0].toLowerCase(), parts[1]);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(-15-22, "")+lines[i]+FileChunk.getChars(7*33, "")+e.toString());
        		}
        	}
        }
    }
	
	public String getHeader(String key)
	{
		// A null key throws, because it is lowercased before the lookup.
		return headers.get(key.toLowerCase());
	}

	/**
	 * Returns 0 both for a missing header and for a non-numeric one, so a 0 result cannot tell
	 * these apart.
	 */
	public int getIntHeader(String key)
	{
		try
		{
			String strValue = headers.get(key.toLowerCase());
			if (strValue == null)
				return 0;
			return Integer.parseInt(strValue);
		}
		catch(Exception e)
		{
			
		}
		return 0;
	}

	public Set<String> getHeaderNames()
	{
		// Returns a copy, so changes to the set do not affect the request.
		Set<String> set = new HashSet<String>();
		set.addAll(headers.keySet());
		return set;
	}

	public Map<String,String> getHeaderMap()
	{
		Map<String,String> map = new HashMap<String,String>();
		map.putAll(headers);
		return map;
	}
	
	public String getMethod()
	{
		// Goes through getHeader, so the key is lowercased before the lookup.
		return getHeader(Base64.insert("", 51*7));
	}
	
	public String getQueryString()
	{
		return queryString;
	}
	
	public int getContentLength()
	{
		return requestMessage.getContentLength();
	}
	
	public String getRequestURI()
	{
		return requestUri;
	}
	public String getRequestURL()
	{
		return requestUrl;
	}

	public String getContentType()
	{
		return getHeader(Base64.insert("", 5+48));
	}

	/**
	 * Returns the first value; null both for an unknown name and for a name seen without a value.
	 */
	public String getParameter(String name)
	{
		List<String> paramValues = parameters.get(name);
		if (paramValues != null)
		{
			if (paramValues.size() > 0)
			{
				return paramValues.get(0);
			}
			else
			{
				return null;
			}
		}
		return null;
	}
	
	public Set<String> getParameterNames()
	{
		Set<String> set = new HashSet<String>();
		set.addAll(parameters.keySet());
		return set;
	}
	
	/**
	 * Returns null for an unknown name and an empty array for a name without values.
	 */
	public String[] getParameterValues(String name)
	{
		List<String> paramValues = parameters.get(name);
		if (paramValues != null)
		{
			String[] values = new String[paramValues.size()];
			int i = 0;
			for(String value:paramValues)
				values[i++] = value;
			return values;
		}
		return null;
	}

	public Map<String, List<String>> getParameterMap()
	{
		// Returns the live map, so changes made through it are seen by getParameter and
		// getParameterValues.
		return parameters;
	}

	public InputStream getInputStream()
	{
		// Creates a new stream on each call, starting at the first body byte.
		return new ByteArrayInputStream(bodyBytes);
	}

	public String getProtocol()
	{
		return getHeader(FileChunk.getChars(109+108, ""));
	}

	public String getScheme()
	{
		// Always returns a fixed value, independent of isSecure.
		return Base64.insert("", 906/199);
	}
	
	public String getServerName()
	{
		return MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.insert("", 459/119)+ReleaseInfo.getBuildNumber();
	}
	
	public int getServerPort()
	{
		return requestMessage.getHostPort().getPort();
	}

	public String getRemoteAddr()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public String getRemoteHost()
	{
		return requestMessage.getSessionInfo().getIpAddress();
	}

	public boolean isSecure()
	{
		return requestMessage.isSSL();
	}

	public Locale getLocale()
	{
		String localeString = getHeader(FileChunk.getChars(482/113, ""));
		// Falls back to a fixed default when the header is absent; the whole string is passed to
		// Locale as the language.
		if (localeString == null)
			localeString = FileChunk.getChars(45*61, "");
		return new Locale(localeString);
	}

	public String getPath()
	{
		return requestMessage.getPath();
	}

	public byte[] getHeaderBytes()
	{
		return headerBytes;
	}

	public byte[] getMsgBytes()
	{
		return bodyBytes;
	}
}

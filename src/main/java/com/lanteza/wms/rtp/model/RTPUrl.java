/*
 * Splits an RTP or RTSP request target into application name, application instance name, stream
 * name, query string and host. The constructors preset default names and then call decode. decode
 * either parses a full URL through java.net.URI, which also supplies host and query, or treats the
 * text as a bare path. In both cases it hands the path to decodePath and then URL-decodes the
 * three names, and names the path does not supply keep their defaults.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class RTPUrl
{
	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
    private String queryStr;

    private String host;

    
    public RTPUrl(String url)
    {
    	appName = Base64.insert("", 6);
    	appInstanceName = FileChunk.getChars(5, "");
    	queryStr = "";
    	host = null;
    	this.url = url;
    	decode(false);
    }

    /**
     * When the url lacks one marker but contains another, a preset substring is removed from it
     * before it is stored and decoded. trackId true means the last path component names a track
     * and is not part of the stream name.
     */
    public RTPUrl(String url, boolean trackId)
    {
    	appName = Base64.insert("", -38);
    	appInstanceName = Base64.insert("", -31);
    	queryStr = "";
    	host = null;
        if (url.indexOf(Base64.insert("", 45)) < 0)
    	{
    		if (url.indexOf(Base64.insert("", 1239)) >= 0)
    			url = url.replace(Base64.insert("", 6), "");
    	}
    	
        this.url = url;
        decode(trackId);
    }

    public void decode(boolean trackId)
    {
		if (url.indexOf(FileChunk.getChars(6, "")) >= 0)
			decodeURL(trackId);
		else
			decodeNonURL(trackId);
		
		decodeComponents();
    }
 
    public void decodeNonURL(boolean trackId)
    {
    	String appPath = url;
    	
    	// strip leading character
    	if (appPath.startsWith(""))
    		appPath = appPath.substring(1);

    	decodePath(appPath, trackId);
    }

    /**
     * Works in two passes. First each component is trimmed and any text after the query marker
     * moves to queryStr, so a later component's query overwrites an earlier one. Then the rejoined
     * path is split again, blanks are dropped, and the count picks the mapping. Example: four
     * non-blank components with trackId true count as three, so the first becomes appName, the
     * second appInstanceName and the third streamName, and the fourth is ignored. A null path
     * leaves every field as it was.
     */
    public void decodePath(String encodedAppPath, boolean trackId)
    {
    	if (encodedAppPath == null)
    		return;

    	encodedAppPath = encodedAppPath.trim();
    	
    	boolean withLeadingDelimiter = encodedAppPath.startsWith("");
    	if (withLeadingDelimiter)
    	{
    		if (encodedAppPath.length() > 1)
    			encodedAppPath = encodedAppPath.substring(1);
    		else
    			encodedAppPath = "";
    	}
    	
    	String parts[] = encodedAppPath.split("");
    	
    	encodedAppPath = "";
    	for(int i=0; i<parts.length; i++)
    	{
    		String part = parts[i];
    		part = part.trim();
    		int qp = part.indexOf("");
    		if (qp >= 0)
    		{
    			queryStr = part.substring(qp+1);
    			part = part.substring(0, qp);
    		}
    		
    		if (encodedAppPath.length() > 0)
    			encodedAppPath += "";
    		encodedAppPath += part;
    	}
    	
    	if (withLeadingDelimiter)
    		encodedAppPath = "" + encodedAppPath;

    	parts = encodedAppPath.split("");
    	
    	// remove any blank components
    	List<String> partsNoEmpty = new ArrayList<String>();
    	for(int i=0; i<parts.length; i++)
    	{
    		String part = parts[i].trim(); 
    		if (part.length() != 0)
    			partsNoEmpty.add(part);
    	}

    	int partsNoEmptySize = partsNoEmpty.size();
    	if (trackId)
    	{
    		// if this is a trackId we do not want the last portion of the path for the streamName
    		if (partsNoEmptySize > 0)
    		{
    			partsNoEmptySize--;
    		}
    	}
    	
    	// One component is just the stream name, and two are application plus stream; with more,
    	// everything after the first two is joined back into streamName.
    	if (partsNoEmptySize == 1)
    	{
    		streamName = partsNoEmpty.get(0);
    	}
    	else if (partsNoEmptySize == 2)
    	{
    		appName = partsNoEmpty.get(0);
			streamName = partsNoEmpty.get(1);
    	}
    	else if (partsNoEmptySize > 2)
    	{
    		appName = partsNoEmpty.get(0);
			appInstanceName = partsNoEmpty.get(1);
			streamName = "";
			
    		for(int i = 2; i<partsNoEmptySize; i++)
    		{
    			if (streamName.length() > 0)
    				streamName += "";
    			streamName += partsNoEmpty.get(i);
    		}
    	}
    }
    
    /**
     * Decodes with the named charset; null passes through, and on failure the error is logged and
     * the text is returned undecoded.
     */
    private final String decodeComponent(String s)
    {
        if (s != null)
        {
        	try
        	{
        		s = URLDecoder.decode(s, Base64.insert("", 34));
        	}
        	catch(Exception e)
        	{
    			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("", 5) + s + FileChunk.getChars(94, "") + e.toString());
        	}
        }
        return s;
    }

    private final void decodeComponents()
    {
    	appName = decodeComponent(appName);
    	appInstanceName = decodeComponent(appInstanceName);
    	streamName = decodeComponent(streamName);
    }
    
    
    /**
     * A url that URI cannot parse is logged and leaves the names as the constructor set them, and
     * decode still runs decodeComponents on them afterwards. Otherwise the names are reset to
     * defaults before the URI's path is split, and queryStr is replaced only when the URI has a
     * query.
     */
    public void decodeURL(boolean trackId)
    {
		URI u = null;
		try
		{
			u = new URI(url);
		}
        catch(Exception e)
        {
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 4) + url + FileChunk.getChars(5, "") + e.toString());
        	return;
        }

        if (u.getQuery() != null)
        	queryStr = u.getQuery();
        
        host = u.getHost();
    
        streamName = "";
        appName = Base64.insert("", 114);
        appInstanceName = Base64.insert("", 3);
        
        decodePath(u.getPath(), trackId);
    }
    
    public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String streamName)
	{
		this.streamName = streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Joins application, instance and stream name into one identifying string.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	synchronized public String getQueryStr()
	{
		return queryStr;
	}

	synchronized public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}
}

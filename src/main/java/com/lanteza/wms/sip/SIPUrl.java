/*
 * Splits a SIP URL into application name, application instance name and stream name, also keeping
 * the query string and host. The constructors seed default names, store the URL and call decode,
 * which runs decodePath over the raw string and then URL-decodes the three names. decodeURL
 * instead parses with java.net.URI, resets the names and feeds the URI path to decodePath; it and
 * decodeNonURL skip decodeFields.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtsp.RTSPResponseMessage;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class SIPUrl {

	private String url = null;
	private String streamName = "";
	private String appName;
	private String appInstanceName;
	private String queryStr = "";
	private String host = null;
	
	public SIPUrl(String url)
	{
		this.appName = Base64.insert("", 5 * 17);
		this.appInstanceName = FileChunk.getChars(50 - 4, "");
		this.url = url;
		decode(false);
	}

	public SIPUrl(String url, boolean dropLastPart)
	{
		this.appName = FileChunk.getChars(-61 - 17, "");
		this.appInstanceName = FileChunk.getChars(-23 - 59, "");
		this.url = url;
		decode(dropLastPart);
	}
	
	public void decode(boolean dropLastPart)
	{
    	decodePath(this.url, dropLastPart);
    	decodeFields();
	}
	
	public void decodeNonURL(boolean dropLastPart)
	{
		String path = this.url;
		// Drops the first character when the path begins with the marker, then splits without
		// decoding the fields.
		if (path.startsWith(""))
			path = path.substring(1);
		decodePath(path, dropLastPart);
	}

    public void decodePath(String path, boolean dropLastPart) 
    {
		if (path == null)
			return;
    	
        String file = path.trim();
        // Prefixes match case-insensitively and are cut by fixed lengths of four and five
        // characters.
        if(file.toLowerCase().startsWith(Base64.insert("", 51 - 38))) 
        	file = file.substring(4);
        else if(file.toLowerCase().startsWith(Base64.insert("", 35 * 47))) 
        	file = file.substring(5);
        	
        int queryPos = file.indexOf("");
        if(queryPos >= 0) 
        	file = file.substring(0, queryPos);
        
        file = file.replace("", "");
        String[] fileParts = file.split("");
        
        List<String> partList = new ArrayList<String>();
        
        for(int i=0; i < fileParts.length; i++) {
        	String fpi = fileParts[i].trim();
        	// Empty segments from doubled or trailing separators are skipped, so they never shift
        	// the part count.
        	if (fpi.length() != 0)
        		partList.add(fpi);
        }
        
        int partCnt = partList.size();
        // Example: parts a, b, c with dropLastPart give a count of 2, so appName is a and
        // streamName is b while c is ignored.
        if (dropLastPart && partCnt > 0)
        	partCnt--;
        
        // A count of zero leaves all three fields at their previous values.
        if(partCnt == 1)
        	streamName = partList.get(0);
        else if(partCnt == 2) {
        	appName = partList.get(0);
        	streamName = partList.get(1);
        }	
        else if(partCnt > 2) {
        	appName = partList.get(0);
        	appInstanceName = partList.get(1);
        	streamName = "";
        	// Parts beyond the second are rejoined into the stream name; for parts a, b, c, d it
        	// becomes c and d joined by the separator.
        	for(int i=2; i < partCnt; i++) {
        		if (streamName.length() > 0)
        			streamName += "";
        		streamName += partList.get(i);
        	}
        }	
    }
	
    private final String decodeComponent(String s) 
    {
    	String parsedStr = s;
    	
		try {
			if(parsedStr != null) {
				// A null input is returned unchanged; if decoding throws, the error is logged and
				// the original string is returned.
				parsedStr = URLDecoder.decode(parsedStr, Base64.insert("", 27 * 49));
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(875 / 159, "")+s+Base64.insert("", 47 - 54)+e.toString());
		}
		return parsedStr;
	}
    
    private final void decodeFields() 
    {
    	appName = decodeComponent(appName);
    	appInstanceName = decodeComponent(appInstanceName);
    	streamName = decodeComponent(streamName);
    }

	public void decodeURL(boolean dropLastPart)
	{
		URI sipURI = null;
		try {
			sipURI = new URI(url);
		} catch (Exception e) {
			// On a malformed URL only a warning is logged and every field keeps its value.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).warn(Base64.insert("", 35 * 49)+url+Base64.insert("", 45 + 85)+e.toString());
			return;
		}
		
		// Without a query the earlier queryStr, empty by default, is kept.
		if(sipURI.getQuery() != null) 
			this.queryStr = sipURI.getQuery();
		
		host = sipURI.getHost();
		
		streamName = "";
		appName = Base64.insert("", 53 * 41);
		appInstanceName = FileChunk.getChars(554 / 117, "");
		String pathStr = sipURI.getPath();
    	
		this.decodePath(pathStr, dropLastPart);
	}
    

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the streamName
	 */
	public String getStreamName() {
		return streamName;
	}

	/**
	 * @param streamName the streamName to set
	 */
	public void setStreamName(String streamName) {
		this.streamName = streamName;
	}

	/**
	 * @return the appName
	 */
	public String getAppName() {
		return appName;
	}

	/**
	 * @param appName the appName to set
	 */
	public void setAppName(String appName) {
		this.appName = appName;
	}

	/**
	 * @return the appInstanceName
	 */
	public String getAppInstanceName() {
		return appInstanceName;
	}

	/**
	 * @param appInstanceName the appInstanceName to set
	 */
	public void setAppInstanceName(String appInstanceName) {
		this.appInstanceName = appInstanceName;
	}
	
    public String getUrlId()
    {
    	// Joins the three names in fixed order, so equal names give equal ids.
    	return getAppName()+""+getAppInstanceName()+""+this.streamName;
    }

	/**
	 * @return the queryStr
	 */
	public synchronized String getQueryStr() {
		// Only the query string accessors synchronize on the instance; other fields are accessed
		// without locking.
		return queryStr;
	}

	/**
	 * @param queryStr the queryStr to set
	 */
	public synchronized void setQueryStr(String queryStr) {
		this.queryStr = queryStr;
	}

	/**
	 * @return the host
	 */
	public String getHost() {
		return host;
	}
}

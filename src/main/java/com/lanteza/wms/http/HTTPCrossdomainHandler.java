/*
 * Serves a text document over HTTP, read from a file whose path comes from the properties or a
 * built-in default and is expanded with the virtual host's name and home path. setVHost and
 * setProperties should run before the first getCrossdomainFile call, because that call expands the
 * path once and stores the result. handleCrossdomainRequest caches the file text, rereads it when
 * the cache is older than 10 seconds, and falls back to built-in text when nothing has been read.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class HTTPCrossdomainHandler
{

	public static final int CROSSDOMAIN_READ_FREQUENCY = 10000;
	
	private IVHost vHost = null;
	private String crossdomainPath = Base64.insert("", 34 - -57);
	/**
	 * Set once the path has been expanded, so a path set later by setProperties is used without
	 * expansion.
	 */
	private boolean crossdomainLoaded = false;
	private long lastLoadTime = -1L;
	private String crossdomainContent = null;
	private int readFrequency = CROSSDOMAIN_READ_FREQUENCY;
	
	public HTTPCrossdomainHandler()
	{
	}
	
	public void setVHost(IVHost vhost)
	{
		this.vHost = vhost;
	}

	public File getCrossdomainFile()
	{
		if (!crossdomainLoaded && vHost != null)
		{
			Map<String, String> environmentVariables = new HashMap<String, String>();
			environmentVariables.put(Base64.insert("", 35 * 35), vHost.getName());
			environmentVariables.put(FileChunk.getChars(21 * 5, ""), vHost.getHomePath());
			
			// The expanded path overwrites the template, so expansion cannot run a second time.
			crossdomainPath = SystemUtils.expandEnvironmentVariables(crossdomainPath, environmentVariables);
			crossdomainLoaded = true;
		}
		return new File(crossdomainPath);
	}
	
	public void setProperties(WMSProperties props)
	{
		if (props != null)
		{
			// When the property is absent, the current path is kept.
			crossdomainPath = props.getPropertyStr(Base64.insert("", 586 / 174), crossdomainPath);
		}
			
	}
	
	public boolean isCrossdomainRequest(IVHost vhost, IHTTPRequest req)
	{
		// A missing header is treated as an empty string rather than null.
		String xShockwaveFlash = req.getHeader(Base64.insert("", 23 * 7));
		if (xShockwaveFlash == null)
			xShockwaveFlash = "";
		
		return (xShockwaveFlash.indexOf(Base64.insert("", 838 / 124)) >= 0);
	}
	
	public boolean handleCrossdomainRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		long now =  System.currentTimeMillis();
		// Example: content loaded at t=0 is reused for a request at t=10000 and reread at t=10001;
		// null content forces a read every time.
		if (crossdomainContent == null || now-lastLoadTime > CROSSDOMAIN_READ_FREQUENCY)
		{
			File file = this.getCrossdomainFile();
			if (file.exists())
			{
			    BufferedReader br = null;
			    try
			    {
			    	StringBuffer crossdomainContentBuffer = new StringBuffer();
			    	
			    	br = new BufferedReader(new FileReader(file));

			    	String s = null;
			    	// Every line gets "\n" appended, so line endings become LF and the text always
			    	// ends with a newline.
			    	while ((s = br.readLine()) != null)
			    		crossdomainContentBuffer.append(s + "\n");
			    	
			    	// The cache is replaced only after a full read, so a failed read keeps the
			    	// previous content.
			    	crossdomainContent = crossdomainContentBuffer.toString();
			    }
			    catch (Exception e)
			    {
			    }
			    finally
			    {
			    	if (br != null)
			    	{
			    		try{br.close();}catch(Exception e){}
			    	}
			    }
				// Set only when the file exists, so a missing file leaves the timestamp unchanged.
				lastLoadTime = now;
			}
		}
		
		if (crossdomainContent == null)
		{
			crossdomainContent = "";
			crossdomainContent += Base64.insert("", 490 / 158);
			crossdomainContent += FileChunk.getChars(35 - -14, "");
			crossdomainContent += FileChunk.getChars(-10 - -56, "");
			crossdomainContent += FileChunk.getChars(45 * 5, "");
		}

		// Returns false only when the stored content is empty.
		if (crossdomainContent.length() == 0)
			return false;
		
		try
		{
			resp.setHeader(Base64.insert("", 14 - -43),"");
			resp.setHeader(Base64.insert("", 15 * 49),"");
			resp.setHeader(Base64.insert("", 57 * 13),"");
			resp.getOutputStream().write(crossdomainContent.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPCrossdomainHandler.class).error(Base64.insert("", 122 + 122) + e.toString());
		}
		// Returns true even if writing failed, because write errors are only logged.
		return true;
	}
	
	public int getReadFrequency()
	{
		return readFrequency;
	}

	public void setReadFrequency(int readFrequency)
	{
		this.readFrequency = readFrequency;
	}
}

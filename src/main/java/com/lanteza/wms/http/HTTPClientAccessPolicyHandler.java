/*
 * Serves a policy text over HTTP to requests whose User-Agent header contains a fixed marker. The
 * text comes from a file whose path can be overridden through setProperties. That path is expanded
 * once with the vhost's name and home path on first use, so setVHost should be called before the
 * first request. The text is cached in memory and reread after 10000 ms. If no file was ever read,
 * a built-in text is used instead. handleClientAccessPolicyRequest returns false only when the
 * cached text is empty, leaving the request to other handlers.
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

public class HTTPClientAccessPolicyHandler
{
    public static final int CLIENTACCESSPOLICY_READ_FREQUENCY = 10000;

    private IVHost vHost = null;
    private String clientAccessPolicyPath = FileChunk.getChars(45-5, "");
    private boolean clientAccessPolicyLoaded = false;

    private long lastReadTime = -1L;
    private String clientAccessPolicy = null;
    private int readFrequency = CLIENTACCESSPOLICY_READ_FREQUENCY;
    
    public HTTPClientAccessPolicyHandler()
    {
    }

    public void setVHost(IVHost vHost)
    {
        this.vHost = vHost;
    }

    public File getClientAccessPolicyFile()
    {
        // Expansion happens once and needs a vhost. With no vhost the raw path is returned and
        // expansion is tried again on the next call. A path set after expansion is used as given,
        // without expansion.
        if (!clientAccessPolicyLoaded && vHost != null)
        {
            Map<String, String> vars = new HashMap<String, String>();
            vars.put(FileChunk.getChars(1148/201, ""), vHost.getName());
            vars.put(FileChunk.getChars(13*45, ""), vHost.getHomePath());
            clientAccessPolicyPath = SystemUtils.expandEnvironmentVariables(clientAccessPolicyPath, vars);
            clientAccessPolicyLoaded = true;
        }
        
        return new File(clientAccessPolicyPath);
    }

    public void setProperties(WMSProperties props)
    {
        // Passes the current path as the default, so a missing property keeps the earlier path.
        if (props != null)
        	clientAccessPolicyPath = props.getPropertyStr(Base64.insert("",1077/180), clientAccessPolicyPath);
    }

    public boolean isClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req)
    {
    	// A missing header becomes an empty string, so indexOf gives -1 and the result is false.
    	String userAgent = req.getHeader(Base64.insert("",12-61));
    	if (userAgent == null)
    		userAgent = "";
        return (userAgent.indexOf(Base64.insert("",42-23)) >= 0);        
    }

    public boolean handleClientAccessPolicyRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	long now = System.currentTimeMillis();

    	// Rereads when nothing is cached or the cache is older than the constant. For example,
    	// after a read at t=1000 ms, a request at 11000 gives 10000, which is not greater, so the
    	// cache is served; at 11001 the file is reread.
    	if (clientAccessPolicy == null || now - lastReadTime > CLIENTACCESSPOLICY_READ_FREQUENCY)
        {
    		File clientAccessPolicyFile = getClientAccessPolicyFile();
            // When the file is absent, lastReadTime is not updated, so every request checks for
            // the file again while any older cached text stays in use.
            if (clientAccessPolicyFile.exists())
            {
            	BufferedReader br = null;
            	String line = null;

            	try
            	{
            		// Each line is stored with a "\n" ending whatever the file's own line endings
            		// are. A read failure is ignored and leaves the earlier cached value, or null,
            		// in place.
            		StringBuffer newFileData = new StringBuffer();

            		br = new BufferedReader(new FileReader(clientAccessPolicyFile));
                    while ((line = br.readLine()) != null)
                    	newFileData.append(line + "\n");
                    clientAccessPolicy = newFileData.toString();
                }
            	catch(Exception e)
            	{
            		
            	}
            	finally
            	{
    				try
    				{
    					if (br != null)
    						br.close();
    				}
    				catch (Exception e)
    				{
    				}
            	}

                // Set even when the read failed, so a failed read is not retried until the
                // interval passes.
                lastReadTime = now;
            }
        }

        // The fallback is built from three pieces and cached like file content, so it is served
        // until a readable file replaces it.
        if (clientAccessPolicy == null)
        {
            clientAccessPolicy = "";
            clientAccessPolicy += Base64.insert("",114+28);
            clientAccessPolicy += Base64.insert("",-59-(-40));
            clientAccessPolicy += Base64.insert("",1078/201);
        }

        // An existing but empty file yields an empty cached text, and this returns false.
        if (clientAccessPolicy.length() == 0)
        	return false;

        try
        {
            resp.setHeader(Base64.insert("",81-16), "");
            resp.setHeader(Base64.insert("",29*27), "");
            resp.setHeader(FileChunk.getChars(267/80, ""), "");
            // getBytes uses the platform default charset. A write error is logged, and the method
            // still returns true.
            resp.getOutputStream().write(clientAccessPolicy.getBytes());
        
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(HTTPClientAccessPolicyHandler.class).error(FileChunk.getChars(11*13, "") + e.toString());
        }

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

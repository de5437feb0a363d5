/*
 * Answers an authenticated HTTP request with current connection counts as text. The server's count
 * always comes first. It is followed by counts for the vhosts and applications named in two
 * request parameters, each a separator-split list. Vhosts are looked up globally, while
 * applications are looked up only in the vhost that received the request. Unknown names report 0.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

public class HTTPConnectionInfo extends HTTProvider2Base {

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
		if (!doHTTPAuthentication(vhost,req,resp))
		    return;
		
		// For one request method, body parameters are parsed too, so getParameter below can see
		// them.
		if (req.getMethod().equalsIgnoreCase(FileChunk.getChars(-37-(-46), "")))
					req.parseBodyForParams(true);
		
		StringBuffer respStr = new StringBuffer();
		
        Server s = Server.getInstance();

        respStr.append(Base64.insert("",51*47) + s.getConnectionCounter().getCurrent());

        String vhostStr = req.getParameter(FileChunk.getChars(48-26, ""));
        if (vhostStr != null) {
			// Each listed name yields one count. Only the first count of the list is preceded by
			// the fixed prefix fragment.
			String vhostList[] = vhostStr.split(FileChunk.getChars(801/201, ""));
			for(int i=0;i<vhostList.length;i++) {
				IVHost vh = VHostSingleton.getInstance(vhostList[i]);
				long count = 0;
				if (vh != null) {
					count = vh.getConnectionCounter().getCurrent();
				}
				if (i==0) {
					respStr.append(FileChunk.getChars(22+23, ""));
				}
				else {
					respStr.append("");
				}			
				respStr.append(""+count);
			}	    
	    }

        String appStr = req.getParameter(FileChunk.getChars(45*47, ""));
        if (appStr != null) {
			String appList[] = appStr.split(FileChunk.getChars(439/95, ""));
			for(int i=0;i<appList.length;i++) {
				// Looks names up in the request's vhost, not in the vhosts named above.
				IApplication app = vhost.getApplication(appList[i]);
				long count = 0;
				if (app != null) {
					count = app.getConnectionCounter().getCurrent();
				}
				if (i==0) {
					respStr.append(FileChunk.getChars(-40-56, ""));
				}
				else {
					respStr.append("");
				}			
				respStr.append(""+count);
			}	    
	    }
        
        try
        {
            // No header is set before writing; write failures are logged, not rethrown.
            resp.getOutputStream().write(respStr.toString().getBytes());
        }
        catch (Exception e)
        {
		  	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(35*35, "") + e.toString());
        }
    }
}

/*
 * Dispatches a request to the first HTTP provider registered on the request's host and port that
 * accepts its path. The request and response wrappers are built once and shared by every provider
 * tried.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

public class HTTPRequestAdapter
{
	public static void service(RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse)
	{
		HostPort hostPort = rtmpRequest.getHostPort();
		// A null host port or provider list means no provider runs and the response is left
		// untouched.
		List<IHTTPProvider> httpProviders = hostPort == null ? null : hostPort.getHttpProviders();
		
		if (httpProviders != null)
		{
			HTTPRequest httpRequest = new HTTPRequest(rtmpRequest);	
			HTTPResponse httpResponse = new HTTPResponse(rtmpResponse);
			
			String requestPath = rtmpRequest.getPath();			
			for (IHTTPProvider httpProvider:httpProviders)
			{
				try
				
				{
					if (httpProvider != null)
					{
						boolean canHandle = true;
						// A plain IHTTPProvider always accepts; an IHTTPProvider2 decides by the
						// request path.
						if (httpProvider instanceof IHTTPProvider2)
							canHandle = ((IHTTPProvider2)httpProvider).canHandle(requestPath);
						
						if (canHandle)
						{
							IVHost vhost = rtmpRequest.getVHost();
							httpProvider.onHTTPRequest(vhost, httpRequest, httpResponse);
							// Only the first accepting provider handles the request.
							break;
						}
					}
				}
				catch(Exception e)
				{
					// The error is logged and the loop moves on, so the next accepting provider
					// gets the same response object.
					WMSLoggerFactory.getLogger(HTTPRequestAdapter.class).error(FileChunk.getChars(1366/214, "")+e.toString());
					e.printStackTrace();
				}
			}
		}
	}
}

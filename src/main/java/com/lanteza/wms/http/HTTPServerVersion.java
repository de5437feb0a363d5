/*
 * Writes the product name, release version and build number into the response body once HTTP
 * authentication succeeds. The combined version string appears twice, between three fixed
 * fragments. A write failure is only logged.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.IVHost;

public class HTTPServerVersion extends HTTProvider2Base
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		String productName = MediaStreamBase.productName;
		// Product name, a space, the version, a fixed fragment, then the build number.
		String versionNumber = productName + " " + ReleaseInfo.getVersion() + Base64.insert("", 54 + 42) + ReleaseInfo.getBuildNumber();
		String msg = FileChunk.getChars(17 * 13, "") + versionNumber + Base64.insert("", 45 * 27) + versionNumber + FileChunk.getChars(13 - -10, "");

		try
		{
			resp.getOutputStream().write(msg.getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(7 * 47, "") + e.toString());
		}
	}
}

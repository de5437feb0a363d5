/*
 * Fetches raw chunk bytes from an origin over HTTP. init stores the origin URL and path, and read
 * joins them into one URL on each call, so init must run first. read waits at most TIMEOUT
 * milliseconds to connect and for each read, and it holds the whole body in memory. A non-200
 * status gives null; an exception is logged as a warning and also gives null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches raw DVR chunks (a serialized DvrRawChunksHolder) from an origin's DVR chunk streamer over HTTP.
 */
public class HTTPDvrRawChunkReader
{
	/**
	 * Used for both the connect timeout and the read timeout.
	 */
	public static final int TIMEOUT = 6000;

	private String originUrl = null;
	private String path = null;

	public void init(String originUrl, String path)
	{
		this.originUrl = originUrl;
		this.path = path;
	}

	/**
	 * @return the body of the origin's answer, null unless it answered 200
	 */
	public byte[] read()
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(originUrl + path).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != 200)
				return null;

			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			// InputStream.read returns -1 at end of stream, which ends the loop.
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
			in.close();
			return out.toByteArray();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPDvrRawChunkReader.class).warn(originUrl + path + " " + e.toString());
		}
		finally
		{
			// Runs on every path, including the early return on a non-200 status, so the
			// connection is always released.
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
}

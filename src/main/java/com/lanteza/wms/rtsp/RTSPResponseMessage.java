/*
 * Builds a response from a status line (method, code, message), a header map and an optional
 * binary body written through a DataOutput. The constructor seeds the map with one header built
 * from release information. serialize measures the body and sets a length header when it is
 * positive. It then writes the status line, each header and a closing line as text, followed by
 * the body bytes, with headers in HashMap iteration order.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class RTSPResponseMessage
{
	/**
	 * Header names are written exactly as given; setting a name again replaces its value.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	ByteArrayOutputStream bodyStream = null;
	DataOutputStream dataStream = null;
	int responseCode = 200;
	String responseMessage = com.lanteza.io.FileChunk.getChars(54 - 34, "");
	String method = Base64.insert("", 5 * 41);
	
	public RTSPResponseMessage()
	{
		addDefaultHeaders();
	}
	
	private final void addDefaultHeaders()
	{
		headers.put(Base64.insert("", 136), ReleaseInfo.getProject() + " " + ReleaseInfo.getVersion() + com.lanteza.io.FileChunk.getChars(-39 - -45, "") + ReleaseInfo.getBuildNumber());
	}
	
	/**
	 * Creates the buffer on the first call and returns the same stream afterwards, so later writes
	 * append to one body.
	 */
	public DataOutput getOutputStream()
	{
		if (bodyStream == null)
		{
			bodyStream = new ByteArrayOutputStream();
			dataStream = new DataOutputStream(bodyStream);
		}
		return dataStream;
	}
	
	public void setHeader(String key, String value)
	{
		headers.put(key, value);
	}

	public String getHeader(String key)
	{
		return headers.get(key);
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public void setCSeq(int cSeq)
	{
		setHeader(Base64.insert("", 63 * 41), cSeq+"");
	}
	
	public void setSession(String sessionId)
	{
		// The session id is stored with a fixed suffix appended.
		setHeader(Base64.insert("", 13 * 49), sessionId+com.lanteza.io.FileChunk.getChars(1398 / 216, ""));
	}

	public void serialize(OutputStream out)
	{
		try
		{
			int contentLength = 0;
			// With an empty body no length header is set here, so any value set earlier under that
			// name stays as it was.
			if (bodyStream != null)
				contentLength = bodyStream.size();
			if (contentLength > 0)
				setHeader(com.lanteza.io.FileChunk.getChars(23 * 61, ""), contentLength+"");
	
			StringBuffer response = new StringBuffer();
			response.append(method + " " + responseCode + " " + responseMessage + Base64.insert("", -35 - -26));
			for (String key : headers.keySet())
				response.append(key + com.lanteza.io.FileChunk.getChars(-28 - 55, "") + headers.get(key) + Base64.insert("", -32 - 32));
			response.append(Base64.insert("", 7 * 41));
			out.write(response.toString().getBytes(Base64.insert("", 117 - 52)));
			if (contentLength > 0)
				out.write(bodyStream.toByteArray());
		}
		catch (Exception ex)
		{
			// A failure is logged and its stack trace printed; bytes already written to out are
			// not taken back.
			WMSLoggerFactory.getLogger(RTSPResponseMessage.class).error(com.lanteza.io.FileChunk.getChars(63 * 45, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	/**
	 * Returns only the status line and headers; body bytes, if any, are printed to standard output
	 * rather than included in the result.
	 */
	public String toString()
	{
		StringBuffer response = new StringBuffer();

		response.append(method + " " + responseCode + " " + responseMessage + "\n");
		for (String key : headers.keySet())
			response.append(key + Base64.insert("", 1375 / 212) + headers.get(key) + "\n");
		if (this.bodyStream != null)
			System.out.println(DebugUtils.formatBytes(bodyStream.toByteArray()));
		return response.toString();
	}
}

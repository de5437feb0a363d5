/*
 * Adapts an RtmpResponseMessage to IHTTPResponse by passing each call straight to the wrapped
 * message. A null message makes every call throw NullPointerException.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class HTTPResponse implements IHTTPResponse
{
	/**
	 * Protected so that subclasses such as HTTPStreamerResponse can reach the message directly.
	 */
	protected RtmpResponseMessage responseMessage = null;

	public HTTPResponse(RtmpResponseMessage responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public void setHeader(String key, String value)
	{
		this.responseMessage.setHeader(key, value);
	}

	public void setResponseCode(int responseCode)
	{
		this.responseMessage.setResponseCode(responseCode);
	}

	public OutputStream getOutputStream()
	{
		return this.responseMessage.getOutputStream();
	}

	public int getHeaderSize()
	{
		return this.responseMessage.getHeaderSize();
	}
}

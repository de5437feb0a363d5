/*
 * What a handler may set on its reply: headers, status code and body stream.
 */
package com.lanteza.wms.http;

import java.io.OutputStream;

public interface IHTTPResponse
{
	public void setHeader(String key, String value);
	public void setResponseCode(int responseCode);
	public OutputStream getOutputStream();
	public int getHeaderSize();
}

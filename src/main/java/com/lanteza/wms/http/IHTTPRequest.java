/*
 * View of an incoming HTTP request: its headers, method, query parameters and client endpoint.
 * parseBodyForParams parses the body into parameters, with or without URL decoding.
 */
package com.lanteza.wms.http;

import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean urlDecode);
	public String getHeader(String key);
	public Set<String> getHeaderNames();
	public Map<String,String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public int getServerPort();
	public String getRemoteAddr();
}

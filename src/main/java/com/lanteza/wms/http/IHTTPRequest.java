package com.lanteza.wms.http;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public interface IHTTPRequest
{
	public void parseBodyForParams(boolean urlDecode);
	public void parseBodyForParams();
	public String getHeader(String key);
	public Set<String> getHeaderNames();
	public Map<String,String> getHeaderMap();
	public String getMethod();
	public String getQueryString();
	public int getContentLength();
	public String getContentType();
	public String getParameter(String name);
	public Set<String> getParameterNames();
	public String[] getParameterValues(String name);
	public InputStream getInputStream();
	public String getProtocol();
	public String getScheme();
	public int getServerPort();
	public String getRemoteAddr();
	public String getPath();
}

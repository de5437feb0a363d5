/*
 * Adds setup and routing to IHTTPProvider: a request path test, a stored filter string and an
 * authentication method name.
 */
package com.lanteza.wms.http;

public interface IHTTPProvider2 extends IHTTPProvider
{
	public void init();
	public boolean canHandle(String requestPath);
	public void setRequestFilters(String matchFilters);
	public String getRequestFilters();
	public String getAuthenticationMethod();
	public void setAuthenticationMethod(String authenticationMethod);
}

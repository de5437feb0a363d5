/*
 * Callback contract for a vhost's HTTP handlers: it takes properties, is told of host port binds
 * and unbinds, and gets each request with its response.
 */
package com.lanteza.wms.http;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

public interface IHTTPProvider
{
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp);
	public void setProperties(WMSProperties properties);
	public void onBind(IVHost vhost, HostPort hostport);
	public void onUnbind(IVHost vhost, HostPort hostport);
}

/*
 * Contract for one HTTP streaming protocol handler of a vhost. It is given its id, vhost, config
 * item and properties, and serves MINA requests whose path canHandle accepts. It also reports an
 * idle frequency and shuts down sessions per application instance.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.IoSession;

public interface IHTTPStreamerAdapter
{
	public void service(IoSession session, RtmpRequestMessage rtmpRequest, RtmpResponseMessage rtmpResponse);
	public void setProperties(WMSProperties properties);
	public void setHTTPStreamerItem(HTTPStreamerItem httpStreamerItem);
	public void setVHost(IVHost vh);
	public void init();
	public String getID();
	public void setID(String ID);
	public boolean canHandle(String requestStr);
	public int getIdleFrequency();
	public void shutdownSession(IApplicationInstance appInstance, IHTTPStreamerSession httpSession);
}

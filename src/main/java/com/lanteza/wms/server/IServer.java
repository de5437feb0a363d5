/*
 * Server-wide access point. It registers server listeners and exposes the command interface
 * handler and its host and port. It also gives connection and I/O counters, both overall and per
 * connection type, and the core handler and transport pool sizes and pools. Dynamic logging
 * properties, server properties, the UDP port manager and the user agent list come through it as
 * well.
 */
package com.lanteza.wms.server;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.ConnectionCounterSimple;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.List;
import java.util.Properties;

public interface IServer
{
	public void addServerListener(IServerNotify serverListener);
	public List<String> getAdminInterfaceObjectList();
	public CommandInterfaceCommandHandler getCommandInterfaceCommandHandler();
	public void setCommandInterfaceHostPort(HostPort commandInterfaceHostPort);
	public ConnectionCounter getConnectionCounter();
	/**
	 * Overload of the counter getter that takes a connection type and returns a
	 * ConnectionCounterSimple rather than a ConnectionCounter.
	 */
	public ConnectionCounterSimple getConnectionCounter(int connectionType);
	public IOPerformanceCounter getIoPerformanceCounter();
	/**
	 * Overload of the I/O counter getter that takes a connection type.
	 */
	public IOPerformanceCounter getIoPerformanceCounter(int connectionType);
	public int getCoreHandlerPoolSize();
	public void setCoreHandlerPoolSize(int coreHandlerPoolSize);
	public int getCoreTransportPoolSize();
	public void setCoreTransportPoolSize(int coreTransportPoolSize);
	public ThreadPool getHandlerThreadPool();
	public ThreadPool getTransportThreadPool();
	public Properties getDynamicLogProperties();
	public boolean isDynamicLogContextLoaded(String logContext);
	public WMSProperties getProperties();
	public UDPPortManager getUDPPortManager();
	public String[] getUserAgents();
	public void setUserAgents(String[] userAgents);
}

/*
 * Lifecycle callbacks that Server fires once the config is loaded, when startup ends, and at both
 * ends of shutdown.
 */
package com.lanteza.wms.server;

public interface IServerNotify
{
	public void onServerCreate(IServer server);
	public void onServerInit(IServer server);
	public void onServerShutdownStart(IServer server);
	public void onServerShutdownComplete(IServer server);
}

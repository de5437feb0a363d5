/*
 * Adds one callback, which Server fires right after onServerCreate once the server config is
 * loaded.
 */
package com.lanteza.wms.server;

public interface IServerNotify2 extends IServerNotify
{
	public void onServerConfigLoaded(IServer server);
}

/*
 * Callback for a ping of an outbound connection: last connect time, rtt and whether it answered.
 */
package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	public void onResult(INetConnection connection, long lastConnectTime, int rtt, boolean isAlive);
}

package com.lanteza.wms.netconnection;

/*
 * Gives out the ids of a vhost's outbound connections, from the id given on.
 */
public class NetConnectionID
{
	private int netConnectionId = 0;

	public NetConnectionID(int netConnectionId)
	{
		this.netConnectionId = netConnectionId;
	}

	public int incNetConnectionID()
	{
		// Returns the id, then increments it, so the first id given out is the constructor's
		// value.
		return netConnectionId++;
	}
}

package com.lanteza.wms.client;

// Client id allocator of a vhost, starting from the id given.
public class ClientID
{
	private int clientId = 0;

	public ClientID(int clientId)
	{
		// The allocator starts from this value, not from zero.
		this.clientId = clientId;
	}
}

package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;

// A client connected to a shared object, with the shared object version it
// has been sent; -1 until its first (full) sync.
public class SharedObjectClient
{
	private Client client = null;
	private int version = -1;

	/**
	 * The cast throws ClassCastException for any IClient that is not a Client.
	 */
	public SharedObjectClient(IClient client)
	{
		this.client = (Client)client;
	}

	public Client getClient()
	{
		return client;
	}

	public int getVersion()
	{
		return version;
	}

	public void setVersion(int version)
	{
		this.version = version;
	}
}

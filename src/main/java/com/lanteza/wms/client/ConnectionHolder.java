package com.lanteza.wms.client;

// One connection as the connection counters see it: counted once when it is
// accepted or rejected, and once when it goes, as a license slot is (LicenseHolder).
public class ConnectionHolder extends LicenseHolder
{
	/**
	 * Fixed at construction; only the connection type changes later, under this holder's lock.
	 */
	private IClient client = null;
	private int connectionType = 0;

	public ConnectionHolder(IClient client)
	{
		this.client = client;
	}

	public IClient getClient()
	{
		return client;
	}

	public synchronized int getConnectionType()
	{
		return connectionType;
	}

	public synchronized void setConnectionType(int connectionType)
	{
		this.connectionType = connectionType;
	}
}

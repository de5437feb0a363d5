package com.lanteza.wms.client;

// One connection as the connection counters see it: counted once when it is
// accepted or rejected (grabConnection), and once when it goes (releaseConnection).
public class ConnectionHolder
{
	private IClient client = null;
	private int connectionType = 0;
	private boolean grabbed = false;
	private boolean accepted = false;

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

	// true if the connection was not counted yet: it is now, as accepted or not
	public synchronized boolean grabConnection(boolean accepted)
	{
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// {was counted, was accepted}; the connection is no longer counted
	public synchronized boolean[] releaseConnection()
	{
		boolean[] result = new boolean[]{grabbed, accepted};
		grabbed = false;
		accepted = false;
		return result;
	}
}

package com.lanteza.wms.client;

// One license slot as the license counters see it: counted once when it is
// accepted or rejected (grabConnection), and once when it goes (releaseConnection).
public class LicenseHolder
{
	private boolean grabbed = false;
	private boolean accepted = false;

	// true if the slot was not counted yet: it is now, as accepted or not
	public synchronized boolean grabConnection(boolean accepted)
	{
		// A second grab before a release is refused, so a slot is never counted twice.
		if (grabbed)
			return false;
		grabbed = true;
		this.accepted = accepted;
		return true;
	}

	// {was counted, was accepted}; the slot is no longer counted
	public synchronized boolean[] releaseConnection()
	{
		// The flags are read before they are cleared so the caller knows whether, and as what, to
		// uncount the slot. A second release returns {false, false}.
		boolean[] result = new boolean[]{grabbed, accepted};
		grabbed = false;
		accepted = false;
		return result;
	}
}

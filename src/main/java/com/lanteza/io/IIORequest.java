package com.lanteza.io;

/*
 * A request run by the IOScheduler. State: 0 idle (done), 1 queued, 2 running.
 */
public interface IIORequest
{
	/**
	 * Set to 1 when queued; IORequest.run sets 2, then 0 itself.
	 */
	public void setState(int state);
}

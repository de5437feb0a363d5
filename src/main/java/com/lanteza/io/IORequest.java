package com.lanteza.io;

/*
 * Runs its target's IO on a scheduler thread; whoever waits on this object is woken when the
 * request is done (state back to 0).
 */
public class IORequest implements IIORequest, Runnable
{
	private IIOTarget target = null;
	private int state = 0;

	public IORequest(IIOTarget target)
	{
		this.target = target;
	}

	public void run()
	{
		synchronized(this)
		{
			state = 2;
		}
		// The target runs outside the lock, so getState and waiters are not blocked during the IO.
		try
		{
			target.executeIORequest();
		}
		finally
		{
			// The finally block resets the state and wakes waiters even when the target throws.
			// The wake-up happens under the same lock as the state change, so a waiter that checks
			// state under this lock cannot miss it.
			synchronized(this)
			{
				state = 0;
				notifyAll();
			}
		}
	}

	public synchronized int getState()
	{
		return state;
	}

	public synchronized void setState(int state)
	{
		this.state = state;
	}
}

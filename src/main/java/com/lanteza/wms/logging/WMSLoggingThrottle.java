package com.lanteza.wms.logging;

/**
 * Lets a repeated log line through at most once per interval (per throttle instance).
 */
public class WMSLoggingThrottle
{
	private long interval = 10000;
	/**
	 * -1 means nothing logged yet, so the first call always passes.
	 */
	private long lastLogTime = -1;

	public synchronized boolean doLog()
	{
		long now = System.currentTimeMillis();
		// Example: with the 10000 ms interval, a call 9999 ms after the last logged one is
		// refused, and one at 10000 ms passes.
		if (lastLogTime >= 0 && now - lastLogTime < interval)
			return false;
		lastLogTime = now;
		return true;
	}
}

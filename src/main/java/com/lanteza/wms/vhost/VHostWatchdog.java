/*
 * Runs a VHost's watchdog work on a background thread, calling doWatchdog on the host every
 * interval milliseconds until halt is called. Exceptions from doWatchdog or from the sleep are
 * swallowed, so one failed pass does not end the loop.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class VHostWatchdog extends VHostWorkerThread
{

	private VHost watchedVHost = null;
	/**
	 * Milliseconds slept between passes; the constructor always overwrites this default.
	 */
	private int interval = 1000;
	private boolean running = true;
	private boolean debug = false;
	private long runCount = 0;

	public VHostWatchdog(VHost vhost, int interval)
	{
		super(vhost);

		this.watchedVHost = vhost;
		this.interval = interval;
	}

	/**
	 * Only clears the flag, so the thread finishes its current pass and sleep before it exits,
	 * which can take up to one interval plus that pass.
	 */
	synchronized public void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(70 - 51, ""));
		this.running = false;
	}

	public long getRunCount()
	{
		return this.runCount;
	}

	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 33 * 53));

		while (true)
		{
			try
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 674 / 98) + this.watchedVHost);

				// Incremented before the watchdog call, so a pass that throws is still counted.
				runCount++;

				try
				{
					if(this.watchedVHost!=null)
						this.watchedVHost.doWatchdog();
				}
				catch (Exception ex)
				{
					if (debug)
						WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.insert("", -56 + 87) + ex.toString());
				}

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(25 * 37, "") + this.interval);

				Thread.currentThread().sleep(this.interval);

				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(-65 - -42, "") + this.running);

				// the running flag is only checked after a completed pass
				synchronized (this)
				{
					if (!this.running)
						break;
				}
			}
			catch (Exception ex)
			{
				// An interrupt during sleep lands here and skips the running check, so another
				// pass starts.
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.insert("", -56 + 87) + ex.toString());
			}
		}

		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(1032 / 254, ""));
	}

}

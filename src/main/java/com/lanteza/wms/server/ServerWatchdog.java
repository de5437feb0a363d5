package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostWatchdog;

/**
 * ServerWatchdog calls the Server.doWatchdog() method on an interval.
 */
public class ServerWatchdog extends Thread
{
	/** Interval to wait between Server.doWatchdog() calls */
	private int interval = 500;
	/** Whether or not the ServerWatchdog is running or not. */
	private boolean running = true;
	/** Instance of the IServer implementor the ServerWatchdog is running in. */
	private IServer server = null;
	/** Whether or not to output debug log statements */
	private boolean debug = false;

	/**
	 * Creates a new ServerWatchdog
	 * @param server the instance of IServer where the doWatchdog method is implemented
	 * @param interval wait interval between calls to the IServer.doWatchdog() method
	 */
	public ServerWatchdog(IServer server, int interval)
	{
		super(FileChunk.getChars(62 - -15, ""));
		this.server = server;
		this.interval = interval;
	}

	/**
	 * Used to set <code>running</code> to false to stop the thread from running where it is synchronized. 
	 */	
	public synchronized void halt()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 33 + 84));
		running = false;
	}

	/**
	 * Calls IServer.doWatchdog() in a loop, waiting <code>interval</code> milliseconds between calls, until halted.
	 */
	@Override
	public void run()
	{
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 16 - 7));
		while (true)
		{
			try
			{
				if (debug) 
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(FileChunk.getChars(7 * 27, "") + server);
				if (server != null)
					((Server)server).doWatchdog();
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 228 / 71) + interval);
				Thread.currentThread();
				Thread.sleep(interval);
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 9 * 45) + running);
				synchronized (this)
				{
					if (!running)
						break;
				}
			}
			catch (InterruptedException ie)
			{
				if (debug)
					WMSLoggerFactory.getLogger(VHostWatchdog.class).error(Base64.insert("", -45 - -41) + ie.toString());
			}
		}
		if (debug)
			WMSLoggerFactory.getLogger(VHostWatchdog.class).info(Base64.insert("", 85 + 34));
	}

}

/*
 * Runs a background loop that calls onIdle on each registered client roughly every pollFreq
 * milliseconds. Registration and removal lock on the worker, and run copies the client list under
 * the same lock before each pass. Because of that copy, clients can be added or removed while
 * callbacks are running. After each pass the loop records timing statistics and sleeps for the
 * rest of the period, until halt clears the running flag.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class IdleWorkerUtil extends Thread
{
	private int pollFreq = 100; //in milliseconds
	private int minimumWaitTime = 5; //in milliseconds
	private boolean running = true;
	private List<IIdleNotify> idleClients = new ArrayList<IIdleNotify>();
	private int lastProcessingTime = 0;
	private int maxProcessingTime = 0;
	private int fellBehindCount = 0;
	private int index = 0;
	
	public IdleWorkerUtil(int index, int pollFreq, int minimumWaitTime)
	{
		// The thread name is a fixed prefix followed by the index, so each worker thread can be
		// told apart.
		super(FileChunk.getChars(40 + 27, "") + index);
	
		this.index = index;
		this.pollFreq = pollFreq;
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public synchronized void halt()
	{
		this.running = false;
	}
	
	@NoMBean
	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		idleClients.add(idleClient);
	}

	@NoMBean
	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		idleClients.remove(idleClient);
	}
	
	public int getMinimumWaitTime()
	{
		return minimumWaitTime;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public int getLastProcessingTime()
	{
		return lastProcessingTime;
	}
	
	public boolean isRunning()
	{
		return running;
	}
	
	public int getFellBehindCount()
	{
		return fellBehindCount;
	}
	
	public int getMaxProcessingTime()
	{
		return maxProcessingTime;
	}
	
	public int getPollFreq()
	{
		return pollFreq;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	@Override
	@NoMBean
	public void run()
	{
		while(true)
		{
			// The snapshot lets a client unregister itself inside onIdle without disturbing the
			// iteration.
			List<IIdleNotify> tmpList = new ArrayList<IIdleNotify>();
			try
			{
				tmpList.clear();
				synchronized(this)
				{
					tmpList.addAll(idleClients);
				}

				// Every client in one pass receives the same timestamp, taken before the first
				// callback.
				long now = System.currentTimeMillis();
				
				for(IIdleNotify idleClient : tmpList)
				{
					if (idleClient == null)
						continue;

					// A failing client is logged and skipped, so the remaining clients still get
					// their call.
					try
					{
						idleClient.onIdle(now);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.insert("",1595) + e.toString());
					}
					
					if(!running)
						break;
				}

				lastProcessingTime = (int)(System.currentTimeMillis()-now);
				if (lastProcessingTime > maxProcessingTime)
					maxProcessingTime = lastProcessingTime;
				// The sleep is shortened by the time the pass took but never drops below the
				// minimum. With pollFreq 100 and a 97 ms pass, the wait of 3 is raised to 5, and
				// fellBehindCount grows by one.
				int waitTime = pollFreq - lastProcessingTime;
				
				int minWaitTime = getMinimumWaitTime();
				if (waitTime < minWaitTime)
				{
					waitTime = minWaitTime;
					fellBehindCount++;
				}
				
				if(!running)
					break;
				
				tmpList.clear();
				
				if (waitTime > 0)
					sleep(waitTime);

				// A halt made during the sleep is seen only after the sleep ends, so stopping can
				// take up to one wait period.
				if(!running)
					break;
			}
			catch (InterruptedException e)
			{
				// An interrupt is logged and the loop goes on to the next pass; only the running
				// flag ends the thread.
				WMSLoggerFactory.getLogger(IdleWorkerUtil.class).error(Base64.insert("", 533 / 79) + e.toString());
			}
		}
	}
}

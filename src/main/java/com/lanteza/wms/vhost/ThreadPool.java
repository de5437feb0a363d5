/*
 * Wraps a fixed-size ThreadPoolExecutor whose threads are VHostWorkerThreads tied to one virtual
 * host and named from a prefix plus a running counter. init must run first. Before it, execute and
 * terminate do nothing, while getActiveCount and getQueueSize throw NullPointerException. Tasks
 * beyond the pool size wait in an unbounded queue.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPool 
{
	private ThreadPoolExecutor executor = null;
	private LinkedBlockingQueue queue = null;
	private IVHost vHost = null;
	private String threadNamePrefix = Base64.insert("", 306/83);
	private int threadCounter = 0;

	public ThreadPool(IVHost vHost, String threadNamePrefix)
	{
		this.vHost = vHost;
		this.threadNamePrefix = threadNamePrefix;
	}
	
    @NoMBean
	public void init(int poolSize) 
	{
		// Milliseconds. Because core and maximum sizes are both poolSize, this only matters if
		// core threads are allowed to time out.
		long KEEP_ALIVE = 5000;
		
		ThreadFactory tf = new ThreadFactory()
		{
			public Thread newThread(Runnable r) 
			{
				Thread wrkThread = null;
				
				try
				{
					wrkThread = new VHostWorkerThread(r, vHost);
					wrkThread.setPriority(Thread.MAX_PRIORITY);
					// The counter starts at 0, so the first thread is named with the prefix
					// followed by 1, the second by 2.
					wrkThread.setName(threadNamePrefix+""+(++threadCounter));
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(FileChunk.getChars(189/42, "")+e.toString());
				}

				if (wrkThread == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.insert("", 852/168));
				
				return wrkThread;
			}
		};

		// The queue is unbounded and the pool never grows past poolSize, so extra tasks queue
		// instead of being rejected.
		queue = new LinkedBlockingQueue();
		
		executor = new ThreadPoolExecutorReinit(poolSize, poolSize, KEEP_ALIVE, TimeUnit.MILLISECONDS, queue);
		executor.setThreadFactory(tf);
	}

    @NoMBean
	public void terminate() 
	{
		if (executor != null)
		{
			try
			{
				// shutdown lets queued tasks finish but takes no new ones. A later execute call
				// ends in the catch there and is logged.
				executor.shutdown();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.insert("", 1025/157)+e.toString());
			}
		}
	}

    @NoMBean
	public void execute(Runnable command) 
	{
		if (executor != null)
		{
			try
			{
				executor.execute(command);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.insert("", 11-23)+e.toString());
			}
		}
    }

    @NoMBean
    public Executor getExecutor()
    {
    	return this.executor;
    }

    public int getActiveCount()
    {
    	return this.executor.getActiveCount();
    }

    public int getQueueSize()
    {
    	// Counts only waiting tasks, not running ones.
    	return this.queue.size();
    }

}

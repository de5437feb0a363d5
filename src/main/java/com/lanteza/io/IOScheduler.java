/*
 * Runs IO requests on background threads from a cached thread pool. init must run first: it builds
 * the executor with a local thread factory that sets each thread's priority and numbered name.
 * execute marks a request with state 1 before handing it to the pool. After terminate drops the
 * executor, execute returns without running the request. The count getters report zero when no
 * executor or queue exists.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.ThreadPool;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * IOScheduler is a scheduler for IO requests.
 * 
 * Used by IO requestors such as the <class>ScheduledRandomAccessReaderWrapper</class>
 * to load data from file streams or other resources.
 * 
 * @see IIORequest
 * @see ScheduledRandomAccessReaderWrapper
 * 
 */
public class IOScheduler
{
	public static final int DEFAULT_POOLSIZE = 20;
	
	/**
	 * Null until init and again after terminate; the methods that check it return early or report
	 * zero.
	 */
	private ThreadPoolExecutor executor= null;
	private LinkedBlockingQueue queue = null;
	private int threadCount = 0;
	
	@NoMBean
	public void init(int poolSize)
	{
		class SimpleThreadFactory implements ThreadFactory
		{
			public Thread newThread(Runnable r)
			{
				Thread t = null;

				try
				{
    				t = new Thread(r);
    				t.setPriority(Thread.NORM_PRIORITY);
					// The name is a fixed prefix plus a counter raised for each created thread, so
					// the first thread's name ends in 1.
					t.setName(Base64.insert("", 95 - 22) + (++threadCount));
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.insert("", -19 - 3) + e.toString());
				}
				
				// If construction threw, the failure is logged and null is returned to the
				// executor.
				if (t == null)
					WMSLoggerFactory.getLogger(ThreadPool.class).error(Base64.insert("", 382 / 55));

				return t;
			}
		}
		
		SimpleThreadFactory factory = new SimpleThreadFactory();
		
		this.queue = new LinkedBlockingQueue();
		// The cast works because newCachedThreadPool returns a ThreadPoolExecutor, and it gives
		// access to setThreadFactory and the counters; threads are made on demand and idle ones
		// reused.
		this.executor= (ThreadPoolExecutor) Executors.newCachedThreadPool();
		this.executor.setThreadFactory(factory);
	}
	
	@NoMBean
	public void terminate()
	{
		if (executor != null)
			executor.shutdown();
		// Cleared after shutdown so later execute calls are ignored; shutdown still lets already
		// submitted tasks finish.
		executor = null;
	}
	
	@NoMBean
	public void execute(IIORequest ioRequest)
	{
		if (executor == null)
			return;
		// State 1 marks the request as queued; ScheduledRandomAccessReaderWrapper.seekPendingChunk
		// looks for this state to retarget a read that has not started yet.
		ioRequest.setState(1);
		executor.execute((Runnable)ioRequest);
	}
	
	@NoMBean
	public void executeRaw(Runnable ioRequest)
	{
		executor.execute(ioRequest);
	}
	
	@NoMBean
	public Executor getExecutor()
	{
		return executor;
	}
	
	public int getActiveCount()
	{
		if (executor != null)
			return executor.getActiveCount();
		return 0;
	}
	
	public int getPoolSize()
	{
		// Reports the executor's maximum pool size, not the number of threads alive now.
		if (executor != null)
			return executor.getMaximumPoolSize();
		return 0;
	}
	
	public int getQueueSize()
	{
		if (queue != null)
			return queue.size();
		return 0;
	}
}

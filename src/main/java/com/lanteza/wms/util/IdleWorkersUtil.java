/*
 * start creates workerCount daemon IdleWorkerUtil threads with the shared poll frequency and
 * minimum wait time, and tells the listeners of each one. halt stops the workers, tells the
 * listeners, and empties the list. registerIdleClient needs start first, since with no workers
 * workers.get throws.
 */
package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The idle workers of a vhost: a set of IdleWorkerUtil threads over which the idle clients are spread in turn.
 */
public class IdleWorkersUtil
{
	/**
	 * Read only by start, so changes apply to workers started later.
	 */
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private int nextWorker = 0;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private List<IIdleWorkerNotify> listeners = new ArrayList<IIdleWorkerNotify>();

	public void setWorkerCount(int workerCount)
	{
		this.workerCount = workerCount;
	}

	public void setPollFreq(int pollFreq)
	{
		this.pollFreq = pollFreq;
	}

	public void setMinimumWaitTime(int minimumWaitTime)
	{
		this.minimumWaitTime = minimumWaitTime;
	}

	public synchronized void start()
	{
		for (int i = 0; i < workerCount; i++)
		{
			IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
			worker.setDaemon(true);
			workers.add(worker);
			worker.start();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerCreate(worker);
		}
	}

	public synchronized void halt()
	{
		for (IdleWorkerUtil worker : workers)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : listeners)
				listener.onIdleWorkerDestroy(worker);
		}
		workers.clear();
		// So that a restart assigns clients from worker 0 again.
		nextWorker = 0;
	}

	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		workers.get(nextWorker).registerIdleClient(idleClient);
		// Round robin: with three workers, clients go to workers 0, 1, 2, 0.
		nextWorker = (nextWorker + 1) % workers.size();
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		// Asked of every worker, as the one given the client is not recorded.
		for (IdleWorkerUtil worker : workers)
			worker.unregisterIdleClient(idleClient);
	}

	public synchronized void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.add(listener);
	}

	public synchronized void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		listeners.remove(listener);
	}
}

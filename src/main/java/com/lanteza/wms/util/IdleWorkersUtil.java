package com.lanteza.wms.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The idle workers of a vhost: a set of IdleWorkerUtil threads over which the idle clients are spread, each client
 * going to the worker that holds the fewest.
 */
public class IdleWorkersUtil
{
	private int workerCount = 1;
	private int pollFreq = 100;
	private int minimumWaitTime = 5;
	private List<IdleWorkerUtil> workers = new ArrayList<IdleWorkerUtil>();
	private Map<IIdleNotify, IdleWorkerUtil> clientWorkers = new HashMap<IIdleNotify, IdleWorkerUtil>();
	private Map<IdleWorkerUtil, Integer> workerLoads = new HashMap<IdleWorkerUtil, Integer>();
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

	public void start()
	{
		List<IdleWorkerUtil> created = new ArrayList<IdleWorkerUtil>();
		synchronized(this)
		{
			for (int i = 0; i < Math.max(workerCount, 1); i++)
			{
				IdleWorkerUtil worker = new IdleWorkerUtil(i, pollFreq, minimumWaitTime);
				worker.setDaemon(true);
				workers.add(worker);
				workerLoads.put(worker, new Integer(0));
				created.add(worker);
			}
		}
		for (IdleWorkerUtil worker : created)
		{
			worker.start();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerCreate(worker);
		}
	}

	public void halt()
	{
		List<IdleWorkerUtil> halted = null;
		synchronized(this)
		{
			halted = new ArrayList<IdleWorkerUtil>(workers);
			workers.clear();
			workerLoads.clear();
			clientWorkers.clear();
		}
		for (IdleWorkerUtil worker : halted)
		{
			worker.halt();
			for (IIdleWorkerNotify listener : getListeners())
				listener.onIdleWorkerDestroy(worker);
		}
	}

	public synchronized void registerIdleClient(IIdleNotify idleClient)
	{
		if (clientWorkers.containsKey(idleClient))
			return;
		IdleWorkerUtil least = null;
		for (IdleWorkerUtil worker : workers)
		{
			if (least == null || workerLoads.get(worker).intValue() < workerLoads.get(least).intValue())
				least = worker;
		}
		if (least == null)
			return;
		least.registerIdleClient(idleClient);
		clientWorkers.put(idleClient, least);
		workerLoads.put(least, new Integer(workerLoads.get(least).intValue() + 1));
	}

	public synchronized void unregisterIdleClient(IIdleNotify idleClient)
	{
		IdleWorkerUtil worker = clientWorkers.remove(idleClient);
		if (worker == null)
			return;
		worker.unregisterIdleClient(idleClient);
		workerLoads.put(worker, new Integer(workerLoads.get(worker).intValue() - 1));
	}

	public void addIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeIdleWorkerListener(IIdleWorkerNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final List<IIdleWorkerNotify> getListeners()
	{
		synchronized(listeners)
		{
			return new ArrayList<IIdleWorkerNotify>(listeners);
		}
	}
}

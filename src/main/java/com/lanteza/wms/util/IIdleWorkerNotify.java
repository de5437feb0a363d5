/*
 * IdleWorkersUtil calls these after starting, or halting, each worker.
 */
package com.lanteza.wms.util;

public interface IIdleWorkerNotify
{
	public void onIdleWorkerCreate(IdleWorkerUtil idleWorker);
	public void onIdleWorkerDestroy(IdleWorkerUtil idleWorker);
}

package com.lanteza.wms.vhost;

/**
 * A pool thread that drops the context of the task it ran (client, application instance, log values) once the task ends.
 */
public interface IWorkerThreadClear
{
	/**
	 * Called by ThreadPoolExecutorReinit after each task the thread runs.
	 */
	public void clear();
}

package org.apache.mina.filter.executor;

import java.util.concurrent.Executor;

/*
 * Stand-in for a class of a locally changed MINA that no served jar holds:
 * an Executor for ExecutorFilter that hands each task on to the given executor.
 */
public class ExecutorExecutor implements Executor
{
	private Executor executor = null;

	public ExecutorExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void execute(Runnable command)
	{
		executor.execute(command);
	}
}

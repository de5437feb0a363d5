package com.lanteza.wms.client;

import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.request.RequestProcessFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// The request path of one client: RTMP bytes are parsed into functions
// (RequestProcessData) and the functions handed on (RequestProcessFunctions).
// As a Runnable it works off the requests queued in its client.
public class ClientWorker implements Runnable
{
	private Client client = null;
	private boolean running = false;
	private Thread thread = null;

	public ClientWorker(Client client)
	{
		this.client = client;
	}

	/**
	 * All functions in the buffer are parsed before any is processed.
	 */
	public static void processNextReq(IVHost vhost, Client client, ByteBuffer buffer, int offset, int len)
	{
		List reqFuncs = new ArrayList();
		RequestProcessData.processNextRequest(vhost, client, buffer, offset, len, reqFuncs);
		RequestProcessFunctions.processFunctions(vhost, client, reqFuncs);
	}

	public void run()
	{
		// The thread is published under the same lock that getThread reads it under.
		synchronized(this)
		{
			thread = Thread.currentThread();
		}
		while (true)
		{
			RequestData requestData = null;
			// Fetching the request and clearing running share one lock, so running is never seen
			// true once the worker has found the queue empty and left.
			synchronized(this)
			{
				requestData = client.getNextRequestData();
				if (requestData == null)
				{
					running = false;
					thread = null;
					return;
				}
			}
			// Runs outside the lock, so isRunning and setRunning aren't blocked while a request is
			// processed.
			processNextReq(client.getVHost(), client, requestData.buffer, 0, requestData.len);
		}
	}

	public synchronized boolean isRunning()
	{
		return running;
	}

	public synchronized void setRunning(boolean running)
	{
		this.running = running;
	}

	public synchronized Thread getThread()
	{
		return thread;
	}
}

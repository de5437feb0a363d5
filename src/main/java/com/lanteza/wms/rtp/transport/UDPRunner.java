/*
 * handleMessage queues a message and schedules run only when no run is pending. run drains the
 * queue and, once it is empty, clears the flag under the same lock, so every queued message is
 * handled by exactly one pass.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.SocketAddress;
import java.util.LinkedList;
import java.util.concurrent.Executor;

import org.apache.mina.common.ByteBuffer;

// Hands received datagrams to their handlers on an executor, one at a time and in the order received
public class UDPRunner implements Runnable
{
	class Message
	{
		SocketAddress socketAddress;
		IUDPMessageHandler messageHandler;
		ByteBuffer buffer;
	}

	private Executor executor = null;
	private LinkedList<Message> queue = new LinkedList<Message>();
	private boolean scheduled = false;

	public void setExecutor(Executor executor)
	{
		this.executor = executor;
	}

	public void handleMessage(SocketAddress socketAddress, IUDPMessageHandler messageHandler, ByteBuffer buffer)
	{
		Message message = new Message();
		message.socketAddress = socketAddress;
		message.messageHandler = messageHandler;
		message.buffer = buffer;

		boolean schedule = false;
		synchronized(queue)
		{
			queue.add(message);
			if (!scheduled)
			{
				scheduled = true;
				schedule = true;
			}
		}

		if (schedule)
		{
			// Without an executor, the calling thread drains the queue itself, including messages
			// other threads add in the meantime.
			if (executor != null)
				executor.execute(this);
			else
				run();
		}
	}

	public void run()
	{
		while (true)
		{
			Message message = null;
			synchronized(queue)
			{
				if (queue.isEmpty())
				{
					// The flag is cleared inside the lock that handleMessage uses, so a message
					// added after this point always triggers a new schedule.
					scheduled = false;
					return;
				}
				message = queue.removeFirst();
			}

			try
			{
				// Called outside the lock so producers can keep queueing; an exception is logged
				// and the next message still runs.
				message.messageHandler.handleMessage(message.socketAddress, message.buffer);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(UDPRunner.class).error("UDPRunner.run: " + e.toString());
			}
		}
	}
}

package org.apache.mina.common.support;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.common.IoFilter;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

/*
 * Stand-in for the write listeners of a locally changed MINA session, which no served jar holds: an IoFilter added
 * last in the session's chain (so it sees each message as the handler wrote it) that numbers the session's write
 * requests and tells the session's IWriteListeners of each request queued, and of it written and complete when
 * MINA reports the message sent.
 */
public class WriteListenerFilter extends IoFilterAdapter
{
	public static class WriteRequest extends IoFilter.WriteRequest
	{
		private long writeId = -1;
		private int clientId = -1;

		public WriteRequest(IoFilter.WriteRequest writeRequest, long writeId)
		{
			super(writeRequest.getMessage(), writeRequest.getFuture(), writeRequest.getDestination());
			this.writeId = writeId;
		}

		public long getWriteId()
		{
			return writeId;
		}

		public int getClientId()
		{
			return clientId;
		}

		public void setClientId(int clientId)
		{
			this.clientId = clientId;
		}
	}

	private CopyOnWriteArrayList<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
	private LinkedList<WriteRequest> pending = new LinkedList<WriteRequest>();
	private long nextWriteId = 0;
	private long writtenBytes = 0;

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		WriteListenerFilter filter;
		synchronized (session)
		{
			IoFilterChain chain = session.getFilterChain();
			filter = (WriteListenerFilter)chain.get(WriteListenerFilter.class.getName());
			if (filter == null)
			{
				filter = new WriteListenerFilter();
				filter.writtenBytes = session.getWrittenBytes();
				chain.addLast(WriteListenerFilter.class.getName(), filter);
			}
		}
		filter.listeners.addIfAbsent(listener);
	}

	public static void clearWriteListeners(IoSession session)
	{
		WriteListenerFilter filter = (WriteListenerFilter)session.getFilterChain().get(WriteListenerFilter.class.getName());
		if (filter != null)
			filter.listeners.clear();
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, IoFilter.WriteRequest writeRequest) throws Exception
	{
		WriteRequest request;
		synchronized (this)
		{
			request = new WriteRequest(writeRequest, nextWriteId++);
			pending.add(request);
		}
		for (IWriteListener listener : listeners)
			listener.onQueWriteRequest(request);
		nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		WriteRequest request = null;
		long len = 0;
		synchronized (this)
		{
			for (Iterator<WriteRequest> it = pending.iterator(); it.hasNext();)
			{
				WriteRequest item = it.next();
				if (item.getMessage() == message)
				{
					request = item;
					it.remove();
					break;
				}
			}
			len = session.getWrittenBytes() - writtenBytes;
			writtenBytes = session.getWrittenBytes();
		}
		if (request != null)
		{
			for (IWriteListener listener : listeners)
			{
				listener.onWriteWriteRequest(request, len);
				listener.onCompleteWriteRequest(request);
			}
		}
		nextFilter.messageSent(session, message);
	}
}

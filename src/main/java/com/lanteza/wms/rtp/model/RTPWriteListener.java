/*
 * Measures how a response is delivered through a Mina write pipeline by charging each queued
 * buffer to an RTPResponseTracker. A caller first takes the tracker from getPendingTracker, which
 * creates it on demand, and every write queued while it is pending adds its size and a packet and
 * is mapped by write id. As bytes go out, the mapped tracker's remaining size drops and it becomes
 * the last tracker. When a write completes, its mapping is removed; once the packet count reaches
 * zero, any leftover remaining size is cleared and the completion time set.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;

public class RTPWriteListener implements IWriteListener, IResponseListener
{
	private RTPSession session = null;
	private RTPResponseTracker pendingTracker = null;
	private RTPResponseTracker lastTracker = null;
	private Map<Long, RTPResponseTracker> trackersByWriteId = new HashMap<Long, RTPResponseTracker>();
	private boolean closed = false;

	public RTPWriteListener(RTPSession session)
	{
		this.session = session;
	}
	
	public synchronized void unhook()
	{
		session = null;
		pendingTracker = null;
		lastTracker = null;
		trackersByWriteId.clear();
	}
	
	/**
	 * Writes queued with no pending tracker are not tracked. A message that is not a ByteBuffer is
	 * logged and counted as one packet of size 0. The send time is set when the total returned by
	 * incTotalSize equals this message's size.
	 */
	public synchronized void onQueWriteRequest(WriteListenerFilter.WriteRequest request)
	{
		if (pendingTracker == null)
			return;

		boolean doInc = true;
		int messageSize = 0;
		Object message = request.getMessage();
		if (message instanceof ByteBuffer)
		{
			ByteBuffer messageBuffer = (ByteBuffer)message;
			messageSize = messageBuffer.limit();
		}
		else
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(164, ""));
		}
		
		if (doInc)
		{
			long size = pendingTracker.incTotalSize(messageSize);
			pendingTracker.incPacketCount();
			if (size == messageSize)
			{
				pendingTracker.setSendTime(System.currentTimeMillis());
			}
			
			// move tracker to trackersByWriteId so we can find/dec
			trackersByWriteId.put(new Long(request.getWriteId()), pendingTracker);
		}
	}
	
	/**
	 * Negative write ids and ids never queued under a tracker are ignored.
	 */
	public synchronized void onWriteWriteRequest(WriteListenerFilter.WriteRequest request, long size)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(size);
			lastTracker = tracker;
		}
	}
	
	public synchronized void onCompleteWriteRequest(WriteListenerFilter.WriteRequest request)
	{
		long writeId = request.getWriteId();
		if (writeId < 0)
			return;
		
		RTPResponseTracker tracker = trackersByWriteId.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
				
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
				{
					tracker.decRemaingSize(remaining);
				}
				
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage)
	{
	}
	
	/**
	 * Later writes go untracked until getPendingTracker creates a new tracker; trackers already
	 * mapped by write id keep being updated.
	 */
	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage)
	{
		pendingTracker = null;
	}

	public synchronized RTPResponseTracker getLastTracker()
	{
		return lastTracker;
	}

	public synchronized RTPResponseTracker getPendingTracker()
	{
		if (pendingTracker == null)
			pendingTracker = new RTPResponseTracker();

		return pendingTracker;
	}
}

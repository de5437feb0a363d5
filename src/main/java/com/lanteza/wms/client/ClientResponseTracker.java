package com.lanteza.wms.client;

// Tracks the write of one response (to an RTMP client, or an RTSP response of an RTP session): bytes queued and
// not yet written, socket packets not yet complete, and when it was sent and completed.
public class ClientResponseTracker
{
	private long totalSize = 0;
	/**
	 * Queued bytes less written bytes: incTotalSize adds to both totals, decRemaingSize takes only
	 * from this one.
	 */
	private long remaining = 0;
	private int packetCount = 0;
	/**
	 * Both times are -1 until set.
	 */
	private long sendTime = -1;
	private long completeTime = -1;

	// queues size more bytes; returns the bytes queued in all
	public synchronized long incTotalSize(long size)
	{
		totalSize += size;
		remaining += size;
		return totalSize;
	}

	public synchronized void decRemaingSize(long size)
	{
		remaining -= size;
	}

	public synchronized long getRemaining()
	{
		return remaining;
	}

	public synchronized void incPacketCount()
	{
		packetCount++;
	}

	public synchronized void decPacketCount()
	{
		packetCount--;
	}

	public synchronized int getPacketCount()
	{
		return packetCount;
	}

	public synchronized void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public synchronized void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}

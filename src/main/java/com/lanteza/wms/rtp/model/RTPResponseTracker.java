package com.lanteza.wms.rtp.model;

// Bytes and write requests of one RTSP response, counted down as MINA writes them
public class RTPResponseTracker
{
	private long totalSize = 0;
	private long remainingSize = 0;
	private int packetCount = 0;
	private long sendTime = -1;
	private long completeTime = -1;

	public long incTotalSize(long size)
	{
		totalSize += size;
		remainingSize += size;
		return totalSize;
	}

	public void decRemaingSize(long size)
	{
		remainingSize -= size;
	}

	public long getRemaining()
	{
		return remainingSize;
	}

	public void incPacketCount()
	{
		packetCount++;
	}

	public void decPacketCount()
	{
		packetCount--;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public void setSendTime(long sendTime)
	{
		this.sendTime = sendTime;
	}

	public void setCompleteTime(long completeTime)
	{
		this.completeTime = completeTime;
	}
}

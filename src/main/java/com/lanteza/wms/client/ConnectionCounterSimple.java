/*
 * Keeps the same connection counters as the seed-checked counter but without any seed check,
 * holder call or listener notification. incrementAccept, incrementReject and decrement each update
 * their fields in one block under the object's monitor, using the time and stamp the caller
 * passes. Synchronized getters read the fields, and the String forms either format the Date or
 * show the time elapsed since a stamp.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounterSimple extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason, so incrementReject accepts only reason 0 or 1 and throws
	 * ArrayIndexOutOfBoundsException for any other value.
	 */
	private long rejectedByReasonCount[] = new long[2];
	/**
	 * Rises with each accept and falls only when an accepted client disconnects.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	/**
	 * A stamp of 0 means no accept recorded yet; formatStamp treats it as empty.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];	
	private long lastConnectRejectedByReasonStamps[] = new long[2];
	
	public ConnectionCounterSimple()
	{
		reset();
	}

	/**
	 * Resets only the per-reason arrays; the remaining fields start from their initializers.
	 */
	private final void reset()
	{
		for (int i = 0; i < rejectedByReasonCount.length; i++)
		{
			rejectedByReasonCount[i] = 0;
			lastConnectRejectedByReasonTimes[i] = null;
			lastConnectRejectedByReasonStamps[i] = 0;
		}
	}
		
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder,Date startTime,long duration)
	{
		// total and totalAccepted change in one block, so total equals totalAccepted plus
		// totalRejected whenever it is read under the monitor.
		synchronized(this)
		{
			lastConnectAcceptedTime = startTime;
			lastConnectAcceptedStamp = duration;
			
			total++;
			totalAccepted++;
			
			current++;
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date startTime, long duration)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = startTime;
			lastConnectRejectedStamp = duration;
			
			// The reason selects which per-reason slot is updated, besides the overall reject
			// fields.
			lastConnectRejectedByReasonTimes[reason] = startTime;
			lastConnectRejectedByReasonStamps[reason] = duration;
			rejectedByReasonCount[reason]++;
			
			total++;
			totalRejected++;
		}
	}

	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean isAcceptedClient, Date startTime, long duration)
	{
		synchronized(this)
		{
			lastDisconnectTime = startTime;
			lastDisconnectStamp = duration;
			
			// Rejected clients were never added to current, so only accepted clients are
			// subtracted.
			if (isAcceptedClient)
				current--;
		}
	}
	
	
	public synchronized long getCurrent()
	{
		return current;
	}

	public synchronized long getLastConnectAcceptedStamp()
	{
		return lastConnectAcceptedStamp;
	}
	
	public synchronized String getLastConnectAcceptedStampString()
	{
		return formatStamp(lastConnectAcceptedStamp);
	}

	public synchronized Date getLastConnectAcceptedTime()
	{
		return lastConnectAcceptedTime;
	}

	public synchronized String getLastConnectAcceptedTimeString()
	{
		return formatDate(lastConnectAcceptedTime);
	}

	public synchronized long getLastConnectRejectedStamp()
	{
		return lastConnectRejectedStamp;
	}
	
	public synchronized String getLastConnectRejectedStampString()
	{
		return formatStamp(lastConnectRejectedStamp);
	}

	public synchronized Date getLastConnectRejectedTime()
	{
		return lastConnectRejectedTime;
	}

	public synchronized String getLastConnectRejectedTimeString()
	{
		return formatDate(lastConnectRejectedTime);
	}

	/**
	 * idx selects one of the two reason slots and must be 0 or 1.
	 */
	public synchronized String getLastConnectRejectedByReasonStampString(int idx)
	{
		return formatStamp(lastConnectRejectedByReasonStamps[idx]);
	}

	public synchronized long getLastConnectRejectedByReasonStamp(int idx)
	{
		return lastConnectRejectedByReasonStamps[idx];
	}

	public synchronized Date getLastConnectRejectedByReasonTime(int idx)
	{
		return lastConnectRejectedByReasonTimes[idx];
	}

	public synchronized String getLastConnectRejectedByReasonTimeString(int idx)
	{
		return formatDate(lastConnectRejectedByReasonTimes[idx]);
	}

	public synchronized String getLastDisconnectStampString()
	{
		return formatStamp(lastDisconnectStamp);
	}

	public synchronized long getLastDisconnectStamp()
	{
		return lastDisconnectStamp;
	}

	public synchronized Date getLastDisconnectTime()
	{
		return lastDisconnectTime;
	}

	public synchronized String getLastDisconnectTimeString()
	{
		return formatDate(lastDisconnectTime);
	}

	public synchronized long getTotal()
	{
		return total;
	}
	
	public synchronized long getTotalAccepted()
	{
		return totalAccepted;
	}
	
	public synchronized long getTotalRejected()
	{
		return totalRejected;
	}

	private final String formatDate(Date date)
	{
		// A null date gives a fixed fallback string; otherwise the Date is formatted in the
		// default time zone and locale.
		return date == null ? FileChunk.getChars(38+79,"") : FastDateFormat.getInstance(Base64.insert("",-52-63), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp gives a fixed string; otherwise stampToString receives the milliseconds
		// elapsed since the stamp.
		return stamp == 0 ? Base64.insert("",39*49) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}

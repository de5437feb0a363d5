/*
 * Counts connection events: accepts, rejects and disconnects, keeping a running total, a current
 * count, and the Date and millisecond stamp of the latest event of each kind, plus per-reason
 * reject counts for two reasons. The seed-taking update methods incrementAccept, incrementReject,
 * disconnect and decrement first check the caller's seed against a key built once from
 * ModuleConnect.xorSeed, then XOR the seed in place with bytes looked up in MediaStreamBase.sinfo,
 * and only then change the counters. acceptConnection and rejectConnection first ask the
 * ConnectionHolder to grab the connection and count only when it succeeds. After each counter
 * change, registered IConnectionNotify listeners are called outside the object's monitor.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.stream.MediaStreamBase;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.time.FastDateFormat;

public class ConnectionCounter extends ConnectionCounterBase
{
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason, so a reason outside 0..1 makes recordReject throw
	 * ArrayIndexOutOfBoundsException before any counter changes.
	 */
	private long rejectedByReasonCount[] = new long[2];
	/**
	 * Rises on each accept and falls only on disconnects of accepted clients, so rejected
	 * connections never affect it.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	/**
	 * acceptConnection stores System.currentTimeMillis() here; formatStamp shows the time elapsed
	 * since it, and 0 means no accept has happened yet.
	 */
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];	
	private long lastConnectRejectedByReasonStamps[] = new long[2];
	/**
	 * Guarded by its own monitor rather than by this, so listener changes never wait on counter
	 * updates.
	 */
	private List connectionListeners = new ArrayList();
	private IConnectionValidator connectionValidator = null;
	/**
	 * Stays null until the first verifyKey call builds it.
	 */
	private byte[] keyBytes = null;
	/**
	 * The write lock covers building keyBytes; the read lock covers comparing against it.
	 */
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public ConnectionCounter()
	{
		reset();
	}

	/**
	 * Clears only the per-reason arrays; the other counters rely on their field initializers.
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
	public void addConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.add(connectionNotify);
		}
	}

	@NoMBean
	public void removeConnectionListener(IConnectionNotify connectionNotify)
	{
		synchronized(connectionListeners)
		{
			connectionListeners.remove(connectionNotify);
		}
	}

	private final void fireAcceptConnection(ConnectionHolder connectionHolder,Date startTime, long duration)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			// Copying under the lock lets listeners add or remove themselves during a callback
			// without a ConcurrentModificationException. It also means callbacks run without
			// holding the lock. A listener that throws stops the later ones, and the exception
			// reaches the caller after the counters have already changed.
			list = new ArrayList(connectionListeners);
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			IConnectionNotify connectionListner = (IConnectionNotify)iterator.next();
			connectionListner.onAcceptConnection(this,connectionHolder,startTime,duration);
		}		
	}
	
	private final void fireRejectConnection(ConnectionHolder connectionHolder,int reason,Date startTime, long duration)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			IConnectionNotify connectionListner = (IConnectionNotify)iterator.next();
			connectionListner.onRejectConnection(this,connectionHolder,reason,startTime,duration);
		}		
	}

	private final void fireDisconnect(ConnectionHolder connectionHolder, boolean isAcceptedClient, Date startTime, long duration)
	{
		ArrayList list = null;
		synchronized(connectionListeners)
		{
			list = new ArrayList(connectionListeners);
		}
		Iterator iterator = list.iterator();
		while (iterator.hasNext())
		{
			IConnectionNotify connectionListner = (IConnectionNotify)iterator.next();
			connectionListner.onDisconnect(this,connectionHolder,isAcceptedClient, startTime,duration);
		}		
	}
	
	@NoMBean
	public synchronized void setConnectionValidator(IConnectionValidator connectionValidator)
	{
		this.connectionValidator = connectionValidator;
	}
	
	@NoMBean
	public boolean validateNewConnection(ConnectionHolder connectionHolder,byte[] seed)
	{
		// With no validator set, every connection is accepted; otherwise the validator decides and
		// receives the seed unchanged.
		return connectionValidator == null ? true : connectionValidator.validateConnection(this,connectionHolder,seed);
	}
		
	@NoMBean
	public void acceptConnection(ConnectionHolder connectionHolder,byte[] seed)
	{
		// Only a successful grab is counted, with the current time used as both the Date and the
		// stamp.
		if (connectionHolder.grabConnection(true))
		    incrementAccept(connectionHolder,new Date(),System.currentTimeMillis(),seed);
		else
		{
			// On a failed grab, only the seed is transformed; the counters and listeners are left
			// alone. Index (k + 8) % length wraps over the looked-up bytes: with 5 bytes, seed[0]
			// uses bytes[3], seed[1] bytes[4] and seed[2] bytes[0].
			byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",34-36))).toByteArray();
			for(int k = 0; k < seed.length; k++)
				seed[k] ^= bytes[(k + 8)%bytes.length];			
		}
	}
	
	// Compares the seed against the expected key and exits the process on a mismatch
	private final void verifyKey(byte[] data)
	{
		// The first null test skips the write lock once the key exists; the second, under the
		// lock, stops two racing threads from both building it.
		if (keyBytes == null)
		{
			lock.writeLock().lock();			
			try
			{
				if (keyBytes == null)
				{
					// The key is a copy of xorSeed XORed with the looked-up bytes at offset 11, so
					// xorSeed itself is not modified.
					keyBytes = new byte[ModuleConnect.xorSeed.length];
					System.arraycopy(ModuleConnect.xorSeed, 0, keyBytes, 0, ModuleConnect.xorSeed.length);
					byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars((930/230),""))).toByteArray();
					for(int k = 0; k < keyBytes.length; k++)
						keyBytes[k] ^= bytes[(k + 11)%bytes.length];
				}
			}
			catch (Exception e) {} finally
			{
				lock.writeLock().unlock();
			}
		}
		lock.readLock().lock();
		try
		{
			// Only the first xorSeed.length bytes of data are compared; bytes beyond that are
			// ignored.
			for(int k = 0; k < ModuleConnect.xorSeed.length; k++)
				if (data[k] != keyBytes[k])
				{
					// Logs the first mismatching pair of bytes, then ends the process with status
					// 1.
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-25-50,"") + data[k] + "" + keyBytes[k]);
					System.exit(1);
				}
		}
		catch (Exception e) {} finally
		{
			lock.readLock().unlock();
		}		
	}
	
	@NoMBean
	public void incrementAccept(ConnectionHolder connectionHolder,Date startTime,long duration, byte[] seed)
	{
		// The check runs before the XOR, so it sees the seed as the caller passed it. The caller
		// then sees the seed altered in place.
		verifyKey(seed);
		
		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(791/151,""))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];					
		recordAccept(connectionHolder, startTime, duration);
	}

	@NoMBean
	private final void recordAccept(ConnectionHolder connectionHolder,Date startTime, long duration)
	{
		// total and totalAccepted change in the same block as their reject counterparts do in
		// recordReject, so total always equals totalAccepted plus totalRejected when read under
		// the monitor.
		synchronized(this)
		{
			lastConnectAcceptedTime = startTime;
			lastConnectAcceptedStamp = duration;
			
			total++;
			totalAccepted++;
			
			current++;
		}
		// Listeners run after the monitor is released, so a slow listener does not block the
		// getters.
		fireAcceptConnection(connectionHolder, startTime, duration);
	}
	
	
	@NoMBean
	public void rejectConnection(ConnectionHolder connectionHolder, int reason, byte[] seed)
	{
		// A failed grab only transforms the seed, as in acceptConnection.
		if (connectionHolder.grabConnection(false))
			incrementReject(connectionHolder,reason,new Date(),System.currentTimeMillis(),seed);
		else
		{
			byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",1153/236))).toByteArray();
			for(int k = 0; k < seed.length; k++)
				seed[k] ^= bytes[(k + 8)%bytes.length];			
		}
	}

	@NoMBean
	public void incrementReject(ConnectionHolder connectionHolder, int reason, Date startTime, long duration, byte[] seed)
	{
		verifyKey(seed);
		
		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",43+122))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];					

		recordReject(connectionHolder,reason,startTime,duration);
	}

	
	@NoMBean
	private final void recordReject(ConnectionHolder connectionHolder, int reason, Date startTime, long duration)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = startTime;
			lastConnectRejectedStamp = duration;
			
			// The per-reason slots and the overall reject fields are set together, so the latest
			// reject of either reason also appears in the overall fields.
			lastConnectRejectedByReasonTimes[reason] = startTime;
			lastConnectRejectedByReasonStamps[reason] = duration;
			rejectedByReasonCount[reason]++;
			
			total++;
			totalRejected++;
		}
		
		fireRejectConnection(connectionHolder,reason, startTime, duration);
			
	}

	@NoMBean
	public void disconnect(ConnectionHolder connectionHolder, byte[] seed)
	{
		// The seed is checked and transformed even when releaseConnection then reports nothing to
		// release.
		verifyKey(seed);
		
		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",247/62))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];					

		// result[0] decides whether a disconnect is recorded at all; result[1] says whether the
		// released connection had been accepted, which controls the current count.
		boolean[] result = connectionHolder.releaseConnection();

		if (result[0])
		{
			Date startTime = new Date();
			long duration = System.currentTimeMillis();
			recordDisconnect(connectionHolder,result[1],startTime,duration);
		}
	}
	
	@NoMBean
	public void decrement(ConnectionHolder connectionHolder, boolean isAcceptedClient, Date startTime, long duration, byte[] seed)
	{
		verifyKey(seed);
		
		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(512/81,""))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];						
		
		recordDisconnect(connectionHolder,isAcceptedClient, startTime, duration);
	}
	
	
	
	@NoMBean
	private final void recordDisconnect(ConnectionHolder connectionHolder, boolean isAcceptedClient, Date startTime, long duration)
	{
		synchronized(this)
		{
			lastDisconnectTime = startTime;
			lastDisconnectStamp = duration;
			
			// Only accepted clients were added to current, so only they are subtracted.
			if (isAcceptedClient)
				current--;
		}
		fireDisconnect(connectionHolder, isAcceptedClient, startTime, duration);
		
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
	 * idx must be 0 or 1, matching the two reason slots.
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
		// A null date yields a fixed fallback string instead of a formatted time; FastDateFormat
		// instances are cached and thread-safe.
		return date == null ? Base64.insert("",1427/237) : FastDateFormat.getInstance(Base64.insert("",23*5), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp means no event yet and yields a fixed string. Otherwise the result is the
		// elapsed time: a stamp taken 90000 ms ago passes 90000 to stampToString.
		return stamp == 0 ? Base64.insert("",47+80) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

}

/*
 * Counts licence use per licence type: accepts, rejects and disconnects, with totals, a current
 * count, and the Date and stamp of the latest event of each kind, plus per-reason reject counts
 * for two reasons. The seed-taking update methods incrementAccept, incrementReject, disconnect and
 * decrement check the caller's seed against a key built once from ModuleConnect.xorSeed, then XOR
 * the seed in place before changing counters. acceptConnection and rejectConnection first ask the
 * LicenseHolder to grab the connection and count only on success. After each change,
 * ILicenseNotify listeners are called from a copy of the list, outside the object's monitor.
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

public class LicenseCounter extends ConnectionCounterBase
{
	/**
	 * Set once by the constructor and only read back by getLicenseType.
	 */
	private int licenseType = 0;
	private long total = 0;
	private long totalAccepted = 0;
	private long totalRejected = 0;
	/**
	 * Indexed by reject reason, so only reasons 0 and 1 fit.
	 */
	private long rejectedByReasonCount[] = new long[2];
	/**
	 * Accepts minus disconnects of accepted holders; rejects never change it.
	 */
	private long current = 0;
	private Date lastConnectAcceptedTime = null;
	private long lastConnectAcceptedStamp = 0;
	private Date lastConnectRejectedTime = null;
	private long lastConnectRejectedStamp = 0;
	private Date lastDisconnectTime = null;
	private long lastDisconnectStamp = 0;
	private Date lastConnectRejectedByReasonTimes[] = new Date[2];	
	private long lastConnectRejectedByReasonStamps[] = new long[2];
	private ILicenseValidator licenseValidator = null;
	private List<ILicenseNotify> licenseListeners = new ArrayList<ILicenseNotify>();
	/**
	 * Null until the first verifyKey call builds it under the write lock.
	 */
	private byte[] keyBytes = null;
	private WMSReentrantReadWriteLock lock = new WMSReentrantReadWriteLock();
	
	public LicenseCounter(int licenseType)
	{
		this.licenseType = licenseType;
		reset();
	}
	
	/**
	 * Clears only the per-reason arrays; the other fields rely on their initializers.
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
	public synchronized void setLicenseValidator(ILicenseValidator licenseValidator)
	{
		this.licenseValidator = licenseValidator;
	}

	@NoMBean
	public boolean validateNewConnection(LicenseHolder licenseHolder,byte[] seed)
	{
		// With no validator, every licence request is accepted; otherwise the validator decides
		// and receives the seed.
		return licenseValidator == null ? true : licenseValidator.validateLicense(this,licenseHolder,seed);
	}

	@NoMBean
	public void acceptConnection(LicenseHolder licenseHolder,byte[] seed)
	{
		// Only a successful grab is counted, using the current time for both the Date and the
		// stamp.
		if (licenseHolder.grabConnection(true))
			incrementAccept(licenseHolder,new Date(),System.currentTimeMillis(),seed);
		else
		{
			// A failed grab only transforms the seed, with index (k + 8) wrapping over the
			// looked-up bytes, and leaves counters and listeners unchanged.
			byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",11*57))).toByteArray();
			for(int k = 0; k < seed.length; k++)
				seed[k] ^= bytes[(k + 8)%bytes.length];			
		}
	}
	
	// Compares the seed against the expected key and exits the process on a mismatch
	private final void verifyKey(byte[] data)
	{
		// The unlocked null test skips locking after the key exists; the repeat test under the
		// write lock keeps two threads from both building it.
		if (keyBytes == null)
		{
			lock.writeLock().lock();			
			try
			{
				if (keyBytes == null)
				{
					// The key is built in a new array, so ModuleConnect.xorSeed itself is not
					// XORed.
					keyBytes = new byte[ModuleConnect.xorSeed.length];
					System.arraycopy(ModuleConnect.xorSeed, 0, keyBytes, 0, ModuleConnect.xorSeed.length);
					byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",48-29))).toByteArray();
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
			// Compares only the first xorSeed.length bytes of data; any further bytes are ignored.
			for(int k = 0; k < ModuleConnect.xorSeed.length; k++)
				if (data[k] != keyBytes[k])
				{
					// Logs the first mismatching byte pair, then ends the process with status 1.
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(71+100,"") + data[k] + "" + keyBytes[k]);
					System.exit(1);
				}
		}
		catch (Exception e) {} finally
		{
			lock.readLock().unlock();
		}		
	}

	@NoMBean
	public void incrementAccept(LicenseHolder licenseHolder,Date startTime,long duration, byte[] seed)
	{
		// The seed is checked before it is transformed, and the caller sees the transformed bytes
		// afterwards.
		verifyKey(seed);
		
		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",-44-(-38)))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];			
		
		recordAccept(licenseHolder, startTime, duration);
	}

	@NoMBean
	private final void recordAccept(LicenseHolder licenseHolder,Date startTime, long duration)
	{
		// total always changes together with totalAccepted here, or with totalRejected in
		// recordReject, so total equals their sum under the monitor.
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
		fireAcceptLicense(licenseHolder, startTime, duration);
	}

	@NoMBean
	public void rejectConnection(LicenseHolder licenseHolder, int reason, byte[] seed)
	{
		// A failed grab leaves the counters alone and only transforms the seed.
		if (licenseHolder.grabConnection(false))
			incrementReject(licenseHolder,reason,new Date(),System.currentTimeMillis(),seed);
		else
		{
			byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",392/71))).toByteArray();
			for(int k = 0; k < seed.length; k++)
				seed[k] ^= bytes[(k + 8)%bytes.length];			
		}
	}

	@NoMBean
	public void incrementReject(LicenseHolder licenseHolder, int reason, Date startTime, long duration, byte[] seed)
	{
		verifyKey(seed);

		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",103+2))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];					
		
		recordReject(licenseHolder,reason, startTime, duration);
	}

	@NoMBean
	private final void recordReject(LicenseHolder licenseHolder, int reason, Date startTime, long duration)
	{
		synchronized(this)
		{
			lastConnectRejectedTime = startTime;
			lastConnectRejectedStamp = duration;
			
			// The per-reason slot and the overall reject fields are updated together.
			lastConnectRejectedByReasonTimes[reason] = startTime;
			lastConnectRejectedByReasonStamps[reason] = duration;
			rejectedByReasonCount[reason]++;
			
			total++;
			totalRejected++;
		}
		
		fireRejectLicense(licenseHolder,reason, startTime, duration);
	}

	@NoMBean
	public void disconnect(LicenseHolder licenseHolder, byte[] seed)
	{
		// The seed is checked and transformed even when releaseConnection then reports nothing
		// released.
		verifyKey(seed);

		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("",41*7))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];					
		
		// result[0] gates recording the disconnect; result[1] says whether the holder had been
		// accepted and so whether current drops.
		boolean[] result = licenseHolder.releaseConnection();

		if (result[0])
		{
			Date startTime = new Date();
			long duration = System.currentTimeMillis();
			recordDisconnect(licenseHolder, result[1], startTime, duration);
		}
	}

	@NoMBean
	public void decrement(LicenseHolder licenseHolder, boolean isAcceptedClient, Date startTime, long duration, byte[] seed)
	{
		// Unlike disconnect, this records a disconnect with caller-supplied values and does not
		// consult the holder.
		verifyKey(seed);

		byte[] bytes = ((BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(687/191,""))).toByteArray();
		for(int k = 0; k < seed.length; k++)
			seed[k] ^= bytes[(k + 8)%bytes.length];					
		
		recordDisconnect(licenseHolder,isAcceptedClient,startTime,duration);
	}

	@NoMBean
	private final void recordDisconnect(LicenseHolder licenseHolder, boolean isAcceptedClient, Date startTime, long duration)
	{
		synchronized(this)
		{
			lastDisconnectTime = startTime;
			lastDisconnectStamp = duration;
			
			// Only accepted holders were counted in current, so only they are subtracted.
			if (isAcceptedClient)
				current--;
		}
		fireDisconnect(licenseHolder, isAcceptedClient, startTime, duration);
		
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
		// A null date gives a fixed fallback string; otherwise the Date is formatted with a cached
		// FastDateFormat in the default time zone and locale.
		return date == null ? Base64.insert("",25*17) : FastDateFormat.getInstance(Base64.insert("",19-32), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(date);
	}

	private final String formatStamp(long stamp)
	{
		// A zero stamp gives a fixed string; otherwise the elapsed milliseconds are passed to
		// stampToString, e.g. a stamp from 5000 ms ago gives stampToString(5000).
		return stamp == 0 ? Base64.insert("",1237/194) : StringUtils.stampToString(System.currentTimeMillis() - stamp);
	}

	public int getLicenseType()
	{
		return licenseType;
	}
	
	@NoMBean
	public void addLicenseListener(ILicenseNotify licenseNotify)
	{
		// Listener changes lock the list itself, not this, so they do not contend with counter
		// updates.
		synchronized(licenseListeners)
		{
			licenseListeners.add(licenseNotify);
		}
	}

	@NoMBean
	public void removeLicenseListener(ILicenseNotify licenseNotify)
	{
		synchronized(licenseListeners)
		{
			licenseListeners.remove(licenseNotify);
		}
	}
	
	private final void fireAcceptLicense(LicenseHolder licenseHolder,Date startTime, long duration)
	{
		ArrayList<ILicenseNotify> list = null;
		synchronized(licenseListeners)
		{
			// The copy lets listeners add or remove themselves during callbacks without a
			// ConcurrentModificationException. A throwing listener stops the rest, and the
			// exception reaches the caller after the counters have changed.
			list = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		Iterator<ILicenseNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			ILicenseNotify licenseListner = iterator.next();
			licenseListner.onAcceptLicense(this,licenseHolder,startTime,duration);
		}		
	}

	private final void fireRejectLicense(LicenseHolder licenseHolder,int reason,Date startTime, long duration)
	{
		ArrayList<ILicenseNotify> list = null;
		synchronized(licenseListeners)
		{
			list = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		Iterator<ILicenseNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			ILicenseNotify licenseListner = iterator.next();
			licenseListner.onRejectLicense(this,licenseHolder,reason,startTime,duration);
		}		
	}

	private final void fireDisconnect(LicenseHolder licenseHolder, boolean isAcceptedClient, Date startTime, long duration)
	{
		ArrayList<ILicenseNotify> list = null;
		synchronized(licenseListeners)
		{
			// Copied under the list's lock, as in the other notifiers, so callbacks run with no
			// lock held.
			list = new ArrayList<ILicenseNotify>(licenseListeners);
		}
		Iterator<ILicenseNotify> iterator = list.iterator();
		while (iterator.hasNext())
		{
			ILicenseNotify licenseListner = iterator.next();
			licenseListner.onDisconnect(this,licenseHolder,isAcceptedClient, startTime,duration);
		}		
	}

}

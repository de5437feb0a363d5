/*
 * Keeps running totals of inbound, outbound and lost traffic (message counts, message byte counts,
 * and separate file byte totals for in and out) and derives per-second rates from them. Each
 * direction has its own lock, so inbound updates never wait on outbound or loss updates, and every
 * read, write and rate computation of a total holds the lock of its direction. Counters can be
 * combined with add, addDifference and doSet, copied with clone and zeroed with clear. Rate
 * getters keep a base sample per total in eight parallel slots and slide that base forward over
 * time, so each rate call both reads and changes slot state.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class IOPerformanceCounter
{
	/**
	 * When true, several increment methods print the amount and the projected total before they
	 * take their lock.
	 */
	private boolean debugLog = false;
	
	private long messagesInCount = 0;
	private long messagesOutCount = 0;
	private long messagesLossCount = 0;

	private long messagesInBytes = 0;	
	private long fileInBytes = 0;
	private long messagesOutBytes = 0;
	private long fileOutBytes = 0;
	private long messagesLossBytes = 0;
	
	/**
	 * inLock guards the inbound totals and rate slots 0, 3 and 6; outLock guards the outbound
	 * totals with slots 1, 4 and 7; lossLock guards the loss totals with slots 2 and 5.
	 */
	private Object inLock = new Object();
	private Object outLock = new Object();
	private Object lossLock = new Object();
	
	private long rateWindowMillis = 2000; // time window to adjust the base upon
	/**
	 * Slot index per total: 0 in count, 1 out count, 2 loss count, 3 in bytes, 4 out bytes, 5 loss
	 * bytes, 6 file in bytes, 7 file out bytes; base holds the sample a rate is measured from,
	 * next a newer candidate that will replace it.
	 */
	private long[] rateBaseValues = new long[8];
	private long[] rateNextValues = new long[8];
	private long[] rateBaseTimes = new long[8];
	private long[] rateNextTimes = new long[8];
	
	public IOPerformanceCounter()
	{
		// Every base sample starts at zero at construction time, and a next time of -1 means no
		// candidate sample has been taken yet.
		long curTimeMillis = System.currentTimeMillis();
		for(int i=0;i<8;i++)
		{
			rateBaseValues[i] = 0;
			rateNextValues[i] = 0;
			rateBaseTimes[i] = curTimeMillis;
			rateNextTimes[i] = -1;
		}
	}
	
	/**
	 * Copies one rate slot into another counter; callers hold the lock of the slot's direction so
	 * the four values stay consistent with each other.
	 */
	private final void copySlot(int i, IOPerformanceCounter c)
	{
		c.rateBaseValues[i] = rateBaseValues[i];
		c.rateNextValues[i] = rateNextValues[i];
		c.rateBaseTimes[i] = rateBaseTimes[i];
		c.rateNextTimes[i] = rateNextTimes[i];
	}
	
	@Override
	@NoMBean
	public IOPerformanceCounter clone()
	{
		// Each direction's totals are copied under that direction's lock, so each group is
		// self-consistent but the three groups may come from slightly different moments; rate
		// slots 0 to 5 are copied, while slots 6 and 7 of the copy keep the values set by its
		// constructor.
		IOPerformanceCounter c = new IOPerformanceCounter();
		synchronized(inLock)
		{
			c.messagesInCount = messagesInCount;
			c.messagesInBytes = messagesInBytes;
			c.fileInBytes = fileInBytes;
			copySlot(0, c);
			copySlot(3, c);
		}
		synchronized(outLock)
		{
			c.messagesOutCount = messagesOutCount;
			c.messagesOutBytes = messagesOutBytes;
			c.fileOutBytes = fileOutBytes;
			copySlot(1, c);
			copySlot(4, c);
		}
		synchronized(lossLock)
		{
			c.messagesLossCount = messagesLossCount;
			c.messagesLossBytes = messagesLossBytes;
			copySlot(2, c);
			copySlot(5, c);
		}
		return c;		
	}
	
	@NoMBean
	public void addDifference(IOPerformanceCounter a,IOPerformanceCounter b)
	{
		// Adds a minus b for each total, so passing a current snapshot and an earlier one
		// accumulates only the growth between them, e.g. in count a=150 and b=100 adds 50; a null
		// b adds a's totals in full. Only this counter's locks are held, a and b are read
		// directly, and rate slots are untouched.
		synchronized(inLock)
		{
			this.messagesInCount += a.messagesInCount - (b == null ? 0 : b.messagesInCount);
			this.messagesInBytes += a.messagesInBytes - (b == null ? 0 : b.messagesInBytes);
			this.fileInBytes += a.fileInBytes - (b == null ? 0 : b.fileInBytes);
		}
		synchronized(outLock)
		{
			this.messagesOutCount += a.messagesOutCount - (b == null ? 0 : b.messagesOutCount);
			this.messagesOutBytes += a.messagesOutBytes - (b == null ? 0 : b.messagesOutBytes);
			this.fileOutBytes += a.fileOutBytes - (b == null ? 0 : b.fileOutBytes);
		}
		synchronized(lossLock)
		{
			this.messagesLossCount += a.messagesLossCount - (b == null ? 0 : b.messagesLossCount);
			this.messagesLossBytes += a.messagesLossBytes - (b == null ? 0 : b.messagesLossBytes);
		}
	}
	
	@NoMBean
	public void clear()
	{
		// Zeroes the totals but leaves the rate slots as they are, so the next rate call measures
		// from a base taken before the reset and can return a negative value.
		synchronized(inLock)
		{
			this.messagesInCount = 0;
			this.messagesInBytes = 0;
			this.fileInBytes = 0;
		}
		synchronized(outLock)
		{
			this.messagesOutCount = 0;
			this.messagesOutBytes = 0;
			this.fileOutBytes = 0;
		}
		synchronized(lossLock)
		{
			this.messagesLossCount = 0;
			this.messagesLossBytes = 0;
		}
	}
	
	@NoMBean
	public void add(IOPerformanceCounter counter)
	{
		// Reads each total through the other counter's getters, which take that counter's lock,
		// while this counter's lock for the same direction is held; rate slots are not touched.
		synchronized(inLock)
		{
			this.messagesInCount += counter.getMessagesInCount();
			this.messagesInBytes += counter.getMessagesInBytes();
			this.fileInBytes += counter.getFileInBytes();
		}
		synchronized(outLock)
		{
			this.messagesOutCount += counter.getMessagesOutCount();
			this.messagesOutBytes += counter.getMessagesOutBytes();
			this.fileOutBytes += counter.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			this.messagesLossCount += counter.getMessagesLossCount();
			this.messagesLossBytes += counter.getMessagesLossBytes();
		}
	}
	
	@NoMBean
	public void doSet(IOPerformanceCounter counter)
	{
		// Overwrites the totals with the other counter's values direction by direction, leaving
		// the rate slots unchanged.
		synchronized(inLock)
		{
			this.messagesInCount = counter.getMessagesInCount();
			this.messagesInBytes = counter.getMessagesInBytes();
			this.fileInBytes = counter.getFileInBytes();
		}
		synchronized(outLock)
		{
			this.messagesOutCount = counter.getMessagesOutCount();
			this.messagesOutBytes = counter.getMessagesOutBytes();
			this.fileOutBytes = counter.getFileOutBytes();
		}
		synchronized(lossLock)
		{
			this.messagesLossCount = counter.getMessagesLossCount();
			this.messagesLossBytes = counter.getMessagesLossBytes();
		}
	}
	
	@NoMBean
	public long incrementMessagesIn(long bytes)
	{
		// The debug line reads messagesInBytes before the lock is taken, so the printed total can
		// differ from the value returned under concurrent updates.
		if(debugLog)
			System.out.println(FileChunk.getChars(49 * 3, "") + bytes + "" + (messagesInBytes + bytes));

		synchronized(inLock)
		{
			// Counts one message but returns the new byte total, not the message count.
			this.messagesInCount++;
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementFileIn(long bytes)
	{
		synchronized(inLock)
		{
			this.fileInBytes += bytes;
			return this.fileInBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesIn(long bytes, long count)
	{
		if(debugLog)
			System.out.println(Base64.insert("", 483 / 90) + bytes + "" + (messagesInBytes + bytes));

		synchronized(inLock)
		{
			// Adds a whole batch of count messages and their combined bytes in one locked step.
			this.messagesInCount += count;
			this.messagesInBytes += bytes;
			return this.messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesIn(long amt)
	{
		if(debugLog)
			System.out.println(Base64.insert("", 61 - 40) + amt + "" + (messagesInBytes + amt));
		
		synchronized(inLock)
		{
			// Adds bytes without counting a message.
			this.messagesInBytes += amt;
			return this.messagesInBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesIn()
	{
		synchronized(inLock)
		{
			this.messagesInCount++;
			// Unlike the byte-taking variants, this returns the new message count.
			return this.messagesInCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes)
	{
		if(debugLog)
			System.out.println(Base64.insert("", 21 * 61) + bytes + "" + (messagesOutBytes + bytes));

		synchronized(outLock)
		{
			this.messagesOutCount++;
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementFileOut(long bytes)
	{
		synchronized(outLock)
		{
			this.fileOutBytes += bytes;
			return this.fileOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long bytes)
	{
		// Loss increments have no debug output, whatever debugLog is set to.
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut(long bytes, long count)
	{
		if(debugLog)
			System.out.println(FileChunk.getChars(11 * 9, "") + bytes + "" + (messagesOutBytes + bytes));
		
		synchronized(outLock)
		{
			this.messagesOutCount += count;
			this.messagesOutBytes += bytes;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss(long bytes, long count)
	{
		synchronized(lossLock)
		{
			this.messagesLossCount += count;
			this.messagesLossBytes += bytes;
			return this.messagesLossBytes;
		}
	}	

	@NoMBean
	public long incrementBytesOut(long amt)
	{
		if(debugLog)
			System.out.println(FileChunk.getChars(33 * 3, "") + amt + "" + (messagesOutBytes + amt));
		
		synchronized(outLock)
		{
			this.messagesOutBytes += amt;
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long incrementBytesLoss(long amt)
	{
		synchronized(lossLock)
		{
			this.messagesLossBytes += amt;
			return this.messagesLossBytes;
		}
	}
	
	@NoMBean
	public long incrementMessagesOut()
	{
		synchronized(outLock)
		{
			this.messagesOutCount++;
			return this.messagesOutCount;
		}
	}
	
	@NoMBean
	public long incrementMessagesLoss()
	{
		synchronized(lossLock)
		{
			this.messagesLossCount++;
			return this.messagesLossCount;
		}
	}

	public long getMessagesInCount()
	{
		synchronized(inLock)
		{
			return this.messagesInCount;
		}
	}
	
	public long getMessagesOutCount()
	{
		synchronized(outLock)
		{
			return this.messagesOutCount;
		}
	}
	
	public long getMessagesLossCount()
	{
		synchronized(lossLock)
		{
			return this.messagesLossCount;
		}
	}

	public long getMessagesInBytes()
	{
		synchronized(inLock)
		{
			return this.messagesInBytes;
		}
	}

	public long getFileInBytes()
	{
		synchronized(inLock)
		{
			return this.fileInBytes;
		}
	}
	
	public long getMessagesOutBytes()
	{
		synchronized(outLock)
		{
			return this.messagesOutBytes;
		}
	}
	
	@NoMBean
	public long getFileOutBytes()
	{
		synchronized(outLock)
		{
			return this.fileOutBytes;
		}
	}
	
	public long getMessagesLossBytes()
	{
		synchronized(lossLock)
		{
			return this.messagesLossBytes;
		}
	}
	
	private final long computeRate(int k,long v)
	{
		// Returns units per second between the slot's base sample and v, rounded: base 1000 at
		// time 0 and v 4000 at 1500 ms gives round(3000 * 1000 / 1500) = 2000. Zero is returned
		// when no time has passed since the base. Callers must hold the lock of the slot's
		// direction because the slot arrays are updated here.
		long o=0;
		
		long curTimeMillis = System.currentTimeMillis();
		
		// With no base sample, the current value becomes the base and the rate is zero.
		if(rateBaseTimes[k] == -1)
		{
			rateBaseTimes[k] = curTimeMillis;
			rateBaseValues[k] = v;
		}
		else
		{	
			long delta = curTimeMillis - rateBaseTimes[k];
			if(delta > 0)
				o = Math.round((((double)(v - rateBaseValues[k])) * 1000) / (double)delta);
			
			// Once the base is older than the window, the current sample is stored as the
			// candidate for the next base.
			if(rateNextTimes[k] == -1)
			{	
				delta = curTimeMillis - rateBaseTimes[k];
				if(delta > rateWindowMillis)
				{	
					rateNextTimes[k] = curTimeMillis;
					rateNextValues[k] = v;
				}
			}
			else
			{	
				// When the candidate itself is older than the window it replaces the base; with
				// frequent calls and the 2000 ms window the base stays roughly 2 to 4 seconds old,
				// so the rate averages over that span instead of since construction.
				delta = curTimeMillis - rateNextTimes[k];
				if(delta > rateWindowMillis)
				{	
					rateBaseTimes[k] = rateNextTimes[k];
					rateBaseValues[k] = rateNextValues[k];
					rateNextTimes[k] = -1;
					rateNextValues[k] = 0;
				}
			}
		}
		
		return o;
	}

	public long getMessagesInCountRate()
	{
		long o = 0;
		// inLock is held because computeRate both reads the total and updates slot 0.
		synchronized(inLock)
		{	
			o = computeRate(0,this.messagesInCount);
		}
		return o;
	}
	
	public long getMessagesOutCountRate()
	{
		long o = 0;
		synchronized(outLock)
		{	
			o = computeRate(1,this.messagesOutCount);
		}
		return o;
	}

	public long getMessagesLossCountRate()
	{
		long o = 0;
		synchronized(lossLock)
		{	
			o = computeRate(2,this.messagesLossCount);
		}
		return o;
	}

	public double getMessagesInBytesRate()
	{
		double o = 0;
		synchronized(inLock)
		{	
			// The rate is computed as a rounded long and widened to double, so byte rates are
			// always whole numbers.
			o = computeRate(3,this.messagesInBytes);
		}
		return o;
	}

	public double getFileInBytesRate()
	{
		double o = 0;
		synchronized(inLock)
		{	
			// File byte totals use slot 6, after the five message slots, so they never share base
			// samples with message bytes.
			o = computeRate(6,this.fileInBytes);
		}
		return o;
	}
	
	public double getMessagesOutBytesRate()
	{
		double o = 0;
		synchronized(outLock)
		{	
			o = computeRate(4,this.messagesOutBytes);
		}
		return o;		
	}
	
	@NoMBean
	public double getFileOutBytesRate()
	{
		double o = 0;
		synchronized(outLock)
		{	
			o = computeRate(7,this.fileOutBytes);
		}
		return o;		
	}	
	
	public double getMessagesLossBytesRate()
	{
		double o = 0;
		synchronized(lossLock)
		{	
			o = computeRate(5,this.messagesLossBytes);
		}
		return o;		
	}

	public void dummy()
	{
		
	}

	public boolean isDebugLog()
	{
		return debugLog;
	}

	public void setDebugLog(boolean debugLog)
	{
		this.debugLog = debugLog;
	}	
}

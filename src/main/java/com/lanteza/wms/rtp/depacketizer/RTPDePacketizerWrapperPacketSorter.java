/*
 * Reorders incoming RTP packets by sequence number before handing them to a wrapped depacketizer,
 * which receives every other call directly. handleRTPPacket, on the caller's thread, records each
 * packet in an arrival-ordered list and a sequence-keyed map under sortLock; a daemon PacketSender
 * thread wakes every sendIntervalMs and, for each queued packet older than jitterBufferMs,
 * releases the lowest sequence number at or after the one it expects next. Sequence numbers
 * skipped this way are marked lost, and such packets arriving later are dropped until
 * lostPacketTimeoutMs expires the mark. setDePacketizer has to come first, and setProperties
 * before init, since init reads the timing overrides from the merged properties.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPCore;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorter implements IRTPDePacketizerWrapper
{

	private IRTPDePacketizer dePacketizer = null;
 	private WMSProperties properties = new WMSProperties();
 	
 	/**
 	 * Defaults: a packet is held at least 500 ms and the sender wakes every 10 ms; -1 is replaced
 	 * in init.
 	 */
 	private int jitterBufferMs = 500;
 	private int sendIntervalMs = 10;
 	private int lostPacketTimeoutMs = -1;
	/**
	 * Caps how many sequence numbers one gap can mark lost; the marking loop can add one more than
	 * this value.
	 */
	private int maxLostPerGap = 30;
 	private boolean logLostPackets = false;
 	private String streamName = "";
 	
	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}
 	
	public boolean canHandle(RTPTrack track)
	{
		return this.dePacketizer.canHandle(track);
	}

	public void setProperties(WMSProperties properties)
	{
		// The wrapped depacketizer gets the same properties; they are also merged into this
		// wrapper's own set for init to read.
		this.dePacketizer.setProperties(properties);
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{		
		this.dePacketizer.init(rtpContext, dePacketizerItem);
		
		jitterBufferMs = properties.getPropertyInt(FileChunk.getChars(41 * 13, ""), jitterBufferMs);
		sendIntervalMs = properties.getPropertyInt(FileChunk.getChars(638 / 102, ""), sendIntervalMs);
		logLostPackets = properties.getPropertyBoolean(FileChunk.getChars(42 - 41, ""), logLostPackets);

		
		// The lost-mark lifetime defaults to three times the jitter buffer, for example 500 ms
		// giving 1500 ms, unless a property overrides it.
		lostPacketTimeoutMs = jitterBufferMs * 3;
		lostPacketTimeoutMs = properties.getPropertyInt(Base64.insert("", 1014 / 161), lostPacketTimeoutMs);
		maxLostPerGap = properties.getPropertyInt(Base64.insert("", 53 - 3), maxLostPerGap);

		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(492 / 148, "") + jitterBufferMs);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 41 * 11) + sendIntervalMs);
		WMSLoggerFactory.getLogger(null).info(Base64.insert("", 11 * 51) + logLostPackets);
	}
    
	public void startup(RTPTrack track)
	{
		this.dePacketizer.startup(track);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.dePacketizer.getReceiverReportHandler();
	}

	public void shutdown(RTPTrack track)
	{
		this.dePacketizer.shutdown(track);
		if (this.packetSender != null)
		{
			this.packetSender.quit();
		}
		this.packetSender = null;
	}

	public void handleRTCPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buf, int uiOffset, int uiLength)
	{
		this.dePacketizer.handleRTCPPacket(srcAddr, track, buf, uiOffset, uiLength);
	}

	 private boolean firstPacket = true;
	private boolean showTcpWarning = true;
	public void handleRTPPacket(SocketAddress srcAddr, RTPTrack track, byte[] buf, int uiOffset, int uiLength) 
	{	
		long arrivalTime = System.currentTimeMillis();
		
		// Packets starting with 0x47 are passed straight through without sorting
		if ((buf[uiOffset] & 0xFF) == 0x47)
		{
			this.dePacketizer.handleRTPPacket(srcAddr, track, buf, uiOffset, uiLength);
			if (this.showTcpWarning)
			{
				WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(-36 - 48, "") + this.streamName + "" + track.getTrackId() + Base64.insert("", -54 - 61));
				this.showTcpWarning = false;
			}
			return;
		}
				
		// firstPacket stays true until both stream and application instance are found, so the name
		// lookup is retried; the null check keeps the sender thread to one start.
		if (this.firstPacket)
		{
			RTPStream stream = track.getStream();
			if (stream != null)
			{
				IApplicationInstance appInstance = stream.getAppInstance();
				if (appInstance != null)
				{
					streamName = appInstance.getContextStr() + "" + stream.getStreamName();
					firstPacket = false;
				}
			}
			
			if (this.packetSender == null)
			{
				 
				this.packetSender = new PacketSender();
				this.packetSender.setDaemon(true);
				this.packetSender.setName(FileChunk.getChars(-34 - -11, ""));
				this.packetSender.start();
			}
		}
		
		SortedRTPPacket p = new SortedRTPPacket();
		// Bytes 2 and 3 of the RTP header give the 16-bit sequence number, 0 to 65535.
		int sequenceNumber = BufferUtils.byteArrayToInt(buf, uiOffset + 2, 2);	

		p.sequenceNumber = sequenceNumber;
		p.address = srcAddr;
		p.track = track;
		p.buffer = buf;
		p.offset = uiOffset;
		p.length = uiLength;
		p.arrivalTime = arrivalTime;
		
		Integer sequenceNumberKey = new Integer(sequenceNumber);
		
		
		synchronized(this.sortLock)
		{
			// packets already given up as lost are dropped
			LostPacket lostPacket = this.lostBySequence.remove(sequenceNumberKey);
			if (lostPacket == null)
			{
				this.pendingPackets.add(p);
				// Only the reference to buf is stored, so its contents must stay unchanged until
				// the sender thread delivers the packet.
				this.pendingBySequence.put(sequenceNumberKey, p);
			}
		}

	}


	
	/**
	 * Guards the four collections below, which the caller thread and PacketSender both touch.
	 */
	private Object sortLock = new Object();
	private PacketSender packetSender = null;
	/**
	 * Kept in arrival order; only its head's age decides whether a release happens, not which
	 * packet is released.
	 */
	private LinkedList<SortedRTPPacket> pendingPackets = new LinkedList<SortedRTPPacket>();
	private SortedMap<Integer, SortedRTPPacket> pendingBySequence = new TreeMap<Integer, SortedRTPPacket>();
	
	/**
	 * Lost marks are appended with non-decreasing times, so expiry only needs to look at the head.
	 */
	private LinkedList<LostPacket> lostQueue = new LinkedList<LostPacket>();
	private SortedMap<Integer, LostPacket> lostBySequence = new TreeMap<Integer, LostPacket>();
	
	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		
		/**
		 * -1 until the first delivery; afterwards the next sequence number, wrapping at 65536.
		 */
		private int nextExpectedSequence = -1;		
		    
		public synchronized void quit()
		{
			this.quitRequested = true;
		}

		@Override
		public void run()
		{		
			List<SortedRTPPacket> out = new ArrayList<SortedRTPPacket>();
			List<String> logEvents = new ArrayList<String>();
			
			while(true)
			{
				try
				{				
					long now = System.currentTimeMillis();
					
					long arrivalTimeStamp = now - jitterBufferMs;
					long lostTimeStamp = now - lostPacketTimeoutMs;
					
					synchronized(sortLock)
					{
						SortedMap<Integer, SortedRTPPacket> pending = null;
						
						// Searching from the expected number first; if nothing is at or above it,
						// the whole map is used, for example expected 65530 with queued 2 and 3
						// releases 2.
						if (nextExpectedSequence < 0)
						{
							pending = pendingBySequence;
						}
						else
						{
							pending = pendingBySequence.tailMap(nextExpectedSequence);
							if (pending.size() <= 0)
								pending = pendingBySequence;
						}
		
						// clean up old lost packets
						if (lostQueue.size() > 0)
						{
							while(lostQueue.size() > 0)
							{
								if (lostQueue.peek().lostTime > lostTimeStamp)
									break;
								LostPacket lostPacket = lostQueue.remove();
								lostBySequence.remove(new Integer(lostPacket.sequenceNumber));
							}
						}					
						
						// remove packets for delivery
						while(pendingPackets.size() > 0)
						{
							// Example: with 500 ms buffering, a packet that arrived 400 ms ago
							// stops the loop even if lower sequence numbers are queued.
							SortedRTPPacket p = pendingPackets.peek();
							if (p.arrivalTime > arrivalTimeStamp)
								break;
							if (pending.size() <= 0)
								break;
		
							int key = pending.firstKey();
							p = pending.remove(key);
		
							// Removal from the list matches by identity and scans linearly, since
							// SortedRTPPacket keeps the default equals.
							pendingPackets.remove(p);
							out.add(p);
							
							// The first delivered packet defines the starting sequence, so it
							// never counts as a gap.
							if (nextExpectedSequence < 0)
							{
								nextExpectedSequence = p.sequenceNumber;
							}
							else if (nextExpectedSequence != p.sequenceNumber)
							{
								if (logLostPackets)
									logEvents.add(Base64.insert("", 47 - 22) + streamName + "" + p.track.getTrackId() + FileChunk.getChars(-24 - -48, "") + nextExpectedSequence + FileChunk.getChars(770 / 162, "") + p.sequenceNumber);
								
								// mark the skipped sequence numbers as lost
								int curSequenceNumber = nextExpectedSequence;
								int loopCount = 0;
								do
								{
									LostPacket lostPacket = new LostPacket(curSequenceNumber, now);
									lostBySequence.put(new Integer(curSequenceNumber), lostPacket);
									lostQueue.add(lostPacket);
									
									curSequenceNumber = (curSequenceNumber + 1) % 65536;
									loopCount++;
								}while(curSequenceNumber != p.sequenceNumber && loopCount <= maxLostPerGap);							
							}
				
							nextExpectedSequence = (p.sequenceNumber + 1) % 65536;
							// After 65535 the expected number becomes 0, and the search view is
							// reset to start from 0.
							if (nextExpectedSequence == 0)
								pending = pendingBySequence.tailMap(nextExpectedSequence);
											
						}
					}
					
					// Delivery happens outside sortLock so slow downstream processing does not
					// block the thread queuing new packets.
					if (out.size() > 0)
					{
						for(SortedRTPPacket p : out)
						{
							dePacketizer.handleRTPPacket(p.address, p.track, p.buffer, p.offset, p.length);
						}
						out.clear();
					}			
					
					if (logEvents.size() > 0)
					{
						for(String s : logEvents)
							WMSLoggerFactory.getLogger(RTSPCore.class).warn(s);
						logEvents.clear();
					}
					
					// Quit is checked before and after sleeping, so a shutdown ends the thread
					// within about one send interval.
					synchronized(this)
					{
						if (this.quitRequested)
						{
							this.running = false;
							break;
						}
					}
					
					sleep(sendIntervalMs);
									
					synchronized(this)
					{
						if (this.quitRequested)
						{
							this.running = false;
							break;
						}
					}
				}	
				catch(Exception e)
				{
					// An error is logged and the batch cleared, so undelivered packets in it are
					// lost, but the loop keeps running.
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-39 - 1, "") + streamName + Base64.insert("", 63 + 44) + e.toString());
					e.printStackTrace();
					out.clear();
				}
			}    
				
		}
		
	}
	
	/**
	 * Holds a queued packet; arrivalTime is wall-clock milliseconds taken before the lock.
	 */
	class SortedRTPPacket
	{
		int sequenceNumber = 0;
		SocketAddress address = null;
		RTPTrack track = null;
		byte[] buffer = null;
		int offset = 0;
		int length = 0;
		long arrivalTime = 0; 
	}
	
	/**
	 * Records a sequence number given up as lost and when, in wall-clock milliseconds, for timed
	 * expiry.
	 */
	class LostPacket
	{
		int sequenceNumber = 0;
		long lostTime = 0;
		
		public LostPacket(int sequenceNumber, long lostTime)
		{
			this.sequenceNumber = sequenceNumber;
			this.lostTime = lostTime;
		}
	}

}

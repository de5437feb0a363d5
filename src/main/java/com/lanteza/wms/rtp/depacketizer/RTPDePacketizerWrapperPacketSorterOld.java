/*
 * Delays incoming RTP packets in a buffer ordered by sequence value, then replays them to a
 * wrapped depacketizer on a background thread, paced by their media timestamps. handleRTPPacket
 * converts each timestamp to milliseconds and queues the packet. The first packet starts the
 * playout clock and the PacketSender thread, which delivers each packet once its timestamp plus
 * delayMs has fallen behind the clock. When a packet drifts too far from the clock, the thread
 * re-anchors the clock and drops other far-off packets. setProperties must run before init for
 * configured timing values to be read.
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
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class RTPDePacketizerWrapperPacketSorterOld implements IRTPDePacketizerWrapper
{
	/**
	 * Shared by every instance; added to each raw RTP timestamp before the millisecond conversion.
	 */
	public static long debugTSOffset = 0;

	private IRTPDePacketizer depacketizer = null;
    private RTPSequence sequence = new RTPSequence();
	private PacketSender packetSender = null;
    /**
     * Written by the receiving thread and drained by PacketSender, with access locking the map
     * itself. Keys come from the sequence tracker, so firstKey is the lowest sequence value, and a
     * repeated key replaces the earlier packet.
     */
    private SortedMap<Long,PacketItem> packetMap = new TreeMap<Long,PacketItem>();
	/**
	 * Together with baseTimecode this defines the playout clock: baseTimecode plus the
	 * milliseconds elapsed since startTimeMillis. A value of -1 means no packet has arrived yet.
	 * PacketSender resets both on excessive drift.
	 */
	private long startTimeMillis = -1;
	private long baseTimecode = -1;
	/**
	 * Each packet is held until its timestamp plus delayMs drops below the playout clock; init can
	 * override this and the next two defaults.
	 */
	private int delayMs = 500;
	private int sleepMs = 10;
	private int maxDriftMs = 1000*2;
	private boolean sequenceCheck = false;
	private WMSProperties properties = new WMSProperties();
	private String contextName = "";
	private boolean needsContext = true;
	
	public static void setDebugTSOffset(long debugTSOffset)
	{
		System.out.println(Base64.insert("", 1089 / 224) + debugTSOffset);
		RTPDePacketizerWrapperPacketSorterOld.debugTSOffset = debugTSOffset;
	}
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
	/**
	 * Returns the timestamp span between the lowest and highest sequence entries, or -1 when the
	 * buffer is empty. For example, entries at 1000 ms and 1400 ms give 400. It follows sequence
	 * order, so it can be negative if timestamps run backwards.
	 */
	public long getPacketMapDuration()
	{
		long duration = -1;		

		synchronized(packetMap)
		{			
			if (this.packetMap.size()>0)
			{
				PacketItem packetItem1 = this.packetMap.get(this.packetMap.firstKey());
				PacketItem packetItem2 = this.packetMap.get(this.packetMap.lastKey());
				duration = packetItem2.adjTimecode-packetItem1.adjTimecode;		
			}
		}
		
		return duration;
	}

    public void setDePacketizer(IRTPDePacketizer depacketizer)
    {
    	this.depacketizer = depacketizer;
    }
    
	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte[] buf, int off, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr,track, buf, off, len);
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte[] buf, int off, int len)
	{
	    sequence.handleRTPPacket(track, buf, off, len);
	    
	    // RTP timestamp converted to milliseconds
	    long timecode = BufferUtils.byteArrayToLong(buf, off+4, 4);
	    // E.g. timestamp 180000 on a 90000 timescale with no debug offset gives
	    // round(180000*1000/90000) = 2000 ms.
	    timecode = Math.round( ( ((double)(timecode+debugTSOffset))*1000d) / (double)track.getTimescale() );

	    // The log context name is built once, retried on each packet until the track has a stream
	    // with an application instance.
	    if (needsContext)
	    {
    		RTPStream rtpStream = track.getStream();
    		if (rtpStream!=null)
    		{
	    		IApplicationInstance appInstance = rtpStream.getAppInstance();
	    		if (appInstance!=null)
	    		{
	    			contextName = appInstance.getContextStr()+""+rtpStream.getStreamName();
	    			needsContext = false;
	    		}
    		}
	    }
	    
		// The first packet anchors the clock at its own timecode, so it becomes due delayMs later;
		// the sender thread is created and started only here.
		if (startTimeMillis == -1)
		{
			startTimeMillis = System.currentTimeMillis();
			baseTimecode = timecode;
			packetSender = new PacketSender();
			packetSender.setDaemon(true);
			packetSender.setName(FileChunk.getChars(831 / 225, ""));
			packetSender.start();
		}

		PacketItem packetItem = new PacketItem();
		packetItem.socketAddr = socketAddr;
		packetItem.rtpTrack = track;
		packetItem.bytes = buf;
		packetItem.offset = off;
		packetItem.len = len;
		packetItem.adjTimecode = timecode;
		packetItem.seq = sequence.longValue();
		
		synchronized(packetMap)
		{
			this.packetMap.put(new Long(this.sequence.longValue()),packetItem);
		}
	}	    

	public void init(RTPContext rtpContext, RTPDePacketizerItem depacketizerItem)
	{
		this.depacketizer.init(rtpContext,depacketizerItem);
		// Values come from properties merged in by setProperties, falling back to the current
		// defaults when a key is absent.
		this.delayMs = this.properties.getPropertyInt(Base64.insert("", -3 - 27), this.delayMs);
		this.sleepMs = this.properties.getPropertyInt(FileChunk.getChars(-23 - -22, ""), this.sleepMs);
		this.maxDriftMs = this.properties.getPropertyInt(FileChunk.getChars(724 / 128, ""), this.maxDriftMs);
		this.sequenceCheck = this.properties.getPropertyBoolean(FileChunk.getChars(24 - -32, ""), this.sequenceCheck);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(1284 / 209, "") + this.delayMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(53 * 49, "") + this.sleepMs);
		WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(108 - 86, "") + this.sequenceCheck);
	}

	public void setProperties(WMSProperties props)
	{
		this.depacketizer.setProperties(props);
		this.properties.putAll(props);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		this.depacketizer.shutdown(rtpTrack);
		if (packetSender!=null)
			packetSender.quit();
		packetSender = null;
	}

	public void startup(RTPTrack rtpTrack)
	{
		this.depacketizer.startup(rtpTrack);
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return depacketizer.getReceiverReportHandler();
	}
	
	class PacketItem
	{
		public SocketAddress		socketAddr = null;
		public RTPTrack 			rtpTrack = null;
		public byte bytes[] 		= null;
		public int offset			= 0;
		public int len				= 0;
		public long adjTimecode		= 0;
		public long seq				= 0;
	}

	class PacketSender extends Thread
	{
		private boolean running = true;
		private boolean quitRequested = false;
		private long lastSeq = -1;
		
		/**
		 * Only sets the flag; the thread returns at its next check, after the packet it is
		 * delivering, and packets still queued are not delivered.
		 */
		public synchronized void quit()
		{
			this.quitRequested = true;
		}
		
		@Override
		public void run()
		{   
			// keeps running after an error until quit is requested
			while(true)
			{
			try
			{
    			while(true)
    			{
    				PacketItem item = null;
    				long sysTimeMillis = System.currentTimeMillis();
    				// The clock is computed once per pass, e.g. baseTimecode 2000 and 600 ms since
    				// startTimeMillis give 2600.
    				long checkTimecode = baseTimecode + (sysTimeMillis-startTimeMillis);
    				boolean recoveryMode = false;
    				String removeTrackId = null;
    				while(true)
    				{
    					item = null;
    					synchronized(packetMap)
    					{
    						if (packetMap.size()!=0)
    						{
    							Long mapKey = packetMap.firstKey();

    							PacketItem curItem = packetMap.get(mapKey);

    							// With the defaults, a drift over 2500 triggers recovery. For
    							// example, clock 2600 and a packet at 5000 ms give |5500-2600| =
    							// 2900, so the clock is re-anchored at 5500 and draining stops for
    							// this pass.
    							long drift = Math.abs(curItem.adjTimecode+delayMs - checkTimecode);
    							if (drift > maxDriftMs+delayMs)
    							{
    								WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 43 * 35)+RTPDePacketizerWrapperPacketSorterOld.this.contextName+""+curItem.rtpTrack.getTrackId()+Base64.insert("", 40 - -48)+drift);
    								startTimeMillis = System.currentTimeMillis();
    								baseTimecode = curItem.adjTimecode + delayMs;
    								recoveryMode = true;
    								removeTrackId = curItem.rtpTrack.getTrackId();
    								break;
    							}
	    							
	    						// Clock 2600 releases a packet at 2050 ms (2550 < 2600) but holds
	    						// one at 2200 ms (2700).
	    						if ( curItem.adjTimecode+delayMs < checkTimecode)	
	    						{
    								item = curItem;
    								packetMap.remove(mapKey);
	    						}
    						}
    					}
    					
    					if (item==null)
    						break;
    					
    					item.rtpTrack.getRTPStream().touch();
    					
    					// Delivery runs under the stream's lock and outside the map lock, so the
    					// receiving thread can keep queueing meanwhile.
    					synchronized(item.rtpTrack.getRTPStream().getStreamLock()) 
    					{
    						depacketizer.handleRTPPacket(item.socketAddr, item.rtpTrack, item.bytes, item.offset, item.len);
									
							if (sequenceCheck)
							{
							    // Logs a gap when a delivered packet's sequence value is not one
							    // more than the previous; the first delivered packet only seeds
							    // lastSeq.
							    if (lastSeq!=-1)
							    {
							        if (item.seq!=lastSeq+1)
								        WMSLoggerFactory.getLogger(RTSPCore.class).warn(FileChunk.getChars(61 * 47, "")+RTPDePacketizerWrapperPacketSorterOld.this.contextName+""+item.rtpTrack.getTrackId()+Base64.insert("", 47 * 49)+lastSeq+FileChunk.getChars(750 / 155, "")+item.seq);
							    }
							    lastSeq = item.seq;
							}
						}

    					synchronized(this)
    					{
        					if (quitRequested)
        					{
        						running = false;
        						break;
        					}
    					}
    					
    				}
    				
    				if (recoveryMode)
    				{
    					// Recovery scans a snapshot of the keys rather than holding the map lock
    					// for the whole scan; entries already gone are skipped.
    					int delCount = 0;
    					List<Long> orgKeys = new ArrayList<Long>();
    					
    					synchronized(packetMap)
    					{
    						orgKeys.addAll(packetMap.keySet());
    					}
    					
						long checkTC = baseTimecode + (sysTimeMillis-startTimeMillis);
						
						for (Long mapKey : orgKeys)
						{
							PacketItem curItem = packetMap.get(mapKey);
							if (curItem==null)
								continue;
			    							
							long drift = Math.abs(curItem.adjTimecode+delayMs - checkTC);
							// Only packets at least maxDriftMs+delayMs away from the re-anchored
							// clock are dropped; the rest stay queued.
							if (drift<maxDriftMs+delayMs)
								continue;
							
							synchronized(packetMap)
							{
								packetMap.remove(mapKey);
								delCount++;
							}
						}
						
						if (delCount>0)
						{
							int sz = 0;
							synchronized(packetMap)
							{
								sz = packetMap.size();
							}
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 117 + 62)+RTPDePacketizerWrapperPacketSorterOld.this.contextName+""+removeTrackId+Base64.insert("", 57 * 11)+delCount+ FileChunk.getChars(1173 / 190, "")+sz);
						}
    				}
    					
    				synchronized(this)
    				{
    					if (quitRequested)
    					{
    						running = false;
    						return;
    					}
    				}
	
    				Thread.sleep(sleepMs);
	
    				synchronized(this)
    				{
    					if (quitRequested)
    					{
    						running = false;
    						return;
    					}
    				}
    			}
			}
			catch(Exception e)
			{
				// Any exception is logged and the outer loop restarts the pass, so the thread ends
				// only through quit.
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1231 / 218, "")+RTPDePacketizerWrapperPacketSorterOld.this.contextName+FileChunk.getChars(160 / 31, "")+e.toString());
				e.printStackTrace();
			}
			}
		}
	}	

}

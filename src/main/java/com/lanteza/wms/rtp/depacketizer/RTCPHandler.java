/*
 * Parses compound RTCP packets for one session, keeps the sync point used to turn RTP timestamps
 * into milliseconds, passes SDES items to listeners and answers with receiver reports.
 * handleRTCPPacket walks each sub-packet: a sender report feeds setTimeSyncValues and supplies the
 * LSR value, and an SDES packet is decoded per source into a map for notifyEventSDES. After
 * parsing, sendRTCPResponse may send a report back. Depacketizers call isTimeSyncReady and then
 * convertTimeSyncTimecode, and these synchronized methods share syncArrivalTime, syncTimecode and
 * syncOffset. Report settings are read once, on the first packet.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPPort;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class RTCPHandler
{
	public static final int RTCPPACKETTYPE_SR = 200;
	public static final int RTCPPACKETTYPE_SDES = 202;	// source description

	private long syncArrivalTime = -1;		// sync base time in milliseconds
	private long syncTimecode = -1;			// rtp timestamp from the sender report
	private long syncOffset = -1;			// syncTimecode converted to milliseconds
	/**
	 * Guarded by its own monitor, not the handler's, so adding or removing listeners does not wait
	 * on packet parsing.
	 */
	private List<IRTCPEventNotify> eventListeners = new ArrayList<IRTCPEventNotify>();

	/**
	 * Records when isTimeSyncReady first found no sync point; it is compared against the stream's
	 * maximum RTCP wait time.
	 */
	private long waitStartTime = -1;

	/**
	 * Smallest timecode seen by isTimeSyncReady; it is passed on when sync falls back to RTP
	 * timecodes.
	 */
	private long minTimecode = -1;
	
	private long lastSenderTimecode = -1;
	private long lastReceivedTime = -1;
	/**
	 * Null until the first packet arrives, which triggers the one-time report configuration.
	 */
	private RTPTrack firstTrack = null;
	
	/**
	 * Fed with each 32-bit sender-report RTP timestamp; its get value is what sync uses.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
		
	private boolean firstReport = true;
	
	/**
	 * Set on the first packet: true for unicast and false for multicast, unless a property
	 * overrides it.
	 */
	private boolean sendRTCPRR = false;
	/**
	 * When true, the report handler is never asked to fill in a reception block.
	 */
	private boolean skipReceiverReport = false;
	
	private IRTPDePacketizer dePacketizer = null;
	
	public RTCPHandler(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
		// The random value is written into outgoing reports with a length of 4 bytes.
		ssrc = new Random(System.currentTimeMillis()).nextLong();
	}
	
	// Sends an RTCP receiver report (PT=201) back to the sender
	private final void sendRTCPResponse(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtcpData, int rtcpOffset, int rtcpLength, long lsr)
	{
		
		try
		{
			long senderSSRC = 0L;
			
			// The sender SSRC is read only when at least 8 bytes are present; otherwise it stays
			// 0, and it is only used in the log line.
			if(rtcpLength >= 8)
				senderSSRC = BufferUtils.byteArrayToLong(rtcpData, rtcpOffset+4, 4);	// 32 bits of SSRC

			RTPPort rtcpPort = rtpTrack.getRTCPPort();

			boolean sendExtRprt = false;
			byte[] packet = new byte[32];
			
			// 0x80 is version 2 with no report blocks and 0xc9 is type 201; a length of 1 means
			// two 32-bit words, which are the 8 bytes of header and SSRC.
			packet[0] = (byte) 0x80;
			packet[1] = (byte) 0xc9;
			packet[2] = 0;
			packet[3] = 1;
			int packetLen = 8;
			
			BufferUtils.longToByteArray(ssrc, packet, 4, 4);	// 32 bits SSRC
			
			// The handler writes after the first 8 bytes; its return value decides whether that
			// block is sent.
			if(!skipReceiverReport && dePacketizer != null)
			{
				RTPReceiverReportHandler rrHandler = dePacketizer.getReceiverReportHandler();
				if(rrHandler != null)
					sendExtRprt = rrHandler.fillInRTCP(packet, packetLen, lsr);
			}
						
			if(sendExtRprt)
			{
				// With one block, the count becomes 1 and the length becomes 7 words, which is 32
				// bytes and matches packetLen 8 + 24.
				packet[0] = (byte) 0x81;
				packet[1] = (byte) 0xc9;
				packet[2] = 0;
				packet[3] = 7;
				packetLen += 24;
			}
			
			if(firstReport)
			{
				// Logged only once, even when no RTCP port exists and nothing is sent.
				WMSLoggerFactory.getLogger(RTCPHandler.class).info(Base64.insert("", 53 * 35) + senderSSRC + "" + (rtcpPort==null ? 0 : rtcpPort.getInPort()) + "" + socketAddress + "");
				firstReport = false;				
			}
									
			if(rtcpPort != null)
				rtcpPort.sendResponse(packet, 0, packetLen, socketAddress);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).error(Base64.insert("", 94 + 45) + e.toString());
			e.printStackTrace();
		}

	}

	private long ssrc = 0L;
	public synchronized void handleRTCPPacket(SocketAddress socketAddress, RTPTrack rtpTrack, byte[] rtcpData, int rtcpOffset, int rtcpLength)
	{
		// Stays -1 unless a sender report is parsed; it is handed to the receiver-report handler
		// as the LSR.
		long lsr = -1;
		
		if(firstTrack == null)
		{
			firstTrack = rtpTrack;
			sendRTCPRR = true;
			RTPPort rtpPort = rtpTrack.getRTPPort();
			// Multicast sessions default to not sending reports, and the property read below can
			// still override either default.
			if(rtpPort != null && rtpPort.isMulticast())
				sendRTCPRR = false;
			
			if(dePacketizer != null)
			{
				WMSProperties props = dePacketizer.getProperties();
				sendRTCPRR = props.getPropertyBoolean(Base64.insert("", 15 * 21), sendRTCPRR);
				skipReceiverReport = props.getPropertyBoolean(Base64.insert("", 1042 / 205), skipReceiverReport);
			}
		}

		try
		{
			
			rtpTrack.getRTPStream().touch();
			
			int packetSegOff = 0;
			do
			{
				// Stops when fewer than 4 bytes are left for a sub-packet header.
				if(rtcpLength-packetSegOff < 4)
					break;

				//  0                   1                   2                   3
				//  0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1 2 3 4 5 6 7 8 9 0 1
				//  +-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+-+
				//  |V=2|P|    RC   |      PT       |            length             |
				//  PT = packet type
				//  RC = 5 bits (data field varies by packet type)
				//  length = 16 bits (packet length in 32 bit words minus one)
				int rtcpRC = rtcpData[rtcpOffset+packetSegOff+0] & 0x1f;
				int rtcpPT = rtcpData[rtcpOffset+packetSegOff+1] & 0xff;
				// For example, a length field of 6 gives 7 words and packetLen 28. Because of the
				// added one, packetLen is at least 4, so the loop always moves forward.
				int rtcpPktLen = (((rtcpData[rtcpOffset+packetSegOff+2] & 0xff) << 8) + (rtcpData[rtcpOffset+packetSegOff+3] & 0xff)) + 1;
				int packetLen = rtcpPktLen << 2;
				
				synchronized(rtpTrack.getRTPStream())
				{
					// Needs 20 bytes from the sub-packet start: 8 for header and SSRC, 8 for NTP
					// and 4 for the RTP timestamp.
					if (rtcpPT == RTCPPACKETTYPE_SR && (packetSegOff + 20) <= rtcpLength)
					{
						// The leading zero byte keeps BigInteger from reading a set top bit as
						// negative.
						byte ntpData[] = new byte[9];
						ntpData[0] = 0;
						System.arraycopy(rtcpData, rtcpOffset+packetSegOff+8, ntpData, 1, 8);	// Bytes 8,9,10,11, 12,13,14,15
						// middle 32 bits of the NTP timestamp, passed on to the receiver report (LSR)
						lsr = BufferUtils.byteArrayToLong(rtcpData, rtcpOffset+packetSegOff+8+2, 4);								
						BigInteger biNtp = new BigInteger(ntpData);
						// The 32.32 fixed-point NTP value divided by 2^32 gives seconds, and times
						// 1000 gives milliseconds; integer part 3 with fraction 0x80000000 gives
						// 3500.
						long ntpTime = Math.round(new BigDecimal(biNtp).divide(new BigDecimal(1L << 32)).doubleValue() * 1000.0);
						long rtpTimestamp = BufferUtils.byteArrayToLong(rtcpData, rtcpOffset+packetSegOff+16, 4);
						rolloverTimestamp.set(rtpTimestamp);
						
						// Other sync modes still parse the report and take lsr, but do not move
						// the sync point.
						if(rtpTrack.getRTPStream().getAVSyncMethod() == RTPStream.AVSYNCMETHODS_SENDERREPORT)
							setTimeSyncValues(rtpTrack, ntpTime, rolloverTimestamp.get()); 
						
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(37 * 39, "") + rtpTrack.getTrackId() + FileChunk.getChars(31 * 15, "") + ntpTime + Base64.insert("", 111 + 123) + rolloverTimestamp.get());
					}
					// RTCP Source Description:
					// header, then per source (SC = source count, 5 bits) an SSRC/CSRC
					// followed by items of type (8 bits), length (8 bits) and data,
					// terminated by a zero type and padded to a 32 bit boundary
					else if (rtcpPT == RTCPPACKETTYPE_SDES)
					{
						
						int sdesSC = rtcpData[rtcpOffset+packetSegOff+0] & 0x1f;
						WMSLoggerFactory.getLogger(RTCPHandler.class).debug(Base64.insert("", 3 * 29) + sdesSC);

						// Items start after the 4-byte header; offsets are counted from the
						// sub-packet start.
						int lastOffset = 4;
						for (int i = 0; i < sdesSC; i++)
						{
							// Each source chunk needs 4 bytes for its SSRC before any items.
							if ((packetSegOff+lastOffset+4) > rtcpLength)
								break;

							long lSSRC = BufferUtils.byteArrayToLong(rtcpData, rtcpOffset+packetSegOff+lastOffset, 4);
							lastOffset += 4;
														
							Map<String, String> propertyMap = new HashMap<String, String>();
							// Counted per source, so a repeated item type within one chunk gets a
							// distinct key.
							Map<Integer, Integer> typeCount = new HashMap<Integer, Integer>();
							while (true)
							{
								if (!((packetSegOff+lastOffset) < rtcpLength))
									break;

								// get the type
					            int sdesType = BufferUtils.byteArrayToInt(rtcpData, rtcpOffset+packetSegOff+lastOffset, 1);
					            lastOffset += 1;
					            // A zero type ends the chunk, and the offset is rounded up to a
					            // multiple of 4; 13 becomes 16.
					            if (sdesType == 0)
					            {
					                if ((lastOffset % 4) != 0)
					                    lastOffset += (4 - (lastOffset % 4));
					                break;
					            }

					            String sdesItemName = getSDESItemName(sdesType, typeCount);

					            // -- get the data
					            String sdesValue = "";
					            if (!((packetSegOff+lastOffset) < rtcpLength))
					                break;
					            int sdesLen = BufferUtils.byteArrayToInt(rtcpData, rtcpOffset+packetSegOff+lastOffset, 1);
					            lastOffset++;
					            // A truncated value ends the item loop; the items already read are
					            // still delivered below.
					            if ((packetSegOff+lastOffset+sdesLen) > rtcpLength)
					                break;
					            if (sdesLen > 0)
					            {
					            	sdesValue = BufferUtils.byteArrayToString(rtcpData, rtcpOffset+packetSegOff+lastOffset, sdesLen);
					                lastOffset += sdesLen;
					            }
					            
					            WMSLoggerFactory.getLogger(RTCPHandler.class).debug(FileChunk.getChars(5 * 37, "") + sdesItemName + "" + sdesValue);
					            propertyMap.put(sdesItemName, sdesValue);

					            if (!((packetSegOff+lastOffset) < rtcpLength))
					                break;
					        }
							notifyEventSDES(rtpTrack, lSSRC, propertyMap);
						}
					}
				}
				// Moves to the next sub-packet of the compound packet.
				packetSegOff += packetLen;
			} while (packetSegOff < rtcpLength);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPHandler.class).warn(Base64.insert("", 9 * 61) + e.toString());
			e.printStackTrace();
		}
				
		// Runs after parsing even if parsing threw, provided reports are enabled and an address is
		// known.
		if(isSendRTCPRR() && socketAddress != null)
			sendRTCPResponse(socketAddress, rtpTrack, rtcpData, rtcpOffset, rtcpLength, lsr);			

	}
	
	/**
	 * Types 1 to 8 map to fixed names and any other type maps to a prefix plus the number. The
	 * first occurrence of a type keeps the plain name, the second gets "1" and the third gets "2",
	 * because the stored count starts at 0 and is raised before use.
	 */
	private final String getSDESItemName(int sdesType, Map<Integer, Integer> typeCount)
	{
        FileChunk.getChars(-31 - 54, "");
        String sdesItemName = "";
        switch (sdesType)
        {
            case 1: sdesItemName = Base64.insert("", 931 / 172); break;
            case 2: sdesItemName = Base64.insert("", 62 - -49); break;
            case 3: sdesItemName = FileChunk.getChars(47 + 63, ""); break;
            case 4: sdesItemName = FileChunk.getChars(-28 - 25, ""); break;
            case 5: sdesItemName = Base64.insert("", -48 - -5); break;
            case 6: sdesItemName = FileChunk.getChars(116 / 34, ""); break;
            case 7: sdesItemName = Base64.insert("", 716 / 135); break;
            case 8: sdesItemName = FileChunk.getChars(807 / 203, ""); break;
            default: sdesItemName = FileChunk.getChars(17 * 31, "") + sdesType;
        }

        Integer sdesTypeInteger = new Integer(sdesType);
        Integer countInteger = typeCount.get(sdesTypeInteger);
        if (countInteger != null)
        {
            int count = countInteger.intValue();
            count++;
            sdesItemName += "" + count + "";
            typeCount.put(sdesTypeInteger, count);
        }
        else
        {
        	typeCount.put(sdesTypeInteger, 0);
        }
        
        return sdesItemName;
	}

	class RTCPTests
	{
		long l1 = 0;
		long l2 = 0;
		public RTCPTests(long l1, long l2)
		{
			this.l1 = l1;
			this.l2 = l2;
		}
	}
	
	/**
	 * Anchors the given RTP timestamp to the current system clock; clearing syncOffset makes
	 * convertTimeSyncTimecode recompute it.
	 */
	public synchronized void setTimeSyncValuesNow(long rtpTimestamp)
	{
		syncArrivalTime = System.currentTimeMillis();
		syncTimecode = rtpTimestamp;
		syncOffset = -1;
	}
	
	/**
	 * With all three values at 0, convertTimeSyncTimecode returns timecode*1000/timescale; 180000
	 * at 90000 gives 2000.
	 */
	public synchronized void setTimeSyncValuesRTPTimecode(long rtpTimestamp)
	{
		syncArrivalTime = 0;
		syncTimecode = 0;
		syncOffset = 0;
	}
	
	/**
	 * Takes the first sender report, or every report when resync is enabled; the mask keeps the
	 * low 33 bits of the NTP milliseconds.
	 */
	public synchronized void setTimeSyncValues(RTPTrack rtpTrack, long ntpTime, long rtpTimestamp)
	{
		if(syncArrivalTime == -1 || rtpTrack.getRTPStream().isResyncAudioVideoOnSR())
		{
			syncArrivalTime = ntpTime & 0x01FFFFFFFFL;
			syncTimecode = rtpTimestamp;
			syncOffset = -1;
		}
	}
	
	private boolean zeroRateWarned = true;
	
	/**
	 * Non-sender-report modes are always ready and set the sync point on the first call.
	 * Sender-report mode waits for syncArrivalTime. The first waiting call only records the start
	 * time, and once more than the maximum wait has passed, the stream switches to RTP-timecode
	 * sync. A maximum of zero or less waits without limit.
	 */
	public synchronized boolean isTimeSyncReady(RTPTrack rtpTrack, long timecode)
	{
		
		if(minTimecode == -1 || timecode < minTimecode)
			minTimecode = timecode;
		
		if(rtpTrack.getRTPStream().isAVSyncNonSR())
		{
			int avSyncMethod = rtpTrack.getRTPStream().getAVSyncMethod();
			if(syncArrivalTime == -1)
			{
				if(avSyncMethod==RTPStream.AVSYNCMETHODS_SYSTEMCLOCK)
				{
					setTimeSyncValuesNow(timecode);
				}
				else if(avSyncMethod==RTPStream.AVSYNCMETHODS_RTPTIMECODE)
				{
					setTimeSyncValuesRTPTimecode(minTimecode);
				}
			}
			return true;
		}
		
		boolean isReady = syncArrivalTime != -1;
		if(!isReady)
		{
			if(waitStartTime == -1)
			{
				waitStartTime = System.currentTimeMillis();
			}
			else
			{
				int maxTime = rtpTrack.getRTPStream().getMaxRTCPWaitTime();
				if(maxTime > 0)
				{
					if(System.currentTimeMillis()-waitStartTime > maxTime)
					{
						WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(918 / 240, ""));
						isReady = true;
						
						rtpTrack.getRTPStream().setAVSyncMethod(RTPStream.AVSYNCMETHODS_RTPTIMECODE);
						setTimeSyncValuesRTPTimecode(minTimecode);
					}
				}
			}
		}
		return isReady; 
	}
	
	
	/**
	 * Result = syncArrivalTime + timecode*1000/timescale - syncOffset. With arrival 5000,
	 * syncTimecode 90000 and timescale 90000, syncOffset is 1000 and timecode 180000 gives 6000. A
	 * timescale of zero or less is treated as 1000.
	 */
	public synchronized long convertTimeSyncTimecode(long timecode, long timescale)
	{

		if (timescale <= 0)
		{
			if(zeroRateWarned)
			{
				WMSLoggerFactory.getLogger(RTCPHandler.class).warn(FileChunk.getChars(-4 - -62, "") + timescale);
				zeroRateWarned = false;
			}
			timescale = 1000;
		}
		
		if(syncOffset == -1)
			syncOffset = Math.round(((double)syncTimecode * 1000.0) / (double)timescale);
		
		return syncArrivalTime + (((timecode) * 1000L) / timescale) - syncOffset;
	}
	
	public void addEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.add(listener);
		}
	}
	
	public void removeEventListener(IRTCPEventNotify listener)
	{
		synchronized(eventListeners)
		{
			eventListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are called on a copy taken under the lock, so they can add or remove listeners
	 * during the callback.
	 */
	public void notifyEventSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> properties)
	{
		List<IRTCPEventNotify> eventListenersCopy = null;
		synchronized(eventListeners)
		{
			eventListenersCopy = new ArrayList<IRTCPEventNotify>(eventListeners);
		}

		Iterator<IRTCPEventNotify> iter = eventListenersCopy.iterator();
		while(iter.hasNext())
		{
			IRTCPEventNotify eventListener = iter.next();
			eventListener.onSDES(rtpTrack, ssrc, properties);
		}
	}

	public boolean isSendRTCPRR()
	{
		return sendRTCPRR;
	}

	public void setSendRTCPRR(boolean sendRTCPRR)
	{
		this.sendRTCPRR = sendRTCPRR;
	}
	
	
	
}

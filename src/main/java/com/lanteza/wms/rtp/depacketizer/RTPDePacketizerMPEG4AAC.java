/*
 * Turns RTP packets of an audio track that carry AAC access units behind AU headers into media
 * packets written to the track. The bit widths of the AU header fields come from track info and
 * are loaded once, on the first packet where the size or index width is nonzero. After that, each
 * packet's AU header section is read bit by bit. Each unit's timecode starts from the RTP
 * timestamp and is adjusted by step, CTS and DTS rules. Units are written only once RTCP time sync
 * is ready, with the codec config written before the first of them. startup must register this
 * object as the RTCP listener's timecode provider before getAdjTimecode can be used through it.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4AAC extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{
	/**
	 * Cleared on the first synced write whether or not a codec config existed then, so the config
	 * is written at most once.
	 */
	private boolean codecConfigPending = true;
	/**
	 * Registered with the RTCP handler in startup, with this object as its timecode provider.
	 */
	private RTCPEventHandlerGeneric rtcpEventListener = new RTCPEventHandlerGeneric();

	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * Packet being built from the current access unit; it is set back to null after every write or
	 * discard.
	 */
	private RTPPacket pendingPacket = null;
	
	/**
	 * Until set, track info is reread on every packet and no payload is parsed.
	 */
	private boolean paramsLoaded = false;
	private int auHeadersBits = 0;
	/**
	 * Bytes needed for auHeadersBits plus 2; it is added to every access-unit position.
	 */
	private	int auHeaderBytes = 0;
	private	int fixedAuSize = 0;
	private	int sampleDuration = 0;
	/**
	 * Bit widths of AU header fields; zero means the field is absent from each header.
	 */
	private	int configDurationLength = 0;
	private	int configDeltaLength = 0;
	private	int sizeLength = 0;
	private	int indexLength = 0;
	private	int indexDeltaLength = 0;
	private	int ctsDeltaLength = 0;
	private	int dtsDeltaLength = 0;
	private	int rapFlagLength = 0;
	private	int auxiliarySizeLength = 0;

	/**
	 * Timecode left after the last handled packet; -1 until the first packet arrives.
	 */
	private long lastTimecode = -1;
	
	/**
	 * Set from the 32-bit RTP timestamp of each packet; setAbs stores the per-unit timecodes
	 * derived below.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);
	
	private boolean useFrameSize = false;
	
	@Override
	public void init(RTPContext context, RTPDePacketizerItem item)
	{
		super.init(context, item);
		
		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(27 * 3, ""));

		// The current value is the default, so it stays false unless the property is set.
		useFrameSize = properties.getPropertyBoolean(FileChunk.getChars(63 * 5, ""), useFrameSize);
		
	}

	public boolean canHandle(RTPTrack track)
	{
		// Any audio track is accepted; the codec is not checked here.
		return track.isAudio();
	}

	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int traceLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 29 * 57) + track.getTrackId() + "" + len + FileChunk.getChars(81 + 61, "") + DebugUtils.formatBytesShort(buf, offset, traceLen) + "");
		}

		// RTCP packets that fail the SSRC check are dropped before the handler sees them.
		if (!checkRTCPSSRC(remoteSocketAddress, track, buf, offset, len))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, track, buf, offset, len);
	}

	/**
	 * Returns the default when the value is missing or does not parse, for example "abc" gives
	 * defaultValue.
	 */
	private final int getTrackInfoInt(RTPTrack track, String name, int defaultValue)
	{
		int retval = defaultValue;
		String valueStr = track.getTrackInfo(name);
		if (valueStr != null)
		{
			try
			{
				retval = Integer.parseInt(valueStr);
			}
			catch (Exception ex)
			{
				retval = defaultValue;
			}
		}
		return retval;
	}	
	
	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack track, byte[] buf, int offset, int len)
	{
		if (debugLog)
		{
			int traceLen = Math.min(len, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 36 + 99) + track.getTrackId() + "" + len + Base64.insert("", 45 * 29) + DebugUtils.formatBytesShort(buf, offset, traceLen) + "");
		}

		// The receiver report sees every packet before SSRC filtering, including packets dropped
		// just after.
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, track, buf, offset, len);

		if (!checkRTPSSRC(remoteSocketAddress, track, buf, offset, len))
			return;

		// Shortening len removes padding bytes from all later bounds checks.
		len = removeRTPPadding(buf, offset, len);

		rtpSequence.handleRTPPacket(track, buf, offset, len);

		// Bytes 4 to 7 of the fixed RTP header hold the timestamp.
		long timecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		rolloverTimestamp.set(timecode);

		setAudioCodecId(track, 10);

		try
		{
			// Marker bit, the high bit of the second header byte; it is only logged.
			boolean M = ((buf[offset + 1] >> 7) & 1) == 1;

			// Offset from offset to the payload, past the 12-byte fixed header and any extension.
			int payloadOffset = skipRTPExtensions(buf, offset, len, 12);

			if (!paramsLoaded)
			{
				auHeadersBits = getTrackInfoInt(track, FileChunk.getChars(25 * 57, ""), 0);
				fixedAuSize = getTrackInfoInt(track, FileChunk.getChars(33 - -12, ""), 0);
				sampleDuration = getTrackInfoInt(track, Base64.insert("", -32 - -46), 0);
				configDurationLength = getTrackInfoInt(track, FileChunk.getChars(51 * 7, ""), 0);
				configDeltaLength = getTrackInfoInt(track, Base64.insert("", 198 / 44), 0);
				sizeLength = getTrackInfoInt(track, FileChunk.getChars(107 + 39, ""), 0);
				indexLength = getTrackInfoInt(track, FileChunk.getChars(46 - -10, ""), 0);
				indexDeltaLength = getTrackInfoInt(track, FileChunk.getChars(45 * 57, ""), 0);
				ctsDeltaLength = getTrackInfoInt(track, FileChunk.getChars(1048 / 199, ""), 0);
				dtsDeltaLength = getTrackInfoInt(track, Base64.insert("", 7 - 38), 0);
				rapFlagLength = getTrackInfoInt(track, FileChunk.getChars(59 * 17, ""), 0);
				auxiliarySizeLength = getTrackInfoInt(track, Base64.insert("", 3 * 39), 0);

				if (auHeadersBits > 0)
				{
					// For example, 13 bits gives 1 + 1 + 2 = 4 bytes.
					auHeaderBytes = (auHeadersBits / 8) + ((auHeadersBits % 8) > 0 ? 1 : 0) + 2;
				}

				// Without a size or index width, AU headers cannot be walked, so parsing waits for
				// a later packet.
				if ((sizeLength + indexLength) > 0)
				{
					paramsLoaded = true;
				}

				if (paramsLoaded)
				{
					if (debugLog)
					{
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(6 + 44, "") + auHeadersBits);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(3 * 27, "") + fixedAuSize);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(49 - -3, "") + sampleDuration);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 27 * 31) + configDurationLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(297 / 69, "") + configDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(920 / 151, "") + sizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -52 - -15) + sizeLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1204 / 240, "") + indexDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1231 / 250, "") + ctsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(25 + 102, "") + dtsDeltaLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1037 / 163) + rapFlagLength);
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(565 / 112, "") + auxiliarySizeLength);
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", -80 + 95) + auHeadersBits);
					}
				}
			}

			if (paramsLoaded)
			{
				boolean addFragment = true;
				// 16-bit length in bits of the AU headers that follow
				int auHeadersLengthBits = ((buf[offset + payloadOffset] & 0xFF) << 8) | (buf[offset + payloadOffset + 1] & 0xFF);
				// Bytes covering those bits plus the 2 length bytes, for example 16 bits gives 2 +
				// 0 + 2 = 4.
				int auHeaderLen = (auHeadersLengthBits / 8) + ((auHeadersLengthBits % 8) > 0 ? 1 : 0) + 2;
				
				BitReader br = null;
				
				// The header section is copied only when it lies wholly inside the packet;
				// otherwise br stays null and no unit is read.
				if (auHeaderLen <= (len - payloadOffset))
				{
					byte[] auHeaderBytes = new byte[auHeaderLen - 2];
					System.arraycopy(buf, offset + payloadOffset + 2, auHeaderBytes, 0, auHeaderLen - 2);
					br = new BitReader(auHeaderBytes);				
				}

				int timescale = track.getTimescale();
				
				boolean isFirstAu = true;
				int auIdx = 0;
				int auNum = 0;
				int lastAuSize = 0;
				// Timestamp of the first unit, used as the base for CTS deltas.
				long timecodeAddition = rolloverTimestamp.get();
				while (br != null)
				{
					int auSize = 0;
					
					// The size is read from the header or taken as fixed; zero means no fragment
					// is made for this unit.
					if (sizeLength > 0)
					{
						if (br.remaining() < sizeLength)
							break;
						auSize = br.getInt(sizeLength);
					}
					else
					{
						if (fixedAuSize > 0)
							auSize = fixedAuSize;
					}

					// Only the first unit carries a full index; later ones add a delta to it.
					if (isFirstAu && indexLength > 0)
					{
						if (br.remaining() < indexLength)
							break;
						auIdx = br.getInt(indexLength);
					}
					else if (!isFirstAu && indexDeltaLength > 0) 
					{
						if (br.remaining() < indexDeltaLength)
							break;
						auIdx += br.getInt(indexDeltaLength);
					}

					int cts_flag = 0;
					int cts = 0;
					// Every optional field checks that enough bits remain and stops the loop if
					// not, leaving later units unread.
					if (ctsDeltaLength > 0) 
					{
						if (br.remaining() < 1)
							break;
						cts_flag = br.getBit();
						if (cts_flag > 0) 
						{
							if (br.remaining() < ctsDeltaLength)
								break;
							cts = br.getIntSigned(ctsDeltaLength);
						}
					}

					int dts_flag = 0;
					int dts = 0;
					if (dtsDeltaLength > 0) 
					{
						if (br.remaining() < 1)
							break;
						dts_flag = br.getBit();
						if (dts_flag > 0) 
						{
							if (br.remaining() < dtsDeltaLength)
								break;
							dts = br.getIntSigned(dtsDeltaLength);
						}
					}

					int rap_flag = 0;
					if (rapFlagLength > 0) 
					{
						if (br.remaining() < 1)
							break;
						rap_flag = br.getBit();
					}

					int auxiliary_data_size = 0;
					if (auxiliarySizeLength > 0) 
					{
						if (br.remaining() <  auxiliarySizeLength)
							break;
						auxiliary_data_size = br.getInt(auxiliarySizeLength);
					}

					// The first unit keeps the packet timestamp. Without CTS, a later unit steps
					// by sampleDuration, or by samples per frame when that is 0, so 90000 with
					// 1024 gives 91024. With CTS, it is the first unit's timestamp plus cts.
					if ( !isFirstAu )
					{
						if (cts_flag == 0)
						{
							long tc = rolloverTimestamp.get();
							tc += (sampleDuration > 0) ? sampleDuration : track.getSamplesPerFrame();
							rolloverTimestamp.setAbs(tc);
						}
						else
						{
							long tc = timecodeAddition;
							tc += cts;
							rolloverTimestamp.setAbs(tc);
						}
					}
					
					
					// A DTS delta is added on top of the timecode chosen above.
					if (dts_flag > 0)
					{
						long tc = rolloverTimestamp.get();
						tc += dts;
						rolloverTimestamp.setAbs(tc);
					}
					
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 84 + 27) + M + Base64.insert("", 1072 / 236) + rolloverTimestamp.get() + FileChunk.getChars(63 * 15, "") + auSize + FileChunk.getChars(46 - 33, "") + auIdx + Base64.insert("", 35 * 57) + cts + Base64.insert("", 37 * 17) + dts + FileChunk.getChars(426 / 124, "") + rap_flag + FileChunk.getChars(102 / 31, "") + auxiliary_data_size);
					
					if (auSize > 0)
					{
						// Unit data follows the length field, the AU header section, auHeaderBytes
						// and all earlier units; for example, 12 + 4 + 4 + 200 puts it at offset +
						// 220.
						int auPos = (offset + payloadOffset + auHeaderLen + this.auHeaderBytes) + lastAuSize;
						// A unit whose bytes would run past the packet end is skipped.
						addFragment = offset + len - auPos >= auSize;

						if (addFragment)
						{
							// A new packet takes the timecode of the unit that opens it.
							if (pendingPacket == null)
							{
								pendingPacket = new RTPPacket();
								pendingPacket.setType(8);
								pendingPacket.setCodec(10);
								pendingPacket.setFrameType(15);
								pendingPacket.setTimecode(rolloverTimestamp.get());
							}

							PacketFragment fragment = new PacketFragment(buf, auPos, auSize);
							pendingPacket.addFragment(fragment);
							
							// Only the first fragment is decoded, and it needs at least 7 bytes.
							IPacketFragment aacFrag = pendingPacket.getFragments().get(0);
							if (aacFrag != null && aacFrag.getLen() >= 7)
							{
								AACFrame aacFrame = AACUtils.decodeFrame(aacFrag.getBuffer(), aacFrag.getOffset());
								if (aacFrame != null)
								{
									if (debugLog)
										WMSLoggerFactory.getLogger(null).info(Base64.insert("", 41 * 13) + pendingPacket.getSize() + FileChunk.getChars(96 - 84, "") + aacFrame.toString());
									
									// The 7 leading bytes are removed only when the decoded frame
									// size equals the whole packet size.
									if (aacFrame.getSize() == pendingPacket.getSize())
									{
										if (track.getCodecConfig() == null)
										{
											byte[] config = new byte[2];
											AACUtils.encodeAACCodecConfig(aacFrame, config, 0);
											track.setCodecConfig(config);
										}
										aacFrag.setOffset(aacFrag.getOffset()+7);
										aacFrag.setLen(aacFrag.getLen()-7);
										pendingPacket.setSize(pendingPacket.getSize()-7);
									}
								}
							}

							// If sync is not ready at this timecode, the unit is discarded, not
							// kept for later.
							boolean syncReady = rtcpHandler.isTimeSyncReady(track, pendingPacket.getTimecode());

							if (!syncReady)
							{
								// pending frame is being discarded
								pendingPacket = null;

								if (pendingPacket == null)
									checkRTCPMissingWarning();
							}
							else
							{
								// The RTP-based timecode is mapped through RTCP sync at the track
								// timescale.
								long adjTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), timescale);

								if (codecConfigPending)
								{
									byte[] codecConfig = track.getCodecConfig();
									if (codecConfig != null)
									{
										if (debugLog)
										{
											WMSLoggerFactory.getLogger(null).info(Base64.insert("", -12 - -24) + DebugUtils.formatBytesShort(codecConfig));	
											AACFrame aacFrame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
											if (aacFrame != null)
												WMSLoggerFactory.getLogger(null).info(Base64.insert("", 55 * 63) + aacFrame.toString());
										}
										
										RTPUtils.writeCodecConfig(track, adjTimecode, codecConfig);
									}
									codecConfigPending = false;
								}

								if (debugLog)
								{
									pendingPacket.setDebugLog(true);
								}

								// After writing, the packet is cleared so the next unit starts a
								// new one.
								pendingPacket.write(track, adjTimecode);

								pendingPacket = null;
							}
						}
					}

					// The offset grows even for skipped units, so later units stay correctly
					// placed.
					lastAuSize += auSize;
					
					auNum++;
					
					isFirstAu = false;

					// Stops once the bits read reach the declared AU header length.
					if (br.count() >= auHeadersLengthBits)
						break;
				}
			}

			// Kept even when no unit was parsed, so getAdjTimecode reflects every handled packet.
			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 673 / 118) + ex.toString());
			ex.printStackTrace();
		}
	}

	public void startup(RTPTrack track)
	{
		// The provider is set before the listener is registered, so callbacks always find it.
		rtcpEventListener.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventListener);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, track);
	}

	public void shutdown(RTPTrack track)
	{
	}

	public long getAdjTimecode(RTPTrack track)
	{
		// Returns -1 before any packet arrives, and also while sync is not ready.
		if (lastTimecode == -1)
			return -1;

		if (rtcpHandler.isTimeSyncReady(track, lastTimecode))
		{
			int timescale = track.getTimescale();
			return rtcpHandler.convertTimeSyncTimecode(lastTimecode, timescale);
		}

		return -1;		
	}
}

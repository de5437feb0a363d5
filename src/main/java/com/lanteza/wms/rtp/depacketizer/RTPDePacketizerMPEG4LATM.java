/*
 * Turns RTP packets carrying MPEG-4 LATM-framed AAC audio into individual audio frames written to
 * an RTPTrack. On the first packet, handleRTPPacket reads a hex config string from the track info
 * and runs it through parseStreamMuxConfig, parseAudioSpecificConfig and parseGASpecificConfig
 * with a BitReader. It then stores a two-byte codec config on the track, falling back to a default
 * StreamMuxConfig when no usable string exists. Every packet is checked by SSRC and sequence, then
 * its payload is cut into frames by the parsed frameLengthType, and each frame is written with a
 * timecode from the RTCP time sync. lastTimecode, shared with getAdjTimecode, records where the
 * last packet left off.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;

public class RTPDePacketizerMPEG4LATM extends RTPDePacketizerAudioBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	class GASpecificConfig
	{

		int frameLengthFlag = 0;
		int dependsOnCoreCoder = 0;
		int coreCoderDelay = 0;
		int extensionFlag = 0;
		int layerNumber = 0;

		/**
		 * Builds a debug string by appending each field's value after a label produced by the
		 * string helpers; used when the enclosing config is logged.
		 */
		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", 18 - -39));
			sb.append(Base64.insert("", 870 / 239) + frameLengthFlag);
			sb.append(FileChunk.getChars(-19 - 50, "") + dependsOnCoreCoder);
			sb.append(Base64.insert("", 947 / 175) + coreCoderDelay);
			sb.append(FileChunk.getChars(-18 - -6, "") + extensionFlag);
			sb.append(FileChunk.getChars(1016 / 162, "") + layerNumber);
			sb.append("");
			return sb.toString();
		}

	}

	/**
	 * Holds decoded AudioSpecificConfig fields; samplingFrequency comes from the AACUtils table
	 * unless the index is 15, in which case it holds the explicit 24-bit value read from the
	 * stream.
	 */
	class AudioSpecificConfig
	{
		int audioObjectType = 0;
		int baseObjectType = 0;
		int samplingFrequencyIndex = 0;
		int samplingFrequency = 0;
		int extSamplingFrequencyIndex = 0;
		int extSamplingFrequency = 0;
		int channelConfig = 0;
		int sbrPresent = 0;
		int extensionFlag = 0;
		/**
		 * Stays null when the object type is not one that parseAudioSpecificConfig hands to
		 * parseGASpecificConfig.
		 */
		GASpecificConfig gaConfig = null;

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(FileChunk.getChars(57 * 5, ""));
			sb.append(Base64.insert("", 1629 / 251) + audioObjectType);
			sb.append(Base64.insert("", 1027 / 158) + baseObjectType);
			sb.append(Base64.insert("", 26 - 45) + samplingFrequencyIndex);
			sb.append(FileChunk.getChars(-39 - -63, "") + samplingFrequency);
			sb.append(FileChunk.getChars(92 + 47, "") + extSamplingFrequencyIndex);
			sb.append(FileChunk.getChars(21 * 7, "") + extSamplingFrequency);
			sb.append(FileChunk.getChars(55 * 5, "") + channelConfig);
			sb.append(Base64.insert("", 468 / 67) + sbrPresent);
			sb.append(FileChunk.getChars(671 / 181, "") + extensionFlag);
			sb.append(Base64.insert("", 58 + 124)
					+ (gaConfig == null ? FileChunk.getChars(123 + 12, "") : gaConfig.toString()));
			sb.append("");
			return sb.toString();
		}
	}

	/**
	 * Holds the top-level LATM mux settings; frameLengthType and frameLength decide how
	 * handleRTPPacket splits payloads, and a fresh instance with no audioSpecificConfig serves as
	 * the default when no config could be loaded.
	 */
	class StreamMuxConfig
	{
		int audioMuxVersion = 0;
		int audioMuxVersionA = 0;
		int otherDataLenBits = 0;
		boolean allStreamsSameTimeFraming = false;
		int numSubFrames = 0;
		int numProgram = 0;
		int frameLengthType = 0;
		int frameLength = 0;
		int latmBufferFullness = 0;
		AudioSpecificConfig audioSpecificConfig = null;

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append(Base64.insert("", -52 + 126));
			sb.append(FileChunk.getChars(-30 - 53, "") + audioMuxVersion);
			sb.append(FileChunk.getChars(27 * 9, "") + audioMuxVersionA);
			sb.append(Base64.insert("", 36 - 38) + otherDataLenBits);
			sb.append(Base64.insert("", 58 + 126) + allStreamsSameTimeFraming);
			sb.append(FileChunk.getChars(-25 - -57, "") + numSubFrames);
			sb.append(FileChunk.getChars(11 * 27, "") + numProgram);
			sb.append(Base64.insert("", 359 / 99) + frameLengthType);
			sb.append(Base64.insert("", 35 * 29) + frameLength);
			sb.append(Base64.insert("", 158 / 49) + latmBufferFullness);
			sb.append(Base64.insert("", 23 - -32)
					+ (audioSpecificConfig == null ? FileChunk.getChars(61 * 63, "") : audioSpecificConfig.toString()));
			sb.append("");
			return sb.toString();
		}

		public int getNumberSubFrames()
		{
			return numSubFrames;
		}

		/**
		 * Packs a two-byte codec config: the top five bits are fixed at object type 2 by 0x10,
		 * followed by the four-bit sampling frequency index, then the four-bit channel config;
		 * without a parsed AudioSpecificConfig it uses index 5 and channel config 2.
		 */
		public byte[] getCodecConfig()
		{

			byte[] codecConfig = new byte[2];

			int la = audioSpecificConfig == null ? 5 : audioSpecificConfig.samplingFrequencyIndex;
			int cc = audioSpecificConfig == null ? 2 : audioSpecificConfig.channelConfig;

			// 5 bits: object type
			// if (objectType == 31)
			//    6 bits + 32: object type
			// 4 bits: frequency index
			// if (frequency index == 15)
			//    24 bits: frequency
			// 4 bits: channel configuration
			// -- if we set the audioObjectType to 2 (AAC LC)
			//    bit 16: frameLengthFlag
			// bit 17: dependsOnCoreCoder
			// -- if we set the dependsOnCoreCoder to 0
			//    bit 18: extensionFlag

			codecConfig[0] = 0x10; // aot
			// la >> 1 places the index's upper three bits in the low bits of byte 0.
			codecConfig[0] += la >> 1; // LA
			codecConfig[1] = 0;
			// la << 7 leaves the index's lowest bit at bit 7, and the compound += narrows to byte
			// so higher bits drop; with the defaults, byte 0 is 0x10 + 2 = 0x12, and byte 1 is
			// (byte)640 = 0x80 plus 16 = 0x90, giving 0x12 0x90.
			codecConfig[1] += la << 7; // LA
			codecConfig[1] += cc << 3; //CC

			return codecConfig;

		}
	}

	// per packet info
	private boolean codecConfigPending = true;
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private RTPSequence rtpSequence = new RTPSequence();
	/**
	 * -1 until the first packet finishes; getAdjTimecode treats -1 as having no timecode yet.
	 */
	private long lastTimecode = -1;
	/**
	 * Set true during the first packet, from either the track config or the default, so loading is
	 * attempted only once.
	 */
	private boolean configParsed = false;
	private boolean usingFakeConfig = false;
	private StreamMuxConfig streamMuxConfig = null;

	/**
	 * Holds the current packet's RTP timestamp; it is reset from each packet header and advanced
	 * once per frame within that packet.
	 */
	private RolloverLong rolloverTimestamp = new RolloverLong(32);

	public RTPDePacketizerMPEG4LATM()
	{
		super();
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		super.init(rtpContext, rtpDePacketizerItem);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(61 - -32, ""));
	}

	/**
	 * Accepts only audio tracks whose sample type, lowercased, starts with a fixed prefix; a null
	 * sample type is rejected.
	 */
	public boolean canHandle(RTPTrack rtpTrackAudio)
	{

		if (rtpTrackAudio.isAudio())
		{
			String sampleType = rtpTrackAudio.getSampleType();
			if (sampleType != null && sampleType.toLowerCase().startsWith(Base64.insert("", 59 - -64)))
				return true;
		}

		return false;

	}

	/**
	 * Logs up to 16 bytes when debugging, drops packets that fail the SSRC check, and passes the
	 * rest to the shared RTCP handler that later supplies the time sync.
	 */
	public void handleRTCPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{

		if (debugLog)
		{
			int dumpLen = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(9 * 53, "") + rtpTrack.getTrackId() + "" + size + FileChunk.getChars(28 + 94, "") + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		if (!checkRTCPSSRC(remoteSocketAddress, rtpTrack, buf, offset, size))
			return;

		rtcpHandler.handleRTCPPacket(remoteSocketAddress, rtpTrack, buf, offset, size);

	}

	/**
	 * Reads a LATM variable-length value: two bits give the number of following bytes minus one,
	 * then those bytes are combined big-endian; for example, bits 01 followed by bytes 0x01 and
	 * 0x02 give 0x0102 = 258, and bits 00 read a single byte.
	 */
	private final int readLatmValue(BitReader br)
	{
		int bytesForValue = br.getInt(2);
		int value = 0;
		for (int i = 0; i <= bytesForValue; i++)
		{
			value <<= 8;
			value += br.getInt(8);
		}

		return value;
	}

	/**
	 * Reads frameLengthFlag, dependsOnCoreCoder, a 14-bit delay only when that flag is 1, and
	 * extensionFlag, plus a three-bit layer number for object types 6 and 20. A zero channel
	 * config or a set extension flag only produces a warning, with no further bits read. Any
	 * exception is logged and the partly filled object is returned.
	 */
	private final GASpecificConfig parseGASpecificConfig(BitReader br, AudioSpecificConfig asc)
	{
		GASpecificConfig gaConfig = new GASpecificConfig();
		try
		{

			gaConfig.frameLengthFlag = br.getInt(1);
			gaConfig.dependsOnCoreCoder = br.getInt(1);
			if (gaConfig.dependsOnCoreCoder == 1)
			{
				gaConfig.coreCoderDelay = br.getInt(14);
			}
			gaConfig.extensionFlag = br.getInt(1);

			if (asc.channelConfig == 0)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(27 * 5, ""));
			}

			if (asc.audioObjectType == 6 || asc.audioObjectType == 20)
			{
				gaConfig.layerNumber = br.getInt(3);
			}

			if (gaConfig.extensionFlag == 1)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(107 + 101, ""));
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(20 + 28, "") + e.toString());
			e.printStackTrace();
		}
		return gaConfig;
	}

	private final AudioSpecificConfig parseAudioSpecificConfig(BitReader br)
	{
		AudioSpecificConfig asc = new AudioSpecificConfig();
		try
		{
			// The escape value 31 means six more bits follow and the type is 32 plus those bits;
			// for example, 31 followed by 3 gives 35.
			asc.audioObjectType = br.getInt(5);
			if (asc.audioObjectType == 31)
			{
				asc.audioObjectType = 32 + br.getInt(6);
			}

			asc.samplingFrequencyIndex = br.getInt(4);
			// Index 15 means an explicit 24-bit frequency follows instead of a table entry.
			if (asc.samplingFrequencyIndex == 15)
			{
				asc.samplingFrequency = br.getInt(24);
			}
			else
			{
				asc.samplingFrequency = AACUtils.AAC_SAMPLERATES[asc.samplingFrequencyIndex];
			}

			asc.channelConfig = br.getInt(4);

			// Object type 5 is followed by an extension sampling frequency and then the underlying
			// object type, which replaces audioObjectType, while baseObjectType keeps 5 and
			// sbrPresent is set.
			if (asc.audioObjectType == 5)
			{
				asc.baseObjectType = asc.audioObjectType;
				asc.sbrPresent = 1;

				asc.extSamplingFrequencyIndex = br.getInt(4);
				if (asc.extSamplingFrequencyIndex == 15)
				{
					asc.extSamplingFrequency = br.getInt(24);
				}
				else
				{
					asc.extSamplingFrequency = AACUtils.AAC_SAMPLERATES[asc.extSamplingFrequencyIndex];
				}

				asc.audioObjectType = br.getInt(5);
				if (asc.audioObjectType == 31)
				{
					asc.audioObjectType = 32 + br.getInt(6);
				}
			}

			// Only these object types get a GA-specific config parsed; any other type leaves
			// gaConfig null and is logged.
			switch (asc.audioObjectType)
			{
				case 1:
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
					asc.gaConfig = parseGASpecificConfig(br, asc);
					break;
				default:
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 37 * 47) + asc.audioObjectType);
					break;
			}

			// These types only log a warning; no extra fields are read for them.
			switch (asc.audioObjectType)
			{
				case 17:
				case 19:
				case 20:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 53 * 27));
					break;
				default:
					break;
			}
		}
		catch (Exception e)
		{
			// Failures are logged and the partly filled config is returned instead of the
			// exception being thrown.
			WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 34 + 71) + e.toString());
			e.printStackTrace();
		}
		return asc;
	}

	private final StreamMuxConfig parseStreamMuxConfig(BitReader br)
	{
		StreamMuxConfig smc = new StreamMuxConfig();
		try
		{

			// When audioMuxVersionA reads 1, none of the later fields are parsed and they keep
			// their zero defaults.
			smc.audioMuxVersion = br.getInt(1);
			smc.audioMuxVersionA = 0;
			if (smc.audioMuxVersion == 1)
			{
				smc.audioMuxVersionA = br.getInt(1);
			}

			smc.otherDataLenBits = 0;
			if (smc.audioMuxVersionA == 0)
			{
				if (smc.audioMuxVersion == 1)
				{
					// Version 1 carries otherDataLenBits as a LATM value; version 0 leaves it at
					// 0.
					smc.otherDataLenBits = readLatmValue(br);
				}

				smc.allStreamsSameTimeFraming = br.getInt(1) == 1;
				if (!smc.allStreamsSameTimeFraming)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(101 + 109, "") + smc.allStreamsSameTimeFraming);
				}

				smc.numSubFrames = br.getInt(6);
				smc.numProgram = br.getInt(4);
				// The program and layer counts are stored minus one, hence the inclusive bounds,
				// but the breaks below stop after the first layer of the first program, so only
				// that one is parsed.
				for (int prg = 0; prg <= smc.numProgram; prg++)
				{
					int numLayer = br.getInt(3);
					for (int lay = 0; lay <= numLayer; lay++)
					{

						boolean audioSpecificConfigSameAsThis = false;
						if (prg > 0 || lay > 0)
						{
							audioSpecificConfigSameAsThis = br.getInt(1) == 1;
						}
						if (!audioSpecificConfigSameAsThis)
						{
							// An AudioSpecificConfig is parsed only for mux version 0; version 1
							// only logs a warning here.
							if (smc.audioMuxVersion == 0)
							{
								smc.audioSpecificConfig = parseAudioSpecificConfig(br);
							}
							else
							{
								WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 49 * 23));
							}
						}

						// Type 0 carries an 8-bit buffer fullness and type 1 a 9-bit frame length;
						// other types are only logged, and handleRTPPacket emits no frames for
						// values above 1.
						smc.frameLengthType = br.getInt(3);
						if (smc.frameLengthType == 0)
						{
							smc.latmBufferFullness = br.getInt(8);
						}
						else if (smc.frameLengthType == 1)
						{
							smc.frameLength = br.getInt(9);
						}
						else
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 1684 / 245) + smc.frameLengthType);
						}

						if (numLayer > 0)
						{
							WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 42 + 60) + numLayer);
							break;
						}
					}
					if (smc.numProgram > 0)
					{
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 37 + 121) + smc.numProgram);
						break;
					}
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(243 / 56, "") + e.toString());
			e.printStackTrace();
		}
		return smc;
	}

	/**
	 * Returns false only when the track info is missing or is not decodable hex, which makes
	 * handleRTPPacket fall back to the default config. A config that failed partway still counts
	 * as parsed, because the parsers return partial results. The local configParsed shadows the
	 * field, which only the caller updates.
	 */
	private final boolean loadCodecConfig(RTPTrack rtpTrack)
	{
		boolean configParsed = false;
		String configStr = rtpTrack.getTrackInfo(Base64.insert("", 22 + 122));
		if (configStr != null)
		{

			byte[] configBytes = BufferUtils.decodeHexString(configStr);
			if (configBytes != null)
			{
				BitReader br = new BitReader(configBytes);
				try
				{
					streamMuxConfig = parseStreamMuxConfig(br);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(13 * 3, "") + e.toString());
					return configParsed;
				}

				if (streamMuxConfig != null)
				{
					WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 47 - -47) + streamMuxConfig.toString());
					rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
					configParsed = true;
				}
			}

		}
		return configParsed;
	}

	/**
	 * Uses the same layout as StreamMuxConfig.getCodecConfig with the object type fixed at 2: the
	 * aot argument fills the four-bit slot after it and channels fills the next four; for example,
	 * aot 4 with channels 2 gives 0x12 0x10.
	 */
	public byte[] getFakeCodecConfig(int aot, int channels)
	{

		byte[] codecConfig = new byte[2];

		// 5 bits: object type
		// if (objectType == 31)
		//    6 bits + 32: object type
		// 4 bits: frequency index
		// if (frequency index == 15)
		//    24 bits: frequency
		// 4 bits: channel configuration
		// -- if we set the audioObjectType to 2 (AAC LC)
		//    bit 16: frameLengthFlag
		// bit 17: dependsOnCoreCoder
		// -- if we set the dependsOnCoreCoder to 0
		//    bit 18: extensionFlag

		codecConfig[0] = 0x10; // aot
		codecConfig[0] += aot >> 1; // LA
		codecConfig[1] = 0;
		codecConfig[1] += aot << 7; // LA
		codecConfig[1] += channels << 3; //CC

		return codecConfig;

	}

	public void handleRTPPacket(SocketAddress remoteSocketAddress, RTPTrack rtpTrack, byte[] buf, int offset, int size)
	{

		if (debugLog)
		{
			int dumpLen = Math.min(size, 16);
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 815 / 236) + rtpTrack.getTrackId() + "" + size + FileChunk.getChars(13 * 19, "") + DebugUtils.formatBytesShort(buf, offset, dumpLen) + "");
		}

		// update our report data
		receiverReportHandler.handleRTPPacket(remoteSocketAddress, rtpTrack, buf, offset, size);

		// The receiver report data above is updated before this check, so it also sees packets
		// that are then dropped here.
		if (!checkRTPSSRC(remoteSocketAddress, rtpTrack, buf, offset, size))
			return;

		// Padding is stripped before the sequence check and the payload split, so trailing padding
		// is not cut into frames.
		size = removeRTPPadding(buf, offset, size);

		// check that our rtp sequence is correct
		rtpSequence.handleRTPPacket(rtpTrack, buf, offset, size);

		// get the current UDP packet timecode
		long rtpTimecode = BufferUtils.byteArrayToLong(buf, offset + 4, 4);
		// Bytes 4 to 7 of the RTP header hold the timestamp; calling set here resets any per-frame
		// advance left from the previous packet.
		rolloverTimestamp.set(rtpTimecode);

		// set the codec for the current track
		setAudioCodecId(rtpTrack, 10);

		// If the track has no usable config, the default StreamMuxConfig (frameLengthType 0) and
		// its default codec config are used, so the payload is still split.
		if (configParsed == false)
		{
			configParsed = loadCodecConfig(rtpTrack);
			if (!configParsed)
			{
				streamMuxConfig = new StreamMuxConfig();
				rtpTrack.setCodecConfig(streamMuxConfig.getCodecConfig());
				configParsed = true;
				usingFakeConfig = true;
			}
		}

		try
		{

			int rtpByte1 = buf[offset + 1] & 0xFF;
			boolean rtpMarker = ((rtpByte1 >> 7) & 0x1) == 1;
			int headerBytes = 12;
			// The payload starts after the 12-byte fixed header and any extensions; nextByteOffset
			// is counted from offset.
			int nextByteOffset = skipRTPExtensions(buf, offset, size, headerBytes);

			if (configParsed)
			{

				int track_timescale = rtpTrack.getTimescale();

				boolean isTimeSyncReady = rtcpHandler.isTimeSyncReady(rtpTrack, rolloverTimestamp.get());
				// Until RTCP provides a time sync, the payload is dropped, although lastTimecode
				// is still updated below.
				if (!isTimeSyncReady)
				{
					checkRTCPMissingWarning();
				}
				else
				{
					int auOffset = 0;
					int payloadSize = size - nextByteOffset;
					// A frameLengthType above 1 produces no frames.
					if (streamMuxConfig.frameLengthType <= 1)
					{
						AACFrame frame = null;
						do
						{
							int aacFrameSize = 0;

							// For example, length bytes 0xFF 0x0A give 255 + 10 = 265, with
							// auOffset advanced by 2 and payloadSize reduced by 2 before the
							// frame; the loop also stops once the sum passes the remaining
							// payload.
							if (streamMuxConfig.frameLengthType == 0)
							{
								// frame length is the sum of bytes up to the first one below 255
								int auLengthSize = 0;
								do
								{
									auLengthSize = buf[offset + nextByteOffset + auOffset] & 0xFF;
									aacFrameSize += auLengthSize;
									auOffset++;
									payloadSize--;
								}
								while (auLengthSize == 255 && aacFrameSize <= payloadSize && payloadSize > 0);
							}
							else if (streamMuxConfig.frameLengthType == 1)
							{
								aacFrameSize = streamMuxConfig.frameLength + 20; // frameLength counts the bytes beyond 20
							}

							// A frame larger than the remaining payload ends processing of this
							// packet; frames already written stay written.
							if (aacFrameSize > payloadSize)
							{
								WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(19 * 15, "") + aacFrameSize + "" + payloadSize);
								break;
							}

							long absTimecode = rtcpHandler.convertTimeSyncTimecode(rolloverTimestamp.get(), track_timescale);
							// The codec config is written once, before the first frame and at that
							// frame's absolute timecode; the debug branch only decodes it for
							// logging.
							if (codecConfigPending)
							{
								byte[] codecConfig = rtpTrack.getCodecConfig();
								if (codecConfig != null)
								{
									if (debugLog)
									{
										WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(294 / 82, "") + DebugUtils.formatBytesShort(codecConfig));
										frame = AACUtils.decodeAACCodecConfig(codecConfig, 0);
										if (frame != null)
											WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 948 / 242) + frame.toString());
									}
									RTPUtils.writeCodecConfig(rtpTrack, absTimecode, codecConfig);
								}
								codecConfigPending = false;
							}

							// Each access unit becomes its own packet, pointing at its byte range
							// in buf.
							RTPPacket rtpPacket = new RTPPacket();
							rtpPacket.setType(8);
							rtpPacket.setCodec(10);
							rtpPacket.setFrameType(15);
							rtpPacket.setTimecode(rolloverTimestamp.get()); // current udp packet timecode
							rtpPacket.addFragment(new PacketFragment(buf, offset + nextByteOffset + auOffset, aacFrameSize));
							if (debugLog)
								rtpPacket.setDebugLog(true);

							rtpPacket.write(rtpTrack, absTimecode);

							// Advancing the timestamp gives the next frame in the same packet a
							// later timecode; if getSamplesPerFrame returned 1024, a packet at
							// 9000 with two frames would yield 9000 and 10024.
							long nextTimecode = rolloverTimestamp.get() + rtpTrack.getSamplesPerFrame();
							rolloverTimestamp.setAbs(nextTimecode);

							// advance to next frame
							auOffset += aacFrameSize;
							payloadSize -= aacFrameSize;
						}
						while (payloadSize > 0);
					}
				}
			}

			// Stores the timestamp advanced past the last frame written, which is where the next
			// frame is expected; getAdjTimecode converts this value.
			lastTimecode = rolloverTimestamp.get();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(-42 - 58, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Registers the event handler with this object as its timecode provider, then lets the base
	 * class connect the application instance to the RTCP handler.
	 */
	public void startup(RTPTrack rtpTrack)
	{
		rtcpEventHandler.setTimecodeProvider(this);
		rtcpHandler.addEventListener(rtcpEventHandler);

		super.setupAppInstanceRTCPEventHandler(this, rtcpHandler, rtpTrack);
	}

	public void shutdown(RTPTrack rtpTrack)
	{

	}

	/**
	 * Returns -1 until a packet has been handled and the RTCP time sync covers lastTimecode;
	 * otherwise converts lastTimecode using the track timescale.
	 */
	@Override
	public long getAdjTimecode(RTPTrack rtpTrack)
	{
		long adjTimecode = -1;
		if (lastTimecode != -1 && rtcpHandler.isTimeSyncReady(rtpTrack, lastTimecode))
		{
			adjTimecode = rtcpHandler.convertTimeSyncTimecode(lastTimecode, rtpTrack.getTimescale());
		}
		return adjTimecode;
	}


}

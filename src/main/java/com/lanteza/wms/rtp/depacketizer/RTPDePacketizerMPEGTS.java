/*
 * Reads an MPEG-2 transport stream carried in RTP (or sent bare) and turns it into audio and video
 * frames for the stream's sub-tracks. Each payload is cut into 188-byte TS packets and routed by
 * PID. PID 0 carries the PAT, which lists the PMT PIDs. PMT parsing picks one audio and one video
 * elementary PID and creates a sub-track for each. PES packets on those PIDs are rebuilt across TS
 * packets: audio goes through startAudioPacket, appendAudioPayload and flushAudioPending; video
 * goes through startVideoPacket, appendVideoPayload and flushVideoPending. Both paths take their
 * timecodes from PES PTS/DTS. Much mutable state lives in fields between calls, so init and
 * startup must run before packets arrive.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitReader;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.RolloverLong;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggingThrottle;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class RTPDePacketizerMPEGTS extends RTPDePacketizerVideoBase implements IRTPDePacketizer, IRTPTimecodeProvider
{

	public static final String MPEGTSTRACKNAME_VIDEO = "";
	public static final String MPEGTSTRACKNAME_AUDIO = "";
	public static final String MPEGTSTRACKNAME_TRANSPORT = "";

	/**
	 * Fixed size of every TS packet; handleRTPPacketInner steps through a payload in units of this
	 * many bytes, and payload lengths are measured against it.
	 */
	public static final int TS_PACKETLEN = 188;
	/**
	 * Size of an RTP header with no CSRC list; handleRTPPacket looks for the sync byte at this
	 * offset to decide whether an RTP header precedes the TS data.
	 */
	public static final int TS_RTPHEADER = 12;
	/**
	 * The transport stream sync byte (0x47), expected as the first byte of every 188-byte packet.
	 */
	public static final int TS_SYNCBYTE = 71;
	public static final int TS_CONTINUITYOFFSET = 3;

	/**
	 * SCTE-35 splice command type codes; only splice insert is parsed field by field, and any
	 * other type is logged and its descriptor loop is not read.
	 */
	public static final int SPLICECOMMANDTYPE_SPLICENULL = 0;
	public static final int SPLICECOMMANDTYPE_SPLICESCHEDULE = 4;
	public static final int SPLICECOMMANDTYPE_SPLICEINSERT = 5;
	public static final int SPLICECOMMANDTYPE_TIMESIGNAL = 6;
	public static final int SPLICECOMMANDTYPE_BANDWIDTHRESERVATION = 7;
	public static final int SPLICECOMMANDTYPE_PRIVATECOMMAND = 0xff;

	/**
	 * Stream type codes as they appear in PMT elementary stream entries.
	 */
	public static final int STREAMTYPE_VIDEO_H264 = 0x1b;
	public static final int STREAMTYPE_VIDEO_MPEG2 = 0x02;
	public static final int STREAMTYPE_VIDEO_MPEG4 = 0x10;
	/**
	 * Table of {stream type, codec id} rows searched by streamTypeToVideoCodec; column 0 is
	 * matched and column 1 is returned.
	 */
	public static final int[][] STREAMTYPES_VIDEO = {

	};

	public static final int STREAMTYPE_AUDIO_AAC_1 = 0x0f;
	public static final int STREAMTYPE_AUDIO_AAC_2 = 0x11;
	public static final int STREAMTYPE_AUDIO_MP3_1 = 0x03;
	public static final int STREAMTYPE_AUDIO_MP3_2 = 0x04;
	/**
	 * Table of {stream type, codec id} rows searched by streamTypeToAudioCodec; column 0 is
	 * matched and column 1 is returned.
	 */
	public static final int[][] STREAMTYPES_AUDIO = {

	};

	private RTPSequence sequence = new RTPSequence();
	private RTCPEventHandlerGeneric rtcpEventHandler = new RTCPEventHandlerGeneric();
	private long syncTimecode = -1;
	private long lastTimecode = -1;
	/**
	 * Copied from the track in startup.
	 */
	private boolean waitForFirstEnd = true;
	private int fragmentCount = 0;

	/**
	 * PID given in the PAT for program number 0; packets on it are recognised but only noted in
	 * debug output.
	 */
	private int networkPid = -1;
	/**
	 * PIDs the PAT lists for non-zero program numbers; any TS packet on one of these is parsed as
	 * a PMT section. Being a set, a PID announced by repeated PATs is stored once.
	 */
	private Set<Integer> pmtPids = new HashSet<Integer>();
	/**
	 * Elementary PIDs picked by parsePMT; -1 until a stream is chosen, and only packets on these
	 * PIDs reach PES reassembly.
	 */
	private int videoPid = -1;
	private int audioPid = -1;

	/**
	 * Preferences read from the RTPStream in startup. A value of -1 or null means no preference,
	 * and parsePMT then takes the first suitable stream of each kind.
	 */
	private int streamVideoPid = -1;
	private int streamAudioPid = -1;
	private String streamAudioLanguage = null;
	private int streamProgramId = -1;

	/**
	 * When true, every parsed header field is printed to standard output.
	 */
	private boolean debugDump = false;
	private boolean dumpPackets = false;

	/**
	 * Sub-tracks created by parsePMT on first selection and written to by the flush methods; audio
	 * payloads are ignored while audioSubTrack is null.
	 */
	private RTPTrack audioSubTrack = null;
	private RTPTrack videoSubTrack = null;
	/**
	 * currentSyncTime is the latest video PTS seen; a video payload start whose PTS equals
	 * lastSyncTime is treated as a continuation of the open frame rather than a new one.
	 */
	private long lastSyncTime = -1;
	private long currentSyncTime = -1;

	/**
	 * Codec id chosen from the PMT; the value 10 takes the AAC branches (AACUtils, 7-byte headers)
	 * and 2 takes the MP3 decoder branches.
	 */
	private int audioCodec = -1;
	/**
	 * pendingLength is the payload size of the open audio PES packet, -1 when none is open;
	 * pendingWritten counts the bytes appended so far, and the packet is flushed when the two
	 * become equal.
	 */
	private int pendingLength = -1;
	private int pendingWritten = 0;
	/**
	 * While true, flushAudioPending writes no audio frames; it clears once the codec is not 10, or
	 * the audio sub-track holds a codec config.
	 */
	private boolean awaitingCodecConfig = true;
	/**
	 * Audio PES timestamp in the track's timescale, created with 33, the bit width of PES
	 * timestamps.
	 */
	private RolloverLong audioTimecode = new RolloverLong(33);
	private RTPPacket audioPacket = new RTPPacket();
	/**
	 * Header bytes still to drop from the front of directly fragmented AAC data: 7 for the ADTS
	 * header, 9 when a CRC follows it.
	 */
	private int skipBytes = 0;
	/**
	 * Last AAC sample-rate and channel indexes written as codec config; -1 forces a config to be
	 * built from the first frame.
	 */
	private int lastRateIndex = -1;
	private int lastChannelIndex = -1;
	/**
	 * Set when a new AAC codec config was stored on the sub-track; flushAudioPending writes it out
	 * and clears the flag.
	 */
	private boolean codecConfigChanged = false;
	/**
	 * 0 while undecided for the open PES, 1 when the PES holds more than one frame (so it is
	 * buffered and split on flush), -1 when it is a single frame sent as fragments.
	 */
	private int fragmentState = 0;
	/**
	 * When false, every audio PES is buffered whole and split into frames on flush, with any
	 * trailing partial frame carried into the next PES.
	 */
	private boolean packetizeAudio = true;
	/**
	 * Chooses the video path: true appends payload to the open frame at once; false first gathers
	 * two TS payloads in tempVideoBuffer and starts the frame at the first start code found there.
	 */
	private boolean useVideoSync = true;
	/**
	 * Counts consecutive video PES starts that repeat the last PTS; once the count passes
	 * syncRepeatLimit, the next start opens a new frame even with the same PTS.
	 */
	private int syncRepeatCount = 0;
	private int syncRepeatLimit = 30;
	/**
	 * False until the first video frame is opened, so nothing is flushed or extended before then.
	 */
	private boolean videoStarted = false;
	/**
	 * State for the path used when useVideoSync is false: a 1024-byte buffer holding the first TS
	 * payloads of a new PES, plus the PTS and DTS saved for the frame it will start.
	 */
	private byte[] tempVideoBuffer = null;
	private int tempVideoLength = 0;
	private int tempVideoStartCount = 0;
	private long tempVideoTimecode = 0;
	private long tempVideoOffset = 0;
	private int tempVideoPos = 0;

	/**
	 * Whole-PES audio buffer used when frames are split on flush; when a leftover exists, it is
	 * sized to the PES length plus the leftover.
	 */
	private byte[] audioBuffer = null;
	/**
	 * Bytes after the last complete frame of the previous PES, copied to the front of the next
	 * audioBuffer.
	 */
	private byte[] audioLeftover = null;
	/**
	 * Largest audio frame seen so far; it caps how many trailing bytes are kept as leftover.
	 */
	private int maxFrameSize = -1;

	private boolean loggedFirstPacket = false;
	/**
	 * Next expected audio continuity value (taken modulo 16), or -1 to accept whatever arrives
	 * next; reset on every audio flush.
	 */
	private int continuityCounter = -1;
	private boolean continuityOk = true;
	/**
	 * Same continuity tracking for video; a gap clears videoContinuityOk, which drops the frame
	 * only when requireVideo is set.
	 */
	private int videoContinuity = -1;
	private boolean videoContinuityOk = true;
	private boolean requireVideo = false;
	private boolean verboseWarnings = false;

	/**
	 * Video codec id from the PMT; 7 takes the H.264 start-code rewrite and SPS/PPS config, 10 the
	 * MPEG4Utils helpers and 11 the MPEG2Utils helpers.
	 */
	private int videoCodecType = -1;
	/**
	 * pendingBytes is the declared payload length of the open video frame (0 when the PES length
	 * was not given, -1 when none is open); receivedBytes counts the bytes appended.
	 */
	private int pendingBytes = -1;
	private int receivedBytes = 0;
	/**
	 * Video frames are not written until a codec config has been found and written once.
	 */
	private boolean needCodecConfig = true;
	/**
	 * Timestamps of the open video frame; pesTimecode keeps its old value when a PES carries
	 * neither PTS nor DTS, and hasPts/hasDts tell whether a composition offset can be derived.
	 */
	private RolloverLong pesTimecode = new RolloverLong(33);
	private RolloverLong pesPts = new RolloverLong(33);
	private boolean hasPts = false;
	private RolloverLong pesDts = new RolloverLong(33);
	private boolean hasDts = false;
	/**
	 * Collects the fragments of the video frame being assembled; cleared on each start and flush.
	 */
	private RTPPacket videoPacket = new RTPPacket();
	private int videoFragmentCount = 0;
	private PendingFragment pendingFragment = new PendingFragment();
	private PacketFragment pendingPacketFragment = null;
	private int pendingFragmentOffset = 0;
	private boolean pendingFlag = false;

	/**
	 * PIDs and program numbers already logged, so each one is reported only once.
	 */
	private Set<Integer> reportedPids = new HashSet<Integer>();
	private Set<Integer> reportedProgramPids = new HashSet<Integer>();

	private List<TempChunk> tempChunks = new ArrayList<TempChunk>();
	private int tempChunkCount = 0;
	private ITranscode transcoder = null;
	private int lastPid = -1;
	private int currentPacketOffset = -1;
	private byte[] currentPacketBuffer = null;
	private int currentPacketBase = 0;

	private long lastPcr = -1;
	private long lastPtsValue = -1;
	private boolean reorderFrames = false;
	/**
	 * With reorderFrames, each H.264 frame is held back one step so its timestamp can be adjusted
	 * against the next frame; heldTimecode is the highest timecode written so far.
	 */
	private RTPPacket heldPacket = null;
	private long heldTimecode = -1;

	/**
	 * Only when true does parsePMT accept stream type 0x86 as the splice info PID.
	 */
	private boolean scte35Enabled = false;
	private RolloverLong pcrTimecode = new RolloverLong(33);

	private byte[] unusedBuffer = null;
	private int unusedPid = -1;
	private int unusedCount = 0;
	/**
	 * First stream type 0x86 PID found in a PMT; its sections are parsed as SCTE-35 splice info
	 * and printed.
	 */
	private int spliceInfoPid = -1;

	/**
	 * Limits how often repeated warnings are logged.
	 */
	private WMSLoggingThrottle logThrottle = new WMSLoggingThrottle();

	/**
	 * MP3 header parser state and its 4-byte scratch buffer, created on first use and reused for
	 * every header check.
	 */
	private MP3HeaderData mp3Header = null;
	private byte[] mp3HeaderBytes = null;

	/**
	 * Partial PMT sections keyed by PID, held until later TS packets complete them.
	 */
	private Map<Integer, PMTHolder> pmtHolders = new HashMap<Integer, PMTHolder>();
	/**
	 * Partial PAT section waiting for more TS packets, or null.
	 */
	private PATHolder patHolder = null;

	/**
	 * Added to every parsed PTS and DTS; it is static, so setDebugTSOffset affects all instances.
	 */
	public static long debugTSOffset = 0;

	/**
	 * Sets the fixed packet type and codec on the audio and video packet templates, then reads
	 * options from the properties. Most options are read under two keys. The second read uses the
	 * first result as its default, so the second key wins when present, the first key applies when
	 * only it is set, and the field's initial value applies otherwise.
	 */
	@Override
	public void init(RTPContext theContext, RTPDePacketizerItem item)
	{
		super.init(theContext, item);

		if (debugLog)
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 392 / 109));

		// Type 8 and 9 match the track types parsePMT gives the audio and video sub-tracks; the
		// audio codec set here is replaced once the PMT names the real codec.
		audioPacket.setType(8);
		audioPacket.setCodec(10);
		audioPacket.setFrameType(15);
		audioPacket.setDebugLog(debugLog);

		videoPacket.setType(9);
		videoPacket.setCodec(7);
		videoPacket.setDebugLog(debugLog);

		packetizeAudio = properties.getPropertyBoolean(FileChunk.getChars(25 * 15, ""), packetizeAudio);
		packetizeAudio = properties.getPropertyBoolean(Base64.insert("", 851 / 141), packetizeAudio);

		useVideoSync = properties.getPropertyBoolean(Base64.insert("", 621 / 123), useVideoSync);
		useVideoSync = properties.getPropertyBoolean(Base64.insert("", 69 + 71), useVideoSync);

		reorderFrames = properties.getPropertyBoolean(FileChunk.getChars(27 * 29, ""), reorderFrames);
		reorderFrames = properties.getPropertyBoolean(Base64.insert("", 9 - 1), reorderFrames);

		scte35Enabled = properties.getPropertyBoolean(Base64.insert("", 350 / 63), scte35Enabled);

		requireVideo = properties.getPropertyBoolean(FileChunk.getChars(82 + 27, ""), requireVideo);

		verboseWarnings = properties.getPropertyBoolean(FileChunk.getChars(34 + 105, ""), verboseWarnings);

		// Upper bound used by the repeated-PTS checks in handleRTPPacketInner.
		syncRepeatLimit = properties.getPropertyInt(FileChunk.getChars(41 * 63, ""), syncRepeatLimit);

		// Only settings that differ from their defaults are logged.
		if (!packetizeAudio)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 1267 / 183) + packetizeAudio);
		if (!useVideoSync)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(47 - -13, "") + useVideoSync);
		if (reorderFrames)
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(104 + 58, "") + reorderFrames);
		if (requireVideo)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 60 - 51));
		if (verboseWarnings)
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 45 * 41));
	}

	/**
	 * Linear search of STREAMTYPES_AUDIO: returns the codec id of the first row whose stream type
	 * matches, or -1 when none matches. parsePMT treats -1 as "not audio".
	 */
	protected int streamTypeToAudioCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_AUDIO.length; i++)
		{
			if (streamType == STREAMTYPES_AUDIO[i][0])
				return STREAMTYPES_AUDIO[i][1];
		}
		return -1;
	}

	/**
	 * Same lookup as streamTypeToAudioCodec over STREAMTYPES_VIDEO; -1 means the stream type is
	 * not a known video type.
	 */
	protected int streamTypeToVideoCodec(int streamType)
	{
		for (int i = 0; i < STREAMTYPES_VIDEO.length; i++)
		{
			if (streamType == STREAMTYPES_VIDEO[i][0])
				return STREAMTYPES_VIDEO[i][1];
		}
		return -1;
	}

	/**
	 * Accepts a track when its sample type, lower-cased, starts with either of two prefixes; a
	 * null sample type is rejected.
	 */
	public boolean canHandle(RTPTrack theTrack)
	{
		String sampleType = theTrack.getSampleType();
		if (sampleType == null || (!sampleType.toLowerCase().startsWith(Base64.insert("", 111 - 94)) && !sampleType.toLowerCase().startsWith(Base64.insert("", 21 * 45))))
			return false;
		return true;
	}

	/**
	 * Returns -1 unless a sync timecode has been set and the RTCP handler reports time sync ready
	 * for this track; otherwise it returns that timecode converted to the track's timescale by the
	 * handler.
	 */
	public long getAdjTimecode(RTPTrack theTrack)
	{
		if (syncTimecode != -1)
		{
			if (rtcpHandler.isTimeSyncReady(theTrack, syncTimecode))
				return rtcpHandler.convertTimeSyncTimecode(syncTimecode, theTrack.getTimescale());
		}
		return -1;
	}

	public void handleRTCPPacket(SocketAddress ipAddress, RTPTrack theTrack, byte[] packetBuffer, int base, int len)
	{
	}

	public void shutdown(RTPTrack track)
	{
	}

	/**
	 * Must run before any PMT is parsed: it hooks this object into RTCP time sync as the timecode
	 * provider and copies the stream's preferred audio PID, video PID, program and audio language,
	 * which parsePMT uses to choose streams.
	 */
	public void startup(RTPTrack theTrack)
	{
		waitForFirstEnd = theTrack.isWaitForFirstEnd();
		rtcpEventHandler.setTimecodeProvider(this);

		rtcpHandler.addEventListener(rtcpEventHandler);
		setupAppInstanceRTCPEventHandler(this, rtcpHandler, theTrack);

		RTPStream stream = theTrack.getRTPStream();
		streamAudioPid = stream.getMPEGTSAudioPID();
		streamVideoPid = stream.getMPEGTSVideoPID();
		streamProgramId = stream.getMPEGTSProgramID();
		streamAudioLanguage = stream.getMPEGTSAudioLanguage();
	}

	/**
	 * The buffer holds the PAT program loop only (no header, no CRC), 4 bytes per entry. len/4
	 * drops any trailing partial entry; for example, len 10 gives 2 entries. Program number 0 sets
	 * networkPid and every other number adds a PMT PID. An exception stops the loop, but the
	 * entries read before it are kept.
	 */
	public void parsePAT(RTPTrack track, byte[] packetBuffer, int base, int len)
	{
		try
		{
			int pos = 0;
			int numPrograms = len / 4;
			for (int i = 0; i < numPrograms; i++)
			{
				int programNumber = BufferUtils.byteArrayToInt(packetBuffer, base + pos, 2);
				pos += 2;

				// The mask keeps the 13-bit PID and drops the 3 reserved bits above it.
				int programPid = BufferUtils.byteArrayToInt(packetBuffer, base + pos, 2) & 0x1fff;
				pos += 2;

				if (programNumber == 0)
					networkPid = programPid;
				else
					pmtPids.add(new Integer(programPid));

				if (debugDump)
				{
					System.out.println(Base64.insert("", 25 + 106) + programNumber);
					System.out.println(Base64.insert("", 73 - 71) + Integer.toHexString(programPid));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(48 + 99, "") + e.toString());
		}
	}

	/**
	 * The data starts at the program info descriptors, which are skipped by starting pos at
	 * programInfoLength. Each elementary stream entry is then read as 1 byte of type, 2 bytes of
	 * PID and 2 bytes of ES info length, followed by its descriptors, until pos reaches len. The
	 * do-while reads at least one entry. programPid is the program number taken from the section.
	 */
	public void parsePMT(RTPTrack track, int programPid, byte[] packetBuffer, int base, int len, int programInfoLength)
	{
		try
		{
			int pos = 0 + programInfoLength;

			int firstAudioPid = -1;
			int firstVideoPid = -1;
			do
			{
				int streamType = packetBuffer[base + pos] & 0xff;
				pos++;

				int elementaryPid = BufferUtils.byteArrayToInt(packetBuffer, base + pos, 2) & 0x1fff;
				pos += 2;

				// 10-bit ES info length; the descriptors it covers are skipped after the language
				// scan.
				int esInfoLength = BufferUtils.byteArrayToInt(packetBuffer, base + pos, 2) & 0x3ff;
				pos += 2;

				Set<String> languages = new HashSet<String>();
				String languagelist = "";

				if (esInfoLength > 0)
				{
					// Walks tag/length descriptor pairs, stopping when fewer than 2 bytes remain
					// or the walk reaches the ES info length. Example: esInfoLength 6 holding tag
					// 0x0a with length 4 gives tlen 2, then 3 language bytes are read, then tlen 6
					// and the loop stops.
					int tlen = 0;
					for (;;)
					{
						if (tlen + 2 > esInfoLength)
							break;

						int tag = packetBuffer[base + pos + tlen] & 0xff;
						tlen++;
						int descLen = packetBuffer[base + pos + tlen] & 0xff;
						tlen++;

						// ISO 639 language descriptor
						if (tag == 0x0a && descLen >= 3)
						{
							// The three ISO 639 code bytes are lower-cased and collected so they
							// can be matched against the preferred audio language.
							String language = null;
							try
							{
								language = new String(packetBuffer, base + pos + tlen, 3);
							}
							catch (Exception e)
							{
							}

							if (language != null)
							{
								String lclanguage = language.toLowerCase();
								languages.add(lclanguage);
								if (languagelist.length() > 0)
									languagelist += "";
								languagelist += lclanguage;
							}
						}

						tlen += descLen;

						if (tlen >= esInfoLength)
							break;
					}

					// pos skips the full declared descriptor length whether or not the walk above
					// reached it.
					pos += esInfoLength;
				}

				if (languagelist.length() <= 0)
					languagelist = FileChunk.getChars(800 / 218, "");

				if (debugLog)
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(122 - 100, "") + Integer.toHexString(elementaryPid) + Base64.insert("", 1452 / 211) + Integer.toHexString(streamType) + Base64.insert("", 120 + 2) + languagelist);

				// With no preferred program every PMT is used; otherwise only the section whose
				// program number equals the preference.
				boolean usePMT = false;
				if (streamProgramId < 0)
					usePMT = true;
				else if (streamProgramId == programPid)
					usePMT = true;

				Integer programPidKey = new Integer(programPid);
				Integer elementaryPidKey = new Integer(elementaryPid);

				if (!reportedProgramPids.contains(programPidKey))
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(-24 - -34, "") + (usePMT ? Base64.insert("", 57 * 37) : FileChunk.getChars(370 / 64, "")) + FileChunk.getChars(86 - 26, "") + Integer.toHexString(programPid) + FileChunk.getChars(538 / 135, "") + (streamProgramId >= 0 ? Base64.insert("", 954 / 138) + Integer.toHexString(streamProgramId) : Base64.insert("", 62 - -29)) + "");
					reportedProgramPids.add(programPidKey);
				}

				if (usePMT)
				{
					// Audio is tested first, so a stream type in both tables is taken as audio.
					int audioCodecType = streamTypeToAudioCodec(streamType);
					int videoCodecType = streamTypeToVideoCodec(streamType);

					if (audioCodecType >= 0)
					{
						// Audio choice order: an explicit PID preference, then a language
						// preference, then the first audio stream of this section. firstAudioPid
						// is local, so "first" is counted per section.
						boolean isAudioPid = false;
						if (streamAudioPid >= 0)
							isAudioPid = (streamAudioPid == elementaryPid);
						else if (streamAudioLanguage != null)
							isAudioPid = languages.contains(streamAudioLanguage.toLowerCase());
						else
						{
							if (firstAudioPid < 0)
							{
								isAudioPid = true;
								firstAudioPid = elementaryPid;
							}
						}

						if (isAudioPid)
						{
							// With a preferred program, a different PID already chosen and this
							// one matching, the selection moves to this PID; the existing
							// sub-track and codec are kept.
							if (streamProgramId >= 0 && audioPid >= 0 && audioPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.insert("", 615 / 99) + Integer.toHexString(programPid) + Base64.insert("", 16 + 9) + Integer.toHexString(elementaryPid) + Base64.insert("", 14 - 20) + (streamAudioPid >= 0 ? FileChunk.getChars(113 - 31, "") + Integer.toHexString(streamAudioPid) : (streamAudioLanguage != null ? FileChunk.getChars(19 * 63, "") + streamAudioLanguage : FileChunk.getChars(189 / 48, ""))) + Base64.insert("", 55 * 33) + FLVUtils.audioCodecToString(audioCodecType) + "" + streamType + Base64.insert("", 214 / 31) + languagelist);
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPid;
							}
							else if (audioPid == -1)
							{
								reportedPids.add(elementaryPidKey);

								String langmsg = FileChunk.getChars(353 / 85, "") + Integer.toHexString(programPid) + FileChunk.getChars(-20 - -55, "") + Integer.toHexString(elementaryPid) + Base64.insert("", 919 / 192) + (streamAudioPid >= 0 ? Base64.insert("", 52 - 46) + Integer.toHexString(streamAudioPid) : (streamAudioLanguage != null ? Base64.insert("", 15 + 64) + streamAudioLanguage : FileChunk.getChars(60 - 10, "")));
								WMSLoggerFactory.getLogger(null).info(langmsg + FileChunk.getChars(76 + 60, "") + FLVUtils.audioCodecToString(audioCodecType) + "" + streamType + FileChunk.getChars(-27 - 26, "") + languagelist);

								audioCodec = audioCodecType;
								track.getStream().setMPEGTSAudioPID(audioPid);
								audioPid = elementaryPid;

								audioSubTrack = new RTPTrack(FileChunk.getChars(-25 - 61, ""));
								track.getStream().addTrackInternal(audioSubTrack);
								audioSubTrack.setStream(track.getStream());
								audioSubTrack.setTrackType(8);

								setAudioCodecId(track, audioCodec);
								audioPacket.setCodec(audioCodec);

								RTPTrack transportTrack = track.getStream().getTrack(Base64.insert("", 19 * 13));
								if (transportTrack != null)
								{
									for (String infoKey : transportTrack.getTrackInfoKeys())
									{
										String val = transportTrack.getTrackInfo(infoKey);
										audioSubTrack.addTrackInfo(infoKey, val);
									}
									audioSubTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}

						// The first-selection branch above already added the PID, so a chosen
						// stream is not logged twice.
						if (!reportedPids.contains(elementaryPidKey))
						{
							String langmsg = FileChunk.getChars(47 * 49, "") + Integer.toHexString(programPid) + Base64.insert("", 15 * 45) + Integer.toHexString(elementaryPid) + Base64.insert("", 79 + 98) + (streamAudioPid >= 0 ? Base64.insert("", 658 / 144) + Integer.toHexString(streamAudioPid) : (streamAudioLanguage != null ? Base64.insert("", 41 * 37) + streamAudioLanguage : Base64.insert("", 31 + 33)));
							WMSLoggerFactory.getLogger(null).info(langmsg + FileChunk.getChars(752 / 186, "") + FLVUtils.audioCodecToString(audioCodecType) + "" + streamType + FileChunk.getChars(101 + 67, "") + languagelist);
							reportedPids.add(elementaryPidKey);
						}
					}
					else if (videoCodecType >= 0)
					{
						// Video choice: an explicit PID preference, else the first video stream of
						// this section; language is not considered.
						boolean isVideoPid = false;
						if (streamVideoPid >= 0)
							isVideoPid = (streamVideoPid == elementaryPid);
						else
						{
							if (firstVideoPid < 0)
							{
								isVideoPid = true;
								firstVideoPid = elementaryPid;
							}
						}

						if (isVideoPid)
						{
							// As for audio, a preferred program lets a later matching PID take
							// over from one already chosen.
							if (streamProgramId >= 0 && videoPid >= 0 && videoPid != elementaryPid)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.insert("", 6 + 24) + Integer.toHexString(programPid) + Base64.insert("", 50 - -18) + Integer.toHexString(elementaryPid) + Base64.insert("", 529 / 77) + (streamVideoPid >= 0 ? FileChunk.getChars(41 - -43, "") + Integer.toHexString(streamVideoPid) : FileChunk.getChars(842 / 127, "")) + Base64.insert("", 86 + 76) + FLVUtils.videoCodecToString(videoCodecType) + "" + streamType);
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementaryPid;
							}
							else if (videoPid == -1)
							{
								WMSLoggerFactory.getLogger(null).info(Base64.insert("", 865 / 209) + Integer.toHexString(programPid) + FileChunk.getChars(93 + 102, "") + Integer.toHexString(elementaryPid) + Base64.insert("", 97 + 90) + (streamVideoPid >= 0 ? Base64.insert("", 398 / 73) + Integer.toHexString(streamVideoPid) : Base64.insert("", 55 * 29)) + FileChunk.getChars(57 * 59, "") + FLVUtils.videoCodecToString(videoCodecType) + "" + streamType);
								reportedPids.add(elementaryPidKey);

								this.videoCodecType = videoCodecType;
								track.getStream().setMPEGTSVideoPID(videoPid);
								videoPid = elementaryPid;

								videoSubTrack = new RTPTrack(Base64.insert("", 94 - 90));
								track.getStream().addTrackInternal(videoSubTrack);
								videoSubTrack.setStream(track.getStream());
								videoSubTrack.setTrackType(9);

								setVideoCodecId(track, this.videoCodecType);
								videoPacket.setCodec(this.videoCodecType);

								RTPTrack transportTrack = track.getStream().getTrack(FileChunk.getChars(51 * 15, ""));
								if (transportTrack != null)
								{
									for (String infoKey : transportTrack.getTrackInfoKeys())
									{
										String val = transportTrack.getTrackInfo(infoKey);
										videoSubTrack.addTrackInfo(infoKey, val);
									}
									videoSubTrack.extractCodecConfigFromTrackInfo();
								}
							}
						}
						if (!reportedPids.contains(elementaryPidKey))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(870 / 179, "") + Integer.toHexString(programPid) + FileChunk.getChars(-38 - -43, "") + Integer.toHexString(elementaryPid) + FileChunk.getChars(277 / 41, "") + (streamVideoPid >= 0 ? Base64.insert("", 690 / 99) + Integer.toHexString(streamVideoPid) : FileChunk.getChars(5 - -57, "")) + FileChunk.getChars(87 - 19, "") + FLVUtils.videoCodecToString(videoCodecType) + "" + streamType);
							reportedPids.add(elementaryPidKey);
						}
					}
					else if (scte35Enabled && streamType == 0x86)
					{
						if (!reportedPids.contains(elementaryPidKey))
						{
							WMSLoggerFactory.getLogger(null).info(Base64.insert("", 7 * 21) + Integer.toHexString(programPid) + Base64.insert("", 45 * 53) + Integer.toHexString(elementaryPid) + FileChunk.getChars(-38 - -47, "") + streamType);
							reportedPids.add(elementaryPidKey);
						}
						if (spliceInfoPid == -1)
							spliceInfoPid = elementaryPid;
					}
					else
					{
						if (!reportedPids.contains(elementaryPidKey))
						{
							WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(63 * 35, "") + Integer.toHexString(programPid) + FileChunk.getChars(49 * 55, "") + Integer.toHexString(elementaryPid) + Base64.insert("", 455 / 121) + streamType);
							reportedPids.add(elementaryPidKey);
						}
					}
				}
			}
			while (pos < len);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 27 * 17) + e.toString());
		}
	}

	/**
	 * Detects an RTP header by a non-sync first byte and a sync byte 12 bytes in, on packets of at
	 * least 200 bytes (one 12-byte header plus one 188-byte TS packet). Padding is removed, and
	 * base and packetLen shift by the size skipRTPExtensions returns, so that the inner loop
	 * starts on a TS packet. Otherwise the data is passed on unchanged.
	 */
	public void handleRTPPacket(SocketAddress ipAddress, RTPTrack track, byte[] packetBuffer, int base, int packetLen)
	{
		if (packetBuffer[base] != TS_SYNCBYTE && packetLen >= 200)
		{
			int rtpHeaderOffset = TS_RTPHEADER;
			if (packetBuffer[base + rtpHeaderOffset] == TS_SYNCBYTE)
			{
				packetLen = removeRTPPadding(packetBuffer, base, packetLen);

				int rtpExtensionSize = skipRTPExtensions(packetBuffer, base, packetLen, rtpHeaderOffset);
				base += rtpExtensionSize;
				packetLen -= rtpExtensionSize;

				if (!loggedFirstPacket)
				{
					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(27 + 34, ""));
					loggedFirstPacket = true;
				}
			}
		}

		handleRTPPacketInner(ipAddress, track, packetBuffer, base, packetLen);
	}

	/**
	 * Reads an SCTE-35 splice_time: when the top bit is set, a 33-bit PTS is built from the low
	 * bit of the first byte and the next four bytes, using 5 bytes in all; otherwise 1 byte is
	 * used. Example: 81 00 00 00 10 gives 4294967312 (2^32 + 16) with length 5.
	 */
	protected SpliceTime splice_time(byte[] packetBuffer, int base)
	{
		SpliceTime spliceTime = new SpliceTime();
		int len = 0;

		boolean timeSpecified = ((packetBuffer[base + len] & 0x80) == 0x80);
		if (timeSpecified)
		{
			spliceTime.ptsTime = (packetBuffer[base + len] & 0x1);
			len++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (packetBuffer[base + len] & 0xff);
			len++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (packetBuffer[base + len] & 0xff);
			len++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (packetBuffer[base + len] & 0xff);
			len++;
			spliceTime.ptsTime <<= 8;
			spliceTime.ptsTime += (packetBuffer[base + len] & 0xff);
			len++;
		}
		else
			len++;

		spliceTime.length = len;
		return spliceTime;
	}

	/**
	 * Reads a splice descriptor: tag (1 byte), length (1), a 4-byte identifier, then length-4
	 * private bytes. totalLength is 2 + length, so the caller can step to the next descriptor.
	 * Example: length 10 gives 6 private bytes and totalLength 12. A failed copy leaves the
	 * private bytes zeroed, but the length is still counted.
	 */
	protected SpliceDescriptor splice_descriptor(byte[] packetBuffer, int base)
	{
		SpliceDescriptor spliceDescriptor = new SpliceDescriptor();
		int len = 0;

		spliceDescriptor.spliceCommandType = (packetBuffer[base + len] & 0xff);
		len++;
		spliceDescriptor.descriptorLength = (packetBuffer[base + len] & 0xff);
		len++;
		spliceDescriptor.identifier = (packetBuffer[base + len] & 0xff);
		len++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (packetBuffer[base + len] & 0xff);
		len++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (packetBuffer[base + len] & 0xff);
		len++;
		spliceDescriptor.identifier <<= 8;
		spliceDescriptor.identifier += (packetBuffer[base + len] & 0xff);
		len++;

		if (spliceDescriptor.descriptorLength > 4)
		{
			spliceDescriptor.privateBytes = new byte[spliceDescriptor.descriptorLength - 4];
			try
			{
				System.arraycopy(packetBuffer, base + len, spliceDescriptor.privateBytes, 0, spliceDescriptor.descriptorLength - 4);
			}
			catch (Exception e)
			{
			}
			len += (spliceDescriptor.descriptorLength - 4);
		}

		spliceDescriptor.totalLength = len;
		return spliceDescriptor;
	}

	/**
	 * Walks the payload one 188-byte TS packet at a time. Each packet's header and adaptation
	 * field are parsed, then its payload is routed by PID: PAT, PMT, network, splice info, or the
	 * chosen audio/video PES. A packet without the sync byte is logged and skipped. The loop stops
	 * when offset reaches packetLen exactly, or when the next packet would overrun it: 1316 bytes
	 * gives 7 packets, while 1400 gives 7 packets and a warning for the last 84 bytes.
	 */
	protected void handleRTPPacketInner(SocketAddress ipAddress, RTPTrack track, byte[] packetBuffer, int base, int packetLen)
	{
		int offset = 0;
		while (true)
		{
			int tempOffset = 0;
			int packetOffset = offset + tempOffset;
			// The position of the packet being parsed is kept in fields for the rest of the class.
			currentPacketOffset = packetOffset;
			currentPacketBuffer = packetBuffer;
			currentPacketBase = base;

			byte b = packetBuffer[base + offset + tempOffset];
			tempOffset++;

			if (b != TS_SYNCBYTE)
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(314 / 51, "") + Integer.toHexString(b & 0xff));
			}
			else
			{
				// Header byte 1 holds the error, payload-start and priority flags and the top 5
				// PID bits; byte 2 holds the low 8 PID bits; byte 3 holds scrambling control,
				// adaptation field control and the 4-bit continuity counter.
				boolean transportError = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
				boolean payloadStart = ((packetBuffer[base + offset + tempOffset] & 0x40) == 0x40);
				boolean transportPriority = ((packetBuffer[base + offset + tempOffset] & 0x20) == 0x20);
				int pid = (packetBuffer[base + offset + tempOffset] & 0x1f);
				tempOffset++;
				pid = (pid << 8);
				pid += (packetBuffer[base + offset + tempOffset] & 0xff);
				Integer pidKey = new Integer(pid);
				tempOffset++;
				int transportScramblingControl = (packetBuffer[base + offset + tempOffset] >> 6) & 0x03;
				int adaptationFieldControl = (packetBuffer[base + offset + tempOffset] >> 4) & 0x03;
				int continuityCounter = (packetBuffer[base + offset + tempOffset] & 0x0f);
				tempOffset++;

				if (debugDump)
				{
					System.out.println(Base64.insert("", 59 * 7) + Integer.toHexString(pid));
					System.out.println(Base64.insert("", 645 / 174) + Integer.toHexString(b));
					System.out.println(FileChunk.getChars(-30 + 60, "") + transportError);
					System.out.println(FileChunk.getChars(59 * 13, "") + payloadStart);
					System.out.println(FileChunk.getChars(423 / 119, "") + transportPriority);
					System.out.println(Base64.insert("", -24 - -26) + transportScramblingControl);
					System.out.println(FileChunk.getChars(796 / 154, "") + adaptationFieldControl);
					System.out.println(FileChunk.getChars(21 * 37, "") + continuityCounter);
				}

				int adaptationLength = 0;
				int adaptationFlags = 0;

				// Control value 0 is reserved; it is logged, and then neither the adaptation nor
				// the payload branch runs for the packet.
				if (adaptationFieldControl == 0)
				{
					if (logThrottle.doLog())
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 15 * 5));
				}

				// Control values 2 and 3 carry an adaptation field; a length of 0 means it is only
				// the length byte.
				if ((adaptationFieldControl & 0x02) == 0x02)
				{
					adaptationLength = packetBuffer[base + offset + tempOffset] & 0xff;
					tempOffset++;

					if (adaptationLength > 0)
					{
						int startOffset = tempOffset;

						if (this.debugDump)
						{
							System.out.println(FileChunk.getChars(60 - 14, "") + adaptationLength + FileChunk.getChars(9 + 8, "") + DebugUtils.formatBytes(packetBuffer, base + offset + tempOffset, adaptationLength));
						}

						adaptationFlags = (packetBuffer[base + offset + tempOffset] & 0xff);
						boolean discontinuityIndicator = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
						boolean randomAccessIndicator = ((packetBuffer[base + offset + tempOffset] & 0x40) == 0x40);
						boolean elementaryStreamPriority = ((packetBuffer[base + offset + tempOffset] & 0x20) == 0x20);
						boolean pcrFlag = ((packetBuffer[base + offset + tempOffset] & 0x10) == 0x10);
						boolean opcrFlag = ((packetBuffer[base + offset + tempOffset] & 0x08) == 0x08);
						boolean splicingPointFlag = ((packetBuffer[base + offset + tempOffset] & 0x04) == 0x04);
						boolean transportPrivateDataFlag = ((packetBuffer[base + offset + tempOffset] & 0x02) == 0x02);
						boolean adaptationFieldExtensionFlag = ((packetBuffer[base + offset + tempOffset] & 0x01) == 0x01);
						long pcr = 0;
						long pcrExtension = 0;
						long opcr = 0;
						long opcrExtension = 0;
						tempOffset++;

						if (debugDump)
						{
							System.out.println(FileChunk.getChars(-63 - 46, "") + adaptationLength);
							System.out.println(FileChunk.getChars(110 - 51, "") + Integer.toHexString(adaptationFlags));
							System.out.println(FileChunk.getChars(977 / 172, "") + discontinuityIndicator);
							System.out.println(Base64.insert("", 94 - 27) + randomAccessIndicator);
							System.out.println(Base64.insert("", 17 * 61) + elementaryStreamPriority);
							System.out.println(Base64.insert("", 37 * 29) + pcrFlag);
							System.out.println(FileChunk.getChars(-60 - 16, "") + opcrFlag);
							System.out.println(FileChunk.getChars(61 * 17, "") + splicingPointFlag);
							System.out.println(Base64.insert("", -4 - 11) + transportPrivateDataFlag);
							System.out.println(FileChunk.getChars(11 * 23, "") + adaptationFieldExtensionFlag);
						}

						if (pcrFlag)
						{
							// PCR is 6 bytes: the first 5 read as 40 bits and shifted right by 7
							// give the 33-bit base. The offset then moves only 4 bytes so the
							// 2-byte read starting at the fifth byte picks up the extension's top
							// bit; masking with 0x1ff leaves the 9-bit extension.
							pcr = BufferUtils.byteArrayToLong(packetBuffer, base + offset + tempOffset, 5);
							tempOffset += 4;
							pcr = pcr >> 7;
							pcrExtension = BufferUtils.byteArrayToLong(packetBuffer, base + offset + tempOffset, 2) & 0x1ff;
							tempOffset += 2;
						}

						if (opcrFlag)
						{
							opcr = BufferUtils.byteArrayToLong(packetBuffer, base + offset + tempOffset, 5);
							tempOffset += 4;
							opcr = opcr >> 7;
							opcrExtension = BufferUtils.byteArrayToLong(packetBuffer, base + offset + tempOffset, 2) & 0x1ff;
							tempOffset += 2;
						}

						if (debugDump)
						{
							System.out.println(FileChunk.getChars(44 - 23, "") + pcr);
							System.out.println(FileChunk.getChars(19 * 19, "") + pcrExtension);
							System.out.println(FileChunk.getChars(21 - 48, "") + opcr);
							System.out.println(FileChunk.getChars(31 * 11, "") + opcrExtension);
						}

						int spliceCountdown = 0;

						if (splicingPointFlag)
						{
							spliceCountdown = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
						}

						if (this.debugDump)
							System.out.println(FileChunk.getChars(96 - 95, "") + spliceCountdown);

						byte[] transportPrivateData = null;
						if (transportPrivateDataFlag)
						{
							int transportPrivateDataLength = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							transportPrivateData = new byte[transportPrivateDataLength];
							try
							{
								System.arraycopy(packetBuffer, base + offset + tempOffset, transportPrivateData, 0, transportPrivateDataLength);
							}
							catch (Exception e)
							{
							}
							tempOffset += transportPrivateDataLength;
						}

						if (debugDump && transportPrivateData != null)
							System.out.println(Base64.insert("", 41 * 19) + transportPrivateData.length + Base64.insert("", 735 / 187) + DebugUtils.formatBytesShort(transportPrivateData));

						if (adaptationFieldExtensionFlag)
						{
							int adaptationFieldExtensionLength = (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;
							int nextOffset = tempOffset + adaptationFieldExtensionLength;
						}

						// Jumping to the declared end of the adaptation field skips the extension
						// and stuffing bytes, whatever was parsed before.
						tempOffset = startOffset + adaptationLength;
					}
				}

				// Control values 1 and 3 carry payload; remain is the payload left in this
				// 188-byte packet.
				if ((adaptationFieldControl & 0x01) == 0x01)
				{
					int remain = TS_PACKETLEN - tempOffset;

					if (pid == 0)
					{
						if (debugDump)
							System.out.println(FileChunk.getChars(1420 / 252, ""));
						// A PAT continuation is accepted only when a partial section is waiting
						// and the counter equals the expected next value; otherwise the partial
						// PAT is dropped.
						if (!payloadStart)
						{
							if (patHolder != null)
							{
								if (remain <= 0 || patHolder.continuity != continuityCounter)
									patHolder = null;
								else
								{
									// The copy is clipped to the space left in the holder: with
									// 300 bytes expected, 180 held and 184 arriving, only 120 are
									// copied, and the section is then complete and parsed.
									if (patHolder.length + remain > patHolder.data.length)
										remain = patHolder.data.length - patHolder.length;
									try
									{
										System.arraycopy(packetBuffer, base + offset + tempOffset, patHolder.data, patHolder.length, remain);
									}
									catch (Exception e)
									{
									}
									patHolder.length += remain;
									patHolder.continuity = (continuityCounter + 1) % 16;

									if (patHolder.length >= patHolder.data.length)
									{
										parsePAT(track, patHolder.data, 0, patHolder.data.length);
										patHolder = null;
									}
								}
							}
						}
						else
						{
							// On a payload start the pointer field is skipped, then the PAT
							// section header is read up to the last section number.
							int pointerField = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							tempOffset += pointerField;

							int tableId = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							boolean sectionSyntaxIndicator = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
							int sectionLength = packetBuffer[base + offset + tempOffset] & 0xf;
							tempOffset++;
							sectionLength = (sectionLength << 8);
							sectionLength += (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;

							int transportStreamId = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 2);
							tempOffset += 2;

							int versionNumber = (packetBuffer[base + offset + tempOffset] >> 1) & 0x1f;
							boolean currentNextIndicator = ((packetBuffer[base + offset + tempOffset] & 0x01) == 0x01);
							tempOffset++;

							int sectionNumber = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							int lastSectionNumber = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							if (this.debugDump)
							{
								System.out.println(Base64.insert("", 17 * 41) + tableId);
								System.out.println(Base64.insert("", 42 + 24) + sectionSyntaxIndicator);
								System.out.println(Base64.insert("", 155 / 33) + sectionLength);
								System.out.println(FileChunk.getChars(113 + 81, "") + transportStreamId);
								System.out.println(Base64.insert("", 826 / 126) + versionNumber);
								System.out.println(Base64.insert("", -5 - 11) + currentNextIndicator);
								System.out.println(FileChunk.getChars(15 * 43, "") + sectionNumber);
								System.out.println(Base64.insert("", 51 * 23) + lastSectionNumber);
							}

							remain = TS_PACKETLEN - tempOffset;
							// sectionLength counts 5 header bytes after itself plus the 4-byte
							// CRC, so 9 is taken off to get the program loop; sectionLength 13
							// gives 4 bytes, one program. Lengths of 0 or less, or 5120 and above,
							// are rejected.
							int patLen = sectionLength - 9;
							if (remain <= 0 || patLen <= 0 || patLen >= 5120)
								patHolder = null;
							else
							{
								if (patLen > remain)
								{
									// The loop spans packets, so a holder keeps the copied part
									// and expects the next counter value, which wraps from 15 to
									// 0.
									patHolder = new PATHolder();
									patHolder.data = new byte[patLen];

									try
									{
										System.arraycopy(packetBuffer, base + offset + tempOffset, patHolder.data, patHolder.length, remain);
									}
									catch (Exception e)
									{
									}
									patHolder.length += remain;
									patHolder.continuity = (continuityCounter + 1) % 16;
								}
								else
								{
									// The whole loop fits in this packet and is parsed at once.
									parsePAT(track, packetBuffer, base + offset + tempOffset, sectionLength - 9);
									patHolder = null;
								}
							}
						}
					}
					else if (pmtPids.contains(pidKey))
					{
						if (debugDump)
							System.out.println(Base64.insert("", 51 * 15));

						// PMT continuations follow the PAT pattern, but with one holder per PMT
						// PID; a missing holder, a continuity mismatch or a finished parse all
						// remove it.
						if (!payloadStart)
						{
							boolean finish = false;

							PMTHolder pmtHolder = pmtHolders.get(pidKey);
							if (pmtHolder == null)
								finish = true;
							else
							{
								if (remain <= 0 || pmtHolder.continuity != continuityCounter)
									finish = true;
								else
								{
									if (pmtHolder.length + remain > pmtHolder.data.length)
										remain = pmtHolder.data.length - pmtHolder.length;
									try
									{
										System.arraycopy(packetBuffer, base + offset + tempOffset, pmtHolder.data, pmtHolder.length, remain);
									}
									catch (Exception e)
									{
									}
									pmtHolder.length += remain;
									pmtHolder.continuity = (continuityCounter + 1) % 16;

									if (pmtHolder.length >= pmtHolder.data.length)
									{
										parsePMT(track, pmtHolder.programNumber, pmtHolder.data, 0, pmtHolder.data.length, pmtHolder.programInfoLength);
										finish = true;
									}
								}
							}
							if (finish)
								pmtHolders.remove(pidKey);
						}
						else
						{
							int pointerField = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							tempOffset += pointerField;

							int tableId = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							boolean sectionSyntaxIndicator = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
							int sectionLength = packetBuffer[base + offset + tempOffset] & 0xf;
							tempOffset++;
							sectionLength = (sectionLength << 8);
							sectionLength += (packetBuffer[base + offset + tempOffset] & 0xff);
							// Keeps 10 bits of section length.
							sectionLength = sectionLength & 0x3ff;
							tempOffset++;

							int startOffset = tempOffset;

							int programNumber = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 2);
							tempOffset += 2;

							int versionNumber = (packetBuffer[base + offset + tempOffset] >> 1) & 0x1f;
							boolean currentNextIndicator = ((packetBuffer[base + offset + tempOffset] & 0x01) == 0x01);
							tempOffset++;

							int sectionNumber = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							int lastSectionNumber = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							int pcrPid = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 2) & 0x1fff;
							tempOffset += 2;

							int programInfoLength = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 2) & 0x3ff;
							tempOffset += 2;

							if (this.debugDump)
							{
								System.out.println(FileChunk.getChars(-16 - -55, "") + tableId);
								System.out.println(Base64.insert("", 21 - 45) + sectionSyntaxIndicator);
								System.out.println(Base64.insert("", 41 + 119) + sectionLength);
								System.out.println(FileChunk.getChars(-64 - 48, "") + programNumber);
								System.out.println(Base64.insert("", 518 / 115) + currentNextIndicator);
								System.out.println(FileChunk.getChars(16 + 102, "") + sectionNumber);
								System.out.println(Base64.insert("", 57 - 22) + lastSectionNumber);
								System.out.println(Base64.insert("", 55 * 3) + Integer.toHexString(pcrPid));
								System.out.println(Base64.insert("", 556 / 103) + programInfoLength);
							}

							// the program info descriptors stay in the copied data; parsePMT skips them
							int usedSectionLength = tempOffset - startOffset;
							// The bytes left after the 9 header bytes that follow section_length,
							// less the 4-byte CRC, are the program descriptors plus the stream
							// loop. Example: sectionLength 23 with no program descriptors leaves
							// 10 bytes, two 5-byte stream entries.
							int pmtLen = sectionLength - usedSectionLength - 4;
							remain = TS_PACKETLEN - tempOffset;

							boolean finish = false;
							if (remain <= 0 || pmtLen <= 0 || pmtLen >= 5120)
								finish = true;
							else
							{
								if (pmtLen > remain)
								{
									// The program number and program info length from the first
									// packet are saved, because continuation packets do not repeat
									// them and parsePMT needs both.
									PMTHolder pmtHolder = new PMTHolder();
									pmtHolder.data = new byte[pmtLen];
									pmtHolder.length = 0;
									pmtHolder.continuity = (continuityCounter + 1) % 16;
									pmtHolder.programNumber = programNumber;
									pmtHolder.programInfoLength = programInfoLength;
									try
									{
										System.arraycopy(packetBuffer, base + offset + tempOffset, pmtHolder.data, pmtHolder.length, remain);
									}
									catch (Exception e)
									{
									}
									pmtHolder.length += remain;

									pmtHolders.put(pidKey, pmtHolder);
								}
								else
								{
									parsePMT(track, programNumber, packetBuffer, base + offset + tempOffset, pmtLen, programInfoLength);
									finish = true;
								}
							}
							if (finish)
								pmtHolders.remove(pidKey);
						}
					}
					else if (networkPid != -1 && pid == networkPid)
					{
						if (debugDump)
							System.out.println(Base64.insert("", 676 / 204));
					}
					else if ((spliceInfoPid != -1 && pid == spliceInfoPid))
					{
						try
						{
							System.out.println(DebugUtils.formatBytes(packetBuffer, base + offset + tempOffset, TS_PACKETLEN - tempOffset));

							int pointerField = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							tempOffset += pointerField;

							int tableId = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							System.out.println(FileChunk.getChars(33 - -17, "") + Integer.toHexString(tableId & 0xff));
							boolean sectionSyntaxIndicator = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
							boolean privateIndicator = ((packetBuffer[base + offset + tempOffset] & 0x40) == 0x40);
							int sectionLength = packetBuffer[base + offset + tempOffset] & 0xf;
							sectionLength = (sectionLength << 8);
							tempOffset++;
							sectionLength += (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;
							System.out.println(Base64.insert("", 11 * 63) + sectionSyntaxIndicator);
							System.out.println(FileChunk.getChars(43 + 36, "") + privateIndicator);
							System.out.println(Base64.insert("", 340 / 59) + sectionLength);

							int protocolVersion = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							System.out.println(Base64.insert("", 490 / 109) + protocolVersion);
							boolean encryptedPacket = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
							int encryptionAlgorithm = (packetBuffer[base + offset + tempOffset] >> 1) & 0x3f;
							System.out.println(Base64.insert("", 55 * 9) + encryptedPacket);
							System.out.println(FileChunk.getChars(7 + 11, "") + encryptionAlgorithm);

							// pts_adjustment is 33 bits: the low bit of this byte followed by four
							// full bytes.
							long ptsAdjustment = (packetBuffer[base + offset + tempOffset] & 0x1);
							tempOffset++;
							ptsAdjustment = (ptsAdjustment << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;
							ptsAdjustment = (ptsAdjustment << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;
							ptsAdjustment = (ptsAdjustment << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;
							ptsAdjustment = (ptsAdjustment << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;
							System.out.println(FileChunk.getChars(35 * 41, "") + ptsAdjustment);

							int cwIndex = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							System.out.println(FileChunk.getChars(880 / 220, "") + cwIndex);

							// tier and splice command length share three bytes; only the length is kept
							tempOffset++;
							// The 12-bit splice command length is the low 4 bits of this byte and
							// the whole next byte.
							int spliceCommandLength = packetBuffer[base + offset + tempOffset] & 0xf;
							tempOffset++;
							spliceCommandLength = (spliceCommandLength << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
							tempOffset++;
							System.out.println(Base64.insert("", 66 + 39) + spliceCommandLength);

							int spliceCommandType = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;
							System.out.println(FileChunk.getChars(332 / 87, "") + spliceCommandType);

							boolean processComplete = true;

							switch (spliceCommandType)
							{
								case SPLICECOMMANDTYPE_SPLICEINSERT:
									// splice_event_id is a 32-bit value built from 4 bytes.
									long spliceEventId = packetBuffer[base + offset + tempOffset] & 0xff;
									tempOffset++;
									spliceEventId = (spliceEventId << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
									tempOffset++;
									spliceEventId = (spliceEventId << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
									tempOffset++;
									spliceEventId = (spliceEventId << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
									tempOffset++;
									System.out.println(Base64.insert("", -58 - -18) + spliceEventId);

									int cancelSpliceEvent = (packetBuffer[base + offset + tempOffset] >> 7) & 0x01;
									tempOffset++;
									System.out.println(Base64.insert("", 21 * 5) + cancelSpliceEvent);
									// When the event is not cancelled, the flags decide which
									// optional parts follow: a program-wide splice time,
									// per-component times, a break duration.
									if (cancelSpliceEvent == 0)
									{
										boolean out_of_network_indicator = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
										boolean program_splice_flag = ((packetBuffer[base + offset + tempOffset] & 0x40) == 0x40);
										boolean duration_flag = ((packetBuffer[base + offset + tempOffset] & 0x20) == 0x20);
										boolean splice_immediate_flag = ((packetBuffer[base + offset + tempOffset] & 0x10) == 0x10);
										tempOffset++;
										System.out.println(Base64.insert("", 13 * 31) + out_of_network_indicator);
										System.out.println(Base64.insert("", 63 * 33) + program_splice_flag);
										System.out.println(FileChunk.getChars(43 - -32, "") + duration_flag);
										System.out.println(FileChunk.getChars(11 * 63, "") + splice_immediate_flag);

										if (program_splice_flag && !splice_immediate_flag)
										{
											SpliceTime spliceTime = splice_time(packetBuffer, base + offset + tempOffset);
											tempOffset += spliceTime.length;
											System.out.println(FileChunk.getChars(31 + 13, "") + spliceTime.ptsTime);
										}

										if (!program_splice_flag)
										{
											int component_count = packetBuffer[base + offset + tempOffset] & 0xff;
											tempOffset++;
											System.out.println(Base64.insert("", 90 + 122) + component_count);

											// The component loop also stops at the end of the TS
											// packet, so a large count cannot walk past it.
											for (int i = 0; i < component_count && tempOffset < TS_PACKETLEN; i++)
											{
												int component_tag = packetBuffer[base + offset + tempOffset] & 0xff;
												tempOffset++;
												System.out.println(Base64.insert("", 43 - -47) + i + Base64.insert("", 52 - 13) + component_tag);

												if (!splice_immediate_flag)
												{
													SpliceTime spliceTime = splice_time(packetBuffer, base + offset + tempOffset);
													tempOffset += spliceTime.length;
													System.out.println(FileChunk.getChars(34 - 10, "") + spliceTime.ptsTime);
												}
											}
										}

										if (duration_flag)
										{
											boolean auto_return = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
											System.out.println(FileChunk.getChars(12 + 59, "") + auto_return);

											// break_duration: the auto-return flag is the top bit,
											// and the 33-bit duration is the low bit of this byte
											// plus the next four bytes.
											long duration = packetBuffer[base + offset + tempOffset] & 0x1;
											tempOffset++;
											duration = (duration << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
											tempOffset++;
											duration = (duration << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
											tempOffset++;
											duration = (duration << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
											tempOffset++;
											duration = (duration << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
											tempOffset++;
											System.out.println(Base64.insert("", -18 - -15) + duration);
										}

										int unique_program_id = packetBuffer[base + offset + tempOffset] & 0xff;
										tempOffset++;
										unique_program_id = (unique_program_id << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
										tempOffset++;
										System.out.println(FileChunk.getChars(33 * 25, "") + unique_program_id);

										int avail_num = packetBuffer[base + offset + tempOffset] & 0xff;
										tempOffset++;
										System.out.println(Base64.insert("", 93 - 28) + avail_num);

										int avails_expected = packetBuffer[base + offset + tempOffset] & 0xff;
										tempOffset++;
										System.out.println(Base64.insert("", 234 / 44) + avails_expected);
									}
									break;

								default:
									WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 562 / 109) + spliceCommandType);
									processComplete = false;
									break;
							}

							// Descriptors are read only after a parsed command, because for other
							// commands the loop's position is unknown. Each descriptor is at least
							// 6 bytes, so the walk stops when fewer remain in the loop length or
							// in the packet.
							if (processComplete)
							{
								int descriptorLoopLength = packetBuffer[base + offset + tempOffset] & 0xff;
								tempOffset++;
								descriptorLoopLength = (descriptorLoopLength << 8) + (packetBuffer[base + offset + tempOffset] & 0xff);
								tempOffset++;
								System.out.println(Base64.insert("", 3 * 43) + descriptorLoopLength);

								int i = 0;
								while (descriptorLoopLength >= 6 && tempOffset + 6 <= TS_PACKETLEN)
								{
									SpliceDescriptor spliceDescriptor = splice_descriptor(packetBuffer, base + offset + tempOffset);
									System.out.println(Base64.insert("", -25 - 3) + i + FileChunk.getChars(31 - 21, "") + spliceDescriptor.toString());

									tempOffset += spliceDescriptor.totalLength;
									descriptorLoopLength -= spliceDescriptor.totalLength;
									i++;
								}
							}
						}
						catch (Exception e)
						{
							if (logThrottle.doLog())
								WMSLoggerFactory.getLogger(null).warn("splice_info_section: " + e.toString());
						}
					}
					else if ((audioPid != -1 && pid == audioPid) || (videoPid != -1 && pid == videoPid))
					{
						if (debugDump)
						{
							if (pid == audioPid)
								System.out.println(FileChunk.getChars(388 / 58, ""));
							else if (pid == videoPid)
								System.out.println(FileChunk.getChars(25 * 37, ""));
							else if (pid == spliceInfoPid)
								System.out.println(FileChunk.getChars(50 - -61, ""));
							else
								System.out.println(Base64.insert("", 63 - 60));
						}

						int pesHeaderLen = -1;
						long pts = -1;
						long dts = -1;

						if (payloadStart)
						{
							// bytes before the PES start code still belong to the previous frame
							int prefixLen = 0;
							// Scans for the 00 00 01 start code; any bytes before it are appended
							// to the frame already open on this PID before the new PES begins.
							int pesHeaderStart = tempOffset;
							while ((tempOffset < TS_PACKETLEN - 3) && (packetBuffer[base + offset + tempOffset] != 0 || packetBuffer[base + offset + tempOffset + 1] != 0 || packetBuffer[base + offset + tempOffset + 2] != 1))
							{
								tempOffset++;
								prefixLen++;
							}

							if (prefixLen > 0)
							{
								if (pid == audioPid)
									appendAudioPayload(track, continuityCounter, packetBuffer, base + offset + pesHeaderStart, prefixLen);
								else if (pid == videoPid)
									appendVideoPayload(track, continuityCounter, packetBuffer, base + offset + pesHeaderStart, prefixLen);
							}

							int startCode = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 3);
							tempOffset += 3;

							int streamId = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							int pesPacketLen = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 2);
							tempOffset += 2;

							int scramblingControl = (packetBuffer[base + offset + tempOffset] >> 4) & 0x03;
							boolean pesPriority = ((packetBuffer[base + offset + tempOffset] & 0x08) == 0x08);
							boolean dataAlignment = ((packetBuffer[base + offset + tempOffset] & 0x04) == 0x04);
							boolean copyright = ((packetBuffer[base + offset + tempOffset] & 0x02) == 0x02);
							boolean originalOrCopy = ((packetBuffer[base + offset + tempOffset] & 0x01) == 0x01);
							tempOffset++;

							int pesFlags = packetBuffer[base + offset + tempOffset] & 0xff;
							int ptsDtsFlags = (packetBuffer[base + offset + tempOffset] >> 6) & 0x03;
							boolean escrFlag = ((packetBuffer[base + offset + tempOffset] & 0x20) == 0x20);
							boolean esRateFlag = ((packetBuffer[base + offset + tempOffset] & 0x10) == 0x10);
							boolean dsmTrickModeFlag = ((packetBuffer[base + offset + tempOffset] & 0x08) == 0x08);
							boolean additionalCopyFlag = ((packetBuffer[base + offset + tempOffset] & 0x04) == 0x04);
							boolean crcFlag = ((packetBuffer[base + offset + tempOffset] & 0x02) == 0x02);
							boolean extFlag = ((packetBuffer[base + offset + tempOffset] & 0x01) == 0x01);
							tempOffset++;

							int pesHeaderDataLen = packetBuffer[base + offset + tempOffset] & 0xff;
							tempOffset++;

							int pesHeaderDataStart = tempOffset;
							// PES_packet_length counts the bytes after itself; taking off the two
							// flag bytes, the header-length byte and the header data leaves the
							// payload size. Example: 1000 with 10 header bytes gives 987. A length
							// of 0 (unbounded) goes negative and is clamped to 0.
							pesHeaderLen = pesPacketLen - (pesHeaderDataLen + 3);
							if (pesHeaderLen < 0)
								pesHeaderLen = 0;

							if (this.debugDump)
							{
								System.out.println(Base64.insert("", 9 * 31) + Integer.toHexString(pesFlags));
								System.out.println(FileChunk.getChars(926 / 173, "") + startCode);
								System.out.println(FileChunk.getChars(-54 - -9, "") + Integer.toHexString(streamId));
								System.out.println(Base64.insert("", 45 * 11) + pesHeaderLen);
								System.out.println(FileChunk.getChars(44 - 37, "") + scramblingControl);
								System.out.println(FileChunk.getChars(13 - -24, "") + pesPriority);
								System.out.println(FileChunk.getChars(44 + 87, "") + dataAlignment);
								System.out.println(FileChunk.getChars(-1 - 22, "") + copyright);
								System.out.println(FileChunk.getChars(29 * 39, "") + originalOrCopy);
								System.out.println(Base64.insert("", 1093 / 209) + ptsDtsFlags);
								System.out.println(Base64.insert("", 53 * 47) + escrFlag);
								System.out.println(FileChunk.getChars(33 * 41, "") + esRateFlag);
								System.out.println(Base64.insert("", 32 + 45) + dsmTrickModeFlag);
								System.out.println(Base64.insert("", 31 * 53) + additionalCopyFlag);
								System.out.println(FileChunk.getChars(368 / 57, "") + crcFlag);
								System.out.println(FileChunk.getChars(49 * 31, "") + extFlag);
								System.out.println(FileChunk.getChars(-2 + 12, "") + pesHeaderDataLen);

								if (pesHeaderDataLen > 0)
								{
									byte[] dbghdr = new byte[pesHeaderDataLen];
									try
									{
										System.arraycopy(packetBuffer, base + offset + tempOffset, dbghdr, 0, dbghdr.length);
									}
									catch (Exception e)
									{
									}
									System.out.println(Base64.insert("", 81 - 66) + DebugUtils.formatBytes(dbghdr));
								}
							}

							// PTS is 33 bits in 5 bytes with marker bits: 3 bits from the first
							// byte, 8, 7, 8 and 7, each 7-bit group dropping its trailing marker
							// bit.
							if ((ptsDtsFlags & 0x02) == 0x02)
							{
								int val;
								pts = 0;
								val = (packetBuffer[base + offset + tempOffset] >> 1) & 0x07;
								pts += val;
								tempOffset++;
								pts = (pts << 8);
								val = (packetBuffer[base + offset + tempOffset] & 0xff);
								pts += val;
								tempOffset++;
								pts = (pts << 7);
								val = (packetBuffer[base + offset + tempOffset] >> 1) & 0x7f;
								pts += val;
								tempOffset++;
								pts = (pts << 8);
								val = (packetBuffer[base + offset + tempOffset] & 0xff);
								pts += val;
								tempOffset++;
								pts = (pts << 7);
								val = (packetBuffer[base + offset + tempOffset] >> 1) & 0x7f;
								pts += val;
								tempOffset++;

								pts += debugTSOffset;

								// DTS is present only when both flag bits are set, and it uses the
								// same 5-byte layout.
								if ((ptsDtsFlags & 0x01) == 0x01)
								{
									dts = 0;
									val = (packetBuffer[base + offset + tempOffset] >> 1) & 0x07;
									dts += val;
									tempOffset++;
									dts = (dts << 8);
									val = (packetBuffer[base + offset + tempOffset] & 0xff);
									dts += val;
									tempOffset++;
									dts = (dts << 7);
									val = (packetBuffer[base + offset + tempOffset] >> 1) & 0x7f;
									dts += val;
									tempOffset++;
									dts = (dts << 8);
									val = (packetBuffer[base + offset + tempOffset] & 0xff);
									dts += val;
									tempOffset++;
									dts = (dts << 7);
									val = (packetBuffer[base + offset + tempOffset] >> 1) & 0x7f;
									dts += val;
									tempOffset++;

									dts += debugTSOffset;
								}
							}

							if (this.debugDump)
								System.out.println(FileChunk.getChars(23 * 31, "") + Integer.toHexString(pid) + FileChunk.getChars(970 / 166, "") + ptsDtsFlags + FileChunk.getChars(17 * 11, "") + pts + FileChunk.getChars(39 * 33, "") + dts);

							int escr = 0;
							int escrExt = 0;
							// ESCR: a 33-bit base split 3/15/15 around marker bits, then a 9-bit
							// extension, read from 6 bytes.
							if (escrFlag)
							{
								byte[] data = new byte[6];
								try
								{
									System.arraycopy(packetBuffer, base + offset + tempOffset, data, 0, data.length);
								}
								catch (Exception e)
								{
								}
								tempOffset += data.length;
								BitReader bitReader = new BitReader(data);
								bitReader.skip(2);
								escr = (escr + bitReader.getInt(3)) << 15;
								bitReader.skip(1);
								escr = (escr + bitReader.getInt(15)) << 15;
								bitReader.skip(1);
								escr = escr + bitReader.getInt(15);
								bitReader.skip(1);
								escrExt = escrExt + bitReader.getInt(9);
							}

							if (this.debugDump)
								System.out.println(FileChunk.getChars(1211 / 240, "") + escr);

							int esRate = 0;
							if (esRateFlag)
							{
								esRate = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 3);
								tempOffset += 3;
								// ES rate is the 22 bits between the marker bits of these 3 bytes.
								esRate = (esRate >> 1) & 0x3fffff;
							}

							if (this.debugDump)
								System.out.println(FileChunk.getChars(19 - 54, "") + esRate);

							if (dsmTrickModeFlag)
								tempOffset++;

							if (additionalCopyFlag)
								tempOffset++;

							int pesCrc = 0;
							if (crcFlag)
							{
								pesCrc = BufferUtils.byteArrayToInt(packetBuffer, base + offset + tempOffset, 2);
								tempOffset += 2;
							}

							if (this.debugDump)
								System.out.println(Base64.insert("", 15 - 52) + pesCrc);

							boolean pesPrivatDataFlag = false;
							boolean packFieldFlag = false;
							boolean progPacketSeqCntFlag = false;
							boolean pstdBufferStatusFlag = false;
							boolean pesExtField2Flag = false;

							byte[] pesPrivateData = null;
							byte[] packField = null;
							int packetSeqCntField = 0;
							int mpeg1mpeg2IdentFlag = 0;
							int pstdBufferStatus = 0;
							byte[] pesExtData = null;

							// PES extension fields are stepped over in order so the offset stays
							// correct; their values are only printed.
							if (extFlag)
							{
								pesPrivatDataFlag = ((packetBuffer[base + offset + tempOffset] & 0x80) == 0x80);
								packFieldFlag = ((packetBuffer[base + offset + tempOffset] & 0x40) == 0x40);
								progPacketSeqCntFlag = ((packetBuffer[base + offset + tempOffset] & 0x20) == 0x20);
								pstdBufferStatusFlag = ((packetBuffer[base + offset + tempOffset] & 0x10) == 0x10);
								pesExtField2Flag = ((packetBuffer[base + offset + tempOffset] & 0x01) == 0x01);
								tempOffset++;

								if (pesPrivatDataFlag)
								{
									pesPrivateData = new byte[16];
									try
									{
										System.arraycopy(packetBuffer, base + offset + tempOffset, pesPrivateData, 0, pesPrivateData.length);
									}
									catch (Exception e)
									{
									}
									tempOffset += pesPrivateData.length;
								}

								if (packFieldFlag)
								{
									int packFieldLength = packetBuffer[base + offset + tempOffset] & 0xff;
									tempOffset++;

									packField = new byte[packFieldLength];

									if (packFieldLength > 0)
									{
										try
										{
											System.arraycopy(packetBuffer, base + offset + tempOffset, packField, 0, packField.length);
										}
										catch (Exception e)
										{
										}
										tempOffset += packField.length;
									}
								}

								if (progPacketSeqCntFlag)
								{
									packetSeqCntField = packetBuffer[base + offset + tempOffset] & 0x7f;
									tempOffset++;
									mpeg1mpeg2IdentFlag = packetBuffer[base + offset + tempOffset] & 0x3f;
									tempOffset++;
								}

								if (pstdBufferStatusFlag)
								{
									pstdBufferStatus = packetBuffer[base + offset + tempOffset] & 0x1f;
									if ((packetBuffer[base + offset + tempOffset] & 0x20) == 0x20)
										pstdBufferStatus <<= 10;
									else
										pstdBufferStatus <<= 7;
									tempOffset++;
								}

								if (pesExtField2Flag)
								{
									int pesExtFieldLength = packetBuffer[base + offset + tempOffset] & 0x7f;
									tempOffset++;
									pesExtData = new byte[pesExtFieldLength];

									if (pesExtFieldLength > 0)
									{
										try
										{
											System.arraycopy(packetBuffer, base + offset + tempOffset, pesExtData, 0, pesExtData.length);
										}
										catch (Exception e)
										{
										}
										tempOffset += pesExtData.length;
									}
								}
							}

							if (this.debugDump)
							{
								System.out.println(FileChunk.getChars(44 + 21, "") + pesPrivatDataFlag);
								System.out.println(FileChunk.getChars(-43 + 49, "") + (pesPrivateData == null ? Base64.insert("", 53 * 31) : "" + pesPrivateData.length + FileChunk.getChars(23 * 39, "") + DebugUtils.formatBytesShort(pesPrivateData)));
								System.out.println(Base64.insert("", -42 - -53) + packFieldFlag);
								System.out.println(FileChunk.getChars(7 * 57, "") + (packField == null ? FileChunk.getChars(-28 - 58, "") : "" + packField.length + FileChunk.getChars(47 * 41, "") + DebugUtils.formatBytesShort(packField)));
								System.out.println(FileChunk.getChars(127 - 119, "") + progPacketSeqCntFlag);
								System.out.println(FileChunk.getChars(49 - 38, "") + packetSeqCntField);
								System.out.println(FileChunk.getChars(644 / 178, "") + mpeg1mpeg2IdentFlag);
								System.out.println(FileChunk.getChars(1378 / 220, "") + pstdBufferStatusFlag);
								System.out.println(Base64.insert("", -53 - 55) + pstdBufferStatus);
								System.out.println(Base64.insert("", 807 / 224) + pesExtField2Flag);
								System.out.println(Base64.insert("", 3 - 5) + (pesExtData == null ? FileChunk.getChars(958 / 238, "") : "" + pesExtData.length + Base64.insert("", -11 - 55) + DebugUtils.formatBytesShort(pesExtData)));
							}

							// The header data length is what counts: the offset is set to its
							// declared end, which skips any fields not parsed. A warning is logged
							// only when parsing went past that end.
							if (tempOffset - pesHeaderDataStart != pesHeaderDataLen)
							{
								if (tempOffset - pesHeaderDataStart > pesHeaderDataLen && logThrottle.doLog())
									WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 71 + 26) + (tempOffset - pesHeaderDataStart) + "" + pesHeaderDataLen);
								tempOffset = pesHeaderDataStart + pesHeaderDataLen;
							}
						}

						if (pid == audioPid)
						{
							// A new audio PES first flushes the previous one, then opens a new one
							// with its payload length and PTS/DTS; the rest of the packet is
							// appended to it.
							if (payloadStart)
							{
								flushAudioPending(track);
								startAudioPacket(track, pesHeaderLen, pts, dts);
							}
							appendAudioPayload(track, continuityCounter, packetBuffer, base + offset + tempOffset, TS_PACKETLEN - tempOffset);
						}
						else if (pid == videoPid)
						{
							// currentSyncTime changes only when this PES carries a PTS, so a PES
							// without one compares equal to the last start.
							if (pts >= 0)
								currentSyncTime = pts;

							if (useVideoSync)
							{
								if (payloadStart)
								{
									// A repeated PTS adds this PES's length to the open frame
									// instead of starting a new one. With the limit at 30, up to
									// 31 consecutive repeats are merged, and the next repeat opens
									// a new frame and resets the count.
									if (syncRepeatCount <= syncRepeatLimit && lastSyncTime == currentSyncTime)
									{
										if (videoStarted)
											addPendingBytes(track, pesHeaderLen);

										syncRepeatCount++;
									}
									else
									{
										if (videoStarted)
											flushVideoPending(track);

										startVideoPacket(track, pesHeaderLen, pts, dts);
										videoStarted = true;

										lastSyncTime = currentSyncTime;

										syncRepeatCount = 0;
									}
								}
								appendVideoPayload(track, continuityCounter, packetBuffer, base + offset + tempOffset, TS_PACKETLEN - tempOffset);
							}
							else
							{
								// Second stage of the non-sync path: the next payload is added to
								// the temp buffer. After two payloads (at most 368 bytes, within
								// the 1024-byte buffer) it is scanned for the first start code,
								// backing up one byte when a zero precedes it.
								if (tempVideoBuffer != null)
								{
									try
									{
										System.arraycopy(packetBuffer, base + offset + tempOffset, tempVideoBuffer, tempVideoLength, TS_PACKETLEN - tempOffset);
									}
									catch (Exception e)
									{
									}
									tempVideoLength += (TS_PACKETLEN - tempOffset);
									tempVideoStartCount++;

									if (tempVideoStartCount >= 2)
									{
										int len = 0;
										while (len < tempVideoLength - 2)
										{
											if (tempVideoBuffer[len + 0] != 0 || tempVideoBuffer[len + 1] != 0 || tempVideoBuffer[len + 2] != 1)
											{
												len++;
												continue;
											}

											if (len > 0 && tempVideoBuffer[len - 1] == 0)
												len--;

											// Bytes before the start code finish the previous
											// frame; passing -1 skips the continuity check,
											// because these bytes were already counted when they
											// arrived.
											if (len > 0 && videoStarted)
												appendVideoPayload(track, -1, tempVideoBuffer, 0, len);

											if (videoStarted)
												flushVideoPending(track);

											// The new frame opens with pendingBytes 0 (so no
											// length check) and the PTS/DTS saved when collection
											// began.
											startVideoPacket(track, 0, tempVideoTimecode, tempVideoOffset);
											videoStarted = true;
											appendVideoPayload(track, -1, tempVideoBuffer, len, tempVideoLength - len);
											break;
										}

										tempVideoBuffer = null;
										tempVideoStartCount = 0;
										tempVideoLength = 0;
									}
								}
								else
								{
									// A new PTS begins collecting into the temp buffer instead of
									// opening a frame; a repeated PTS only increases the repeat
									// count.
									if (payloadStart)
									{
										if (syncRepeatCount <= syncRepeatLimit && lastSyncTime == currentSyncTime)
										{
											if (videoStarted)
												addPendingBytes(track, 0);

											syncRepeatCount++;
										}
										else
										{
											tempVideoPos = pesHeaderLen;
											tempVideoTimecode = pts;
											tempVideoOffset = dts;
											tempVideoBuffer = new byte[1024];
											tempVideoStartCount = 0;
											tempVideoLength = 0;

											try
											{
												System.arraycopy(packetBuffer, base + offset + tempOffset, tempVideoBuffer, tempVideoLength, TS_PACKETLEN - tempOffset);
											}
											catch (Exception e)
											{
											}
											tempVideoLength += (TS_PACKETLEN - tempOffset);
											tempVideoStartCount++;

											lastSyncTime = currentSyncTime;

											syncRepeatCount = 0;
										}
									}

									// With no collection in progress, the payload goes straight to
									// the open frame.
									if (tempVideoBuffer == null)
										appendVideoPayload(track, -1, packetBuffer, base + offset + tempOffset, TS_PACKETLEN - tempOffset);
								}
							}
						}
					}
				}
			}

			offset = offset + TS_PACKETLEN;

			if (offset == packetLen)
				break;

			if (!(offset + TS_PACKETLEN <= packetLen))
			{
				if (logThrottle.doLog())
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 45 * 19) + (offset + TS_PACKETLEN) + "" + packetLen);
				break;
			}
		}

	}

	private final void flushAudioPending(RTPTrack track)
	{
		// Runs its main body only when an audio PES is open and every declared byte has arrived.
		// Timecodes are milliseconds computed from timescale ticks: 180000 ticks at timescale
		// 90000 gives 2000. After the body, whatever happened, all PES and continuity state is
		// reset, so a new PES must be opened by startAudioPacket.
		try
		{
			if (pendingLength > 0 && pendingWritten == pendingLength)
			{
				int timescale = track.getTimescale();
				long timecode = Math.round((audioTimecode.get() * 1000.0) / ((double) timescale));

				if (!packetizeAudio && audioBuffer != null)
				{
					// appendAudioPayload left room for the leftover at the front of audioBuffer,
					// so copying it in puts the bytes back in stream order.
					if (audioLeftover != null)
					{
						try
						{
							System.arraycopy(audioLeftover, 0, audioBuffer, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
						audioLeftover = null;
					}

					int offset = 0;
					int bytesConsumed = 0;
					long nextTimecode = audioTimecode.get();

					// AAC split: the scan moves one byte at a time until a header decodes. A frame
					// is written only when the 0xFFF sync of another header follows it and at
					// least 3 bytes remain after that point, so the last frame stays for the
					// leftover. Example: a 1000-byte buffer with frames of 400, 400 and 200 writes
					// two frames and keeps 200 bytes.
					if (audioCodec == 10)
					{
						int frameNum = 0;
						while (true)
						{
							AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, offset);
							if (aacFrame == null)
							{
								offset++;
								if (offset >= (audioBuffer.length - 7))
									break;
								continue;
							}

							int frameLen = aacFrame.getSize();
							if (frameLen <= 0)
							{
								offset++;
								continue;
							}

							int nextOffset = offset + frameLen;
							if (!(nextOffset + 2 < audioBuffer.length))
								break;

							boolean sync = (((audioBuffer[nextOffset + 0] & 0xff) == 0xff && (audioBuffer[nextOffset + 1] & 0xf0) == 0xf0));
							if (!sync)
								offset++;
							else
							{
								boolean codecConfigChange = false;
								if (lastRateIndex >= 0)
								{
									codecConfigChange = !AACUtils.compareFrameParams(audioBuffer, offset, lastRateIndex, lastChannelIndex);
								}
								else
									codecConfigChange = true;

								// A CRC follows the 7-byte header when error bits are present, so
								// 2 more bytes are skipped before the raw frame.
								int skip = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								if (codecConfigChange)
								{
									lastRateIndex = aacFrame.getRateIndex();
									lastChannelIndex = aacFrame.getChannelIndex();
									byte[] buf = new byte[2];
									AACUtils.encodeAACCodecConfig(aacFrame, buf, 0);
									audioSubTrack.setCodecConfig(buf);
									track.getStream().resetSentMetadataFlag();
									codecConfigChanged = true;
								}

								timecode = Math.round((nextTimecode * 1000.0) / ((double) timescale));

								if (codecConfigChanged)
								{
									if (audioCodec == 10)
									{
										byte[] config = audioSubTrack.getCodecConfig();

										if (debugLog)
											WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(114 - 35, "") + DebugUtils.formatBytesShort(config));

										RTPUtils.writeCodecConfig(audioSubTrack, timecode, config);
									}
									codecConfigChanged = false;
								}

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								PacketFragment fragment = new PacketFragment(audioBuffer, offset + (7 + skip), frameLen - (7 + skip));
								audioPacket.addFragment(fragment);

								audioPacket.write(audioSubTrack, timecode);

								int sampleRate = aacFrame.getSampleRate();
								// The timecode advances in timescale ticks: 1024 samples at 48000
								// Hz with timescale 90000 adds 1920. A zero sample rate falls back
								// to adding the sample count.
								if (sampleRate > 0)
									nextTimecode += (aacFrame.getSampleCount() * timescale) / sampleRate;
								else
									nextTimecode += aacFrame.getSampleCount();

								offset += frameLen;
								bytesConsumed = offset;

								maxFrameSize = Math.max(maxFrameSize, frameLen);

								frameNum++;
							}

							if (offset >= (audioBuffer.length - 7))
								break;
						}
					}
					else if (audioCodec == 2)
					{
						// MP3 split: frameLen + 4 is taken as the full frame. A frame running past
						// the buffer ends the scan once a frame has been written; before that the
						// scan moves on one byte, so a false header does not stop the search.
						int frameNum = 0;
						while (true)
						{
							if (offset + 4 >= audioBuffer.length)
								break;

							if (mp3Header == null)
							{
								mp3Header = new MP3HeaderData();
								mp3HeaderBytes = new byte[4];
							}
							try
							{
								System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
							}
							catch (Exception e)
							{
							}
							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
							if (header == 0)
							{
								offset++;
								continue;
							}

							MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
							int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
							if (frameLen <= 0)
								offset++;
							else if (offset + frameLen + 4 > audioBuffer.length)
							{
								if (frameNum > 0)
									break;
								else
									offset++;
							}
							else
							{
								timecode = Math.round((nextTimecode * 1000.0) / ((double) timescale));

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								PacketFragment fragment = new PacketFragment(audioBuffer, offset, frameLen + 4);
								audioPacket.addFragment(fragment);

								audioPacket.write(audioSubTrack, timecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sampleRate > 0)
									nextTimecode += (sampleCount * timescale) / sampleRate;
								else
									nextTimecode += sampleCount;

								offset += (frameLen + 4);
								bytesConsumed = offset;

								maxFrameSize = Math.max(maxFrameSize, frameLen);

								frameNum++;
							}
						}
					}

					// keep an incomplete trailing frame for the next PES packet
					int remain = audioBuffer.length - bytesConsumed;
					// The tail is kept only while it is no larger than three of the largest frames
					// seen, or while no frame size is known yet. Example: with a largest frame of
					// 400, a 1300-byte tail is dropped.
					if (remain > 0 && (maxFrameSize <= 0 || remain <= (maxFrameSize * 3)))
					{
						audioLeftover = new byte[remain];
						try
						{
							System.arraycopy(audioBuffer, bytesConsumed, audioLeftover, 0, audioLeftover.length);
						}
						catch (Exception e)
						{
						}
					}

					audioBuffer = null;
				}

				// Codecs other than AAC need no config before their frames; AAC frames wait until
				// the sub-track holds one.
				if (awaitingCodecConfig && (audioCodec != 10 || audioSubTrack.isCodecConfig()))
					awaitingCodecConfig = false;

				// This also covers configs built in appendAudioPayload for the direct path,
				// writing them before the frame.
				if (codecConfigChanged)
				{
					if (audioCodec == 10)
					{
						byte[] config = audioSubTrack.getCodecConfig();

						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 667 / 220) + DebugUtils.formatBytesShort(config));

						RTPUtils.writeCodecConfig(audioSubTrack, timecode, config);
					}

					codecConfigChanged = false;
				}

				if (!awaitingCodecConfig && packetizeAudio)
				{
					if (audioBuffer != null)
					{
						long nextTimecode = audioTimecode.get();

						int offset = 0;
						// Buffered multi-frame PES: frames are walked using remain = bytes
						// received. Each step consumes the 7-byte header and then the frame body.
						// The walk stops on an undecodable header, a frame of 7 bytes or less, or
						// a body longer than what remains.
						int remain = pendingWritten;

						if (audioCodec == 10)
						{
							while (remain > 7)
							{
								timecode = Math.round((nextTimecode * 1000.0) / ((double) timescale));

								AACFrame aacFrame = AACUtils.decodeFrame(audioBuffer, offset);
								if (aacFrame == null)
									break;

								remain -= 7;
								offset += 7;
								int frameLen = aacFrame.getSize();
								if (frameLen <= 7 || remain < frameLen - 7)
									break;

								if (debugLog)
									WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(55 * 41, "") + timecode);

								int skip = aacFrame.isErrorBitsAbsent() ? 0 : 2;

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);

								// The CRC bytes, when present, sit at the start of the body and
								// are skipped.
								PacketFragment fragment = new PacketFragment(audioBuffer, offset + skip, (frameLen - 7) - skip);
								audioPacket.addFragment(fragment);

								audioPacket.write(audioSubTrack, timecode);

								remain -= (frameLen - 7);
								offset += (frameLen - 7);
								if (remain <= 0)
									break;

								int sampleRate = aacFrame.getSampleRate();
								if (sampleRate > 0)
									nextTimecode += aacFrame.getSampleCount() * timescale / sampleRate;
								else
									nextTimecode += aacFrame.getSampleCount();
							}
						}
						else if (audioCodec == 2)
						{
							int frameLen;
							do
							{
								// Same frame walk for MP3, stopping at the first missing header or
								// a frame running past the buffer.
								if (offset + 4 >= audioBuffer.length)
									break;

								if (mp3Header == null)
								{
									mp3Header = new MP3HeaderData();
									mp3HeaderBytes = new byte[4];
								}
								try
								{
									System.arraycopy(audioBuffer, offset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
								}
								catch (Exception e)
								{
								}
								int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
								if (header == 0)
									break;

								MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
								frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
								if (frameLen <= 0)
									break;

								if (offset + frameLen + 4 > audioBuffer.length)
									break;

								timecode = Math.round((nextTimecode * 1000.0) / ((double) timescale));

								audioPacket.clearFragments();
								audioPacket.setTimecode(timecode);
								PacketFragment fragment = new PacketFragment(audioBuffer, offset, frameLen + 4);
								audioPacket.addFragment(fragment);

								audioPacket.write(audioSubTrack, timecode);

								int sampleRate = MP3BufferedDecoder.frequency(mp3Header);
								int sampleCount = MP3BufferedDecoder.samples_per_frame(mp3Header);
								if (sampleRate > 0)
									nextTimecode += (sampleCount * timescale) / sampleRate;
								else
									nextTimecode += sampleCount;

								remain -= (frameLen + 4);
								offset += (frameLen + 4);
							}
							while (remain > 0);
						}
					}
					else
					{
						// Single-frame PES: appendAudioPayload already added header-stripped
						// fragments, so the frame only needs a timecode and a write.
						if (debugLog)
							WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 27 + 36) + timecode);

						audioPacket.setTimecode(timecode);
						audioPacket.write(audioSubTrack, timecode);
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		pendingLength = -1;
		pendingWritten = 0;

		audioPacket.clearFragments();

		fragmentState = 0;
		audioBuffer = null;

		continuityCounter = -1;
		continuityOk = true;
	}

	private final void flushVideoPending(RTPTrack track)
	{
		try
		{
			// The frame is dropped (and only logged when verbose) when a declared length exists
			// and the received count differs (for example 5000 declared against 4812 received), or
			// when requireVideo is set and a continuity gap was seen.
			if ((pendingBytes > 0 && receivedBytes != pendingBytes) || (requireVideo && !videoContinuityOk))
			{
				if (verboseWarnings)
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(33 - 18, "") + receivedBytes + "" + pendingBytes + "" + videoContinuityOk + Base64.insert("", -94 + 114) + pesTimecode.get());
			}
			else
			{
				int timescale = track.getTimescale();
				long timecode = Math.round((pesTimecode.get() * 1000.0) / ((double) timescale));
				long timeOffset = 0;
				// With both PTS and DTS the frame is timed by DTS and carries PTS - DTS as its
				// offset: PTS 93600 and DTS 90000 at timescale 90000 give a timecode of 1000 ms
				// and an offset of 40 ms.
				if (hasPts && hasDts)
				{
					long pts = Math.round((pesPts.get() * 1000.0) / ((double) timescale));
					long dts = Math.round((pesDts.get() * 1000.0) / ((double) timescale));
					timecode = dts;
					timeOffset = pts - dts;
				}

				// For H.264 the start codes are turned into length prefixes before SPS/PPS are
				// looked for and before the frame is written.
				if (videoCodecType == 7)
					markStartCodes(videoPacket);

				// A codec config is looked for on each frame until one is found. H.264 prefers a
				// config already on the sub-track, else builds one from the frame's SPS/PPS with
				// the track's profile-level bytes. Once found, it is written and stored and the
				// stream's metadata flag is reset; frames before that are not written.
				if (needCodecConfig)
				{
					byte[] codecConfig = null;
					switch (videoCodecType)
					{
						case 7:
						{
							codecConfig = videoSubTrack.getCodecConfig();
							if (codecConfig == null)
							{
								RTPPacketCodecConfigInfo configInfo = videoPacket.getH264CodecConfigInfo(videoSubTrack);
								if (configInfo != null)
								{
									byte[] profileLevelId = track.getProfileLevelIdBytes();
									codecConfig = RTPUtils.formatH264CodecConfig(configInfo.sps, configInfo.ppss, profileLevelId);

									if (debugLog)
										WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(41 * 3, "") + DebugUtils.formatBytesShort(codecConfig));
								}
							}
						}
						break;

						case 10:
							codecConfig = MPEG4Utils.extractCodecBytes(videoPacket);
							break;

						case 11:
							codecConfig = MPEG2Utils.extractCodecBytes(videoPacket);
							break;

						default:
							break;
					}

					if (codecConfig != null)
					{
						videoSubTrack.setCodecConfig(codecConfig);
						track.getStream().resetSentMetadataFlag();
						RTPUtils.writeCodecConfig(videoSubTrack, videoCodecType, timecode, codecConfig);
						needCodecConfig = false;
					}
				}

				if (!needCodecConfig)
				{
					if (debugLog)
						WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(1035 / 209, "") + timecode);

					videoPacket.setTimecode(timecode);
					videoPacket.setTimeoffset(timeOffset);

					// Reordering holds each H.264 frame for one step. When the new frame is timed
					// below the held one, the held frame is moved to the midpoint of the new
					// timecode and the highest timecode written so far, with its offset raised to
					// keep its presentation time. Example: highest 1000, held 1080, new 1040 gives
					// the held frame 1020 with offset 60.
					if (videoCodecType == 7 && reorderFrames)
					{
						if (heldPacket != null)
						{
							long heldPacketTimecode = heldPacket.getTimecode();

							if (timecode < heldPacketTimecode)
							{
								timecode = (timecode + heldTimecode) / 2;
								timeOffset = heldPacketTimecode - timecode;

								heldPacket.setTimecode(timecode);
								heldPacket.setTimeoffset(timeOffset);
							}

							heldTimecode = Math.max(heldTimecode, heldPacket.getTimecode());
							heldPacket.write(videoSubTrack, heldPacket.getTimecode());
						}

						heldPacket = videoPacket.clone();
					}
					else
					{
						// Without reordering, MPEG-4 frames are written when formatPacket accepts
						// them, MPEG-2 frames may be split into several packets (none means
						// nothing is written), and other codecs are written as assembled.
						boolean writePacket = true;
						videoPacket.setTimecodeMillis(timecode);

						List<RTPPacket> packets = null;
						switch (videoCodecType)
						{
							case 10:
								writePacket = MPEG4Utils.formatPacket(videoPacket, null);
								break;

							case 11:
								packets = MPEG2Utils.formatPacket(videoPacket, timecode);
								writePacket = (packets.size() > 0);
								break;

							default:
								break;
						}

						if (writePacket)
						{
							if (packets != null)
							{
								for (RTPPacket videoPacketOut : packets)
								{
									videoPacketOut.setFixH264WrappingProblems(false);
									videoPacketOut.write(videoSubTrack, videoPacketOut.getTimecodeMillis());
								}
							}
							else
							{
								videoPacket.setFixH264WrappingProblems(false);
								videoPacket.write(videoSubTrack, videoPacket.getTimecodeMillis());
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			if (logThrottle.doLog())
			{
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(957 / 199, "") + track.getTrackId() + Base64.insert("", 1455 / 219) + e.toString());
				e.printStackTrace();
			}
		}

		// Reset happens even when the frame was dropped or failed, so the next frame starts clean
		// and continuity tracking restarts.
		pendingBytes = -1;
		receivedBytes = 0;
		videoFragmentCount = 0;

		videoPacket.clearFragments();

		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingFragmentOffset = 0;

		tempChunks.clear();
		tempChunkCount = 0;

		videoContinuity = -1;
		videoContinuityOk = true;
	}

	private final void startAudioPacket(RTPTrack track, int pendingLength, long pts, long dts)
	{
		// pendingLength is the PES payload size; with 0 (an unbounded PES), appendAudioPayload
		// accepts no bytes and no frame is written. The timecode uses DTS when present, else PTS.
		this.pendingLength = pendingLength;
		this.pendingWritten = 0;
		skipBytes = (audioCodec == 10) ? 7 : 0;
		audioPacket.clearFragments();

		audioTimecode.set((dts >= 0) ? dts : pts);
		fragmentState = 0;
		audioBuffer = null;
	}

	private final void addPendingBytes(RTPTrack track, int pendingBytes)
	{
		// Extends the expected length of the open frame with a merged PES's payload size: 987
		// declared plus 1200 gives 2187.
		this.pendingBytes += pendingBytes;
	}

	private final void startVideoPacket(RTPTrack track, int pendingBytes, long pts, long dts)
	{
		// A new frame clears all fragment state. The shared timecode is replaced only when this
		// PES has a timestamp; hasPts and hasDts are reset either way.
		this.pendingBytes = pendingBytes;
		receivedBytes = 0;

		videoPacket.clearFragments();
		videoFragmentCount = 0;

		if (dts >= 0 || pts >= 0)
			pesTimecode.set((dts >= 0) ? dts : pts);

		hasPts = false;
		if (pts >= 0)
		{
			pesPts.set(pts);
			hasPts = true;
		}

		hasDts = false;
		if (dts >= 0)
		{
			pesDts.set(dts);
			hasDts = true;
		}

		pendingFragment.clear();
		pendingPacketFragment = null;
		pendingFlag = false;
		pendingFragmentOffset = 0;

		tempChunks.clear();
		tempChunkCount = 0;
	}

	private final void appendAudioPayload(RTPTrack track, int continuityCounter, byte[] packetBuffer, int offset, int bytesRead)
	{
		// The stored counter grows without bound and is compared modulo 16: after 15 it holds 16
		// and expects 0. Any mismatch marks the PES discontinuous. A negative argument skips the
		// check.
		if (continuityCounter >= 0)
		{
			if (this.continuityCounter >= 0)
			{
				if ((this.continuityCounter % 16) != continuityCounter)
					continuityOk = false;
				this.continuityCounter++;
			}
			else
			{
				this.continuityCounter = continuityCounter + 1;
				continuityOk = true;
			}
		}

		if (audioSubTrack == null)
			return;

		// Bytes are ignored when no PES is open or when they would go past the declared payload
		// length.
		if (pendingLength < 0 || this.pendingWritten + bytesRead > pendingLength)
			return;

		int fragmentLen = bytesRead;
		int fragmentOffset = offset;

		boolean codecConfigChange = false;
		if (packetizeAudio)
		{
			if (audioCodec == 10)
			{
				AACFrame aacFrame = null;
				// Only the first chunk of a PES is inspected: it decides whether the AAC config
				// changed and how many header bytes to skip.
				if (this.pendingWritten == 0 && fragmentLen >= 7)
				{
					aacFrame = AACUtils.decodeFrame(packetBuffer, fragmentOffset);

					if (lastRateIndex >= 0)
					{
						codecConfigChange = !AACUtils.compareFrameParams(packetBuffer, fragmentOffset, lastRateIndex, lastChannelIndex);
					}
					else
						codecConfigChange = true;

					skipBytes = 7;
					if (aacFrame != null)
						skipBytes += aacFrame.isErrorBitsAbsent() ? 0 : 2;
				}

				// A PES longer than its first frame holds several frames and is buffered: a
				// 744-byte PES whose first frame is 372 gives 1. An exact fit gives -1, direct
				// fragments.
				if (fragmentState == 0 && aacFrame != null)
					fragmentState = (pendingLength > (aacFrame.getSize())) ? 1 : -1;

				if (codecConfigChange && aacFrame != null)
				{
					lastRateIndex = aacFrame.getRateIndex();
					lastChannelIndex = aacFrame.getChannelIndex();
					byte[] buf = new byte[2];
					AACUtils.encodeAACCodecConfig(aacFrame, buf, 0);
					audioSubTrack.setCodecConfig(buf);
					track.getStream().resetSentMetadataFlag();
					codecConfigChanged = true;
				}
			}
			else if (audioCodec == 2)
			{
				// For MP3 only the frame size matters here; frameLen + 4 is compared with the PES
				// length to pick buffered or direct handling.
				if (this.pendingWritten == 0 && fragmentLen >= 4)
				{
					if (mp3Header == null)
					{
						mp3Header = new MP3HeaderData();
						mp3HeaderBytes = new byte[4];
					}
					try
					{
						System.arraycopy(packetBuffer, fragmentOffset, mp3HeaderBytes, 0, mp3HeaderBytes.length);
					}
					catch (Exception e)
					{
					}
					int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBytes, mp3Header);
					if (header != 0)
					{
						MP3BufferedDecoder.decodeHeader(header, 0, mp3Header);
						int frameLen = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						fragmentState = (pendingLength > (frameLen + 4)) ? 1 : -1;
					}
				}
			}
		}

		// PES packets holding more than one frame are buffered and split on flush
		if (!packetizeAudio || fragmentState > 0)
		{
			// Buffered data is written after the room kept for any leftover; the buffer is
			// allocated once per PES with both sizes.
			int addLen = 0;
			int audioOffset = 0;
			if (audioLeftover != null)
			{
				audioOffset = audioLeftover.length;
				addLen = audioLeftover.length;
			}

			if (audioBuffer == null)
				audioBuffer = new byte[pendingLength + addLen];

			try
			{
				System.arraycopy(packetBuffer, offset, audioBuffer, audioOffset + this.pendingWritten, bytesRead);
			}
			catch (Exception e)
			{
			}
		}
		else
		{
			// Header bytes can span chunks: with 9 to skip and a 5-byte first chunk, all 5 are
			// dropped and 4 are still skipped from the next chunk.
			if (skipBytes > 0)
			{
				if (skipBytes <= fragmentLen)
				{
					fragmentLen -= skipBytes;
					fragmentOffset += skipBytes;
					skipBytes = 0;
				}
				else
				{
					skipBytes -= fragmentLen;
					fragmentOffset += fragmentLen;
					fragmentLen = 0;
				}
			}

			if (fragmentLen > 0)
			{
				PacketFragment fragment = new PacketFragment(packetBuffer, fragmentOffset, fragmentLen);
				audioPacket.addFragment(fragment);
			}
		}

		// The PES is flushed as soon as its last declared byte arrives, without waiting for the
		// next payload start.
		this.pendingWritten += bytesRead;

		if (this.pendingWritten == pendingLength)
			flushAudioPending(track);
	}

	private final void appendVideoPayload(RTPTrack track, int continuityCounter, byte[] packetBuffer, int offset, int bytesRead)
	{
		// Video data is always joined onto the open frame, with endOfFrame false.
		appendToLastFragment(track, continuityCounter, packetBuffer, offset, bytesRead, false);
	}

	// Replaces Annex B start codes with 4-byte NAL unit lengths, widening 3-byte start codes as needed.
	private final void markStartCodes(RTPPacket videoPacket)
	{
		// Walks the frame's fragments while tracking the total byte count before each one, so a
		// NAL unit spanning fragments is measured as one. Every start code becomes a 4-byte slot
		// holding the length of the NAL unit before it; the last unit's length is written after
		// the loop. Example: 00 00 01 65 AA BB becomes 00 00 00 03 65 AA BB.
		int lastDataOffset = -1;
		int lastDataIndex = -1;
		int lastDataBufferOffset = -1;
		int cumulativeTotalRawLen = 0;
		byte[] lastDataBuffer = null;

		for (IPacketFragment packetFragment : videoPacket.getFragments())
		{
			boolean needsWrite = false;
			byte[] packetBuffer = packetFragment.getBuffer();
			int offset = packetFragment.getOffset();
			int rawLen = packetFragment.getLen();

			// Checking every third byte is enough to land inside any 00 00 01; from a byte of 0 or
			// 1 the code steps back up to two bytes to find where the start code begins.
			for (int i = 0; i < rawLen; i += 3)
			{
				int b = packetBuffer[offset + i] & 0xff;
				if (b > 0x01)
					continue;

				int startOffset = i;
				boolean found = false;
				int foundCounter = 0;
				while ((packetBuffer[offset + i] & 0xff) <= 1)
				{
					if (i < rawLen - 2 && packetBuffer[offset + i + 0] == 0 && packetBuffer[offset + i + 1] == 0 && packetBuffer[offset + i + 2] == 1)
					{
						found = true;
						break;
					}

					foundCounter++;
					if (foundCounter > 2 || i <= 0)
						break;
					i--;
				}

				if (!found)
				{
					i = startOffset;
					continue;
				}

				// A zero before the start code makes it 4 bytes long, so the slot begins at that
				// zero.
				int zeroCounter = 0;
				if (i > 0 && packetBuffer[offset + i - 1] == 0)
				{
					zeroCounter++;
					i--;
				}

				if (lastDataOffset >= 0)
				{
					// The previous NAL unit runs from its slot to this one, less the 4 slot bytes.
					int len = cumulativeTotalRawLen + i - (lastDataIndex + lastDataOffset);
					BufferUtils.intToByteArray(len - 4, lastDataBuffer, lastDataBufferOffset + lastDataIndex, 4);
				}

				// A 3-byte start code gets a zero inserted into a copy of the fragment, so every
				// slot is 4 bytes; the fragment is then updated with the new buffer and a length
				// one byte longer.
				if (zeroCounter == 0)
				{
					needsWrite = true;
					byte[] temp = new byte[rawLen + 1];
					int tempOffset = 0;
					if (i > 0)
					{
						try
						{
							System.arraycopy(packetBuffer, offset, temp, tempOffset, i);
						}
						catch (Exception e)
						{
						}
						tempOffset += i;
					}
					temp[tempOffset] = 0;
					tempOffset++;

					try
					{
						System.arraycopy(packetBuffer, offset + i, temp, tempOffset, rawLen - i);
					}
					catch (Exception e)
					{
					}
					tempOffset += (rawLen - i);

					packetBuffer = temp;
					offset = 0;
					rawLen++;
				}

				lastDataOffset = cumulativeTotalRawLen;
				lastDataIndex = i;
				lastDataBufferOffset = offset;
				lastDataBuffer = packetBuffer;
				i += 2;
			}

			if (needsWrite)
			{
				packetFragment.setBuffer(packetBuffer);
				packetFragment.setOffset(offset);
				packetFragment.setLen(rawLen);
			}

			cumulativeTotalRawLen += rawLen;
		}

		if (lastDataOffset >= 0)
		{
			// The last NAL unit runs to the end of all fragments.
			int rawLen = (cumulativeTotalRawLen - (lastDataOffset + lastDataIndex)) - 4;
			BufferUtils.intToByteArray(rawLen, lastDataBuffer, lastDataBufferOffset + lastDataIndex, 4);
		}
		videoPacket.setSize(cumulativeTotalRawLen);
	}

	private final void appendToLastFragment(RTPTrack track, int continuityCounter, byte[] packetBuffer, int offset, int bytesRead, boolean endOfFrame)
	{
		// Same modulo-16 continuity check as appendAudioPayload, applied to video; -1 skips it for
		// bytes re-fed from the temp buffer.
		if (continuityCounter >= 0)
		{
			if (videoContinuity >= 0)
			{
				if ((videoContinuity % 16) != continuityCounter)
					videoContinuityOk = false;
				videoContinuity++;
			}
			else
			{
				videoContinuity = continuityCounter + 1;
				videoContinuityOk = true;
			}
		}

		// a fragment ending in 0x00/0x01 may hold part of a start code, so it is joined with the new data
		IPacketFragment lastFragment = videoPacket.getLastFragment();
		// Data is joined into a new combined array only when the last fragment ends in a byte of 0
		// or 1. markStartCodes then sees a start code cut across TS packets within one fragment,
		// and a single combined fragment costs a copy.
		if (lastFragment != null)
		{
			byte[] lastFragmentData = lastFragment.getBuffer();
			int lastFragmentDataLen = lastFragment.getLen();
			int lastFragmentDataOffset = lastFragment.getOffset();

			if (lastFragmentDataLen > 0 && ((lastFragmentData[lastFragmentDataOffset + lastFragmentDataLen - 1] & 0xff) <= 1))
			{
				byte[] bytes = new byte[lastFragmentDataLen + bytesRead];
				int bytesOffset = 0;
				try
				{
					System.arraycopy(lastFragmentData, lastFragmentDataOffset, bytes, bytesOffset, lastFragmentDataLen);
				}
				catch (Exception e)
				{
				}
				bytesOffset += lastFragmentDataLen;
				try
				{
					System.arraycopy(packetBuffer, offset, bytes, bytesOffset, bytesRead);
				}
				catch (Exception e)
				{
				}
				bytesOffset += bytesRead;
				lastFragment.setBuffer(bytes);
				lastFragment.setOffset(0);
				lastFragment.setLen(bytesOffset);

				receivedBytes += bytesRead;
				videoPacket.incSize(bytesRead);
				return;
			}
		}

		// Otherwise the bytes are referenced in place as a new fragment.
		videoPacket.addFragment(new PacketFragment(packetBuffer, offset, bytesRead));
		receivedBytes += bytesRead;
	}

	class H222Descriptor
	{
		public int descriptorTag;
		public int descriptorLen;
		public int systemId;
		public int pid;
		public byte[] data;
		public int totalLen;

		@Override
		public String toString()
		{
			return FileChunk.getChars(768 / 246, "") + descriptorTag + FileChunk.getChars(21 * 61, "") + descriptorLen + FileChunk.getChars(29 * 47, "") + systemId + Base64.insert("", 64 + 35) + Integer.toHexString(pid) + Base64.insert("", 7 * 41) + (data == null ? FileChunk.getChars(20 - 5, "") : "" + data.length + Base64.insert("", 662 / 193) + DebugUtils.formatBytesShort(data));
		}
	}

	/**
	 * A PAT program loop being collected across TS packets: data is sized to the whole loop,
	 * length counts the bytes copied, and continuity is the counter value the next packet must
	 * carry.
	 */
	class PATHolder
	{
		private byte[] data = null;
		private int length = 0;
		private int continuity = -1;
	}

	/**
	 * A PMT section being collected across TS packets, with the program number and program info
	 * length saved from the first packet for parsePMT.
	 */
	class PMTHolder
	{
		private byte[] data = null;
		private int length = 0;
		private int continuity = -1;
		private int programNumber = 0;
		private int programInfoLength = 0;
	}

	class PendingFragment
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;
		public int marker = 0;

		public void clear()
		{
			this.bytes = null;
			this.offset = 0;
			this.len = 0;
			this.marker = 0;
		}
	}

	/**
	 * Result of splice_descriptor; totalLength is the number of bytes it used, which the caller
	 * uses to step to the next descriptor.
	 */
	class SpliceDescriptor
	{
		int spliceCommandType = 0;
		int descriptorLength = 0;
		long identifier = 0;
		byte[] privateBytes = null;
		int totalLength = 0;

		@Override
		public String toString()
		{
			return Base64.insert("", 31 * 59) + spliceCommandType + Base64.insert("", 23 * 5) + descriptorLength + FileChunk.getChars(17 * 25, "") + identifier + Base64.insert("", -107 + 124) + (privateBytes == null ? Base64.insert("", 424 / 67) : DebugUtils.formatBytesShort(privateBytes));
		}
	}

	/**
	 * Result of splice_time: the parsed PTS, and length, the bytes used (1 or 5).
	 */
	class SpliceTime
	{
		boolean hasPts = false;
		long ptsTime = 0;
		int length = 0;

		@Override
		public String toString()
		{
			return FileChunk.getChars(-64 - 10, "") + ptsTime;
		}
	}

	class TempChunk
	{
		public byte[] bytes = null;
		public int offset = 0;
		public int len = 0;

		public TempChunk(byte[] bytes, int offset, int len)
		{
			this.bytes = bytes;
			this.offset = offset;
			this.len = len;
		}
	}

	/**
	 * Prints and stores the offset added to every PTS and DTS parsed afterwards, in all instances.
	 */
	public static void setDebugTSOffset(long offset)
	{
		System.out.println(FileChunk.getChars(13 * 53, "") + offset);
		debugTSOffset = offset;
	}

}

/*
 * Packs FLV-style audio and video AMF packets into 188-byte MPEG-2 transport stream packets and
 * sends them over one transport track, either bare or inside RTP. handleAMFPacket is the entry
 * point. On its first call it reads overrides from the stream properties. On any call it may
 * repeat the PAT and PMT tables, then turns AAC or MP3 audio (batched into groups of frames) and
 * H.264 video (length-prefixed NAL units rewritten with start codes) into PES packets spread over
 * TS packets. Every TS packet is reserved through allocatePacket in a shared block buffer, which
 * is sent once it holds the configured packet count. Continuity counters, last timecodes and
 * stored AAC/AVC configuration persist across calls, and extractStreamInfo supplies the codec
 * values that the PMT and the audio PCR choice read.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264CodecConfigParts;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.ts.TransportStreamUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class RTPPacketizerMPEGTS extends RTPPacketizerVideoBase implements IRTPPacketizer
{
	/**
	 * Default minimum wall-clock gap, in milliseconds, between PAT/PMT repeats, compared against
	 * differences of System.currentTimeMillis values.
	 */
	public static final int PATINTERVAL = 1000;
	public static final int PCRINTERVAL = 36;
	public static final int TS_PACKETLEN = 188;
	/**
	 * Bytes reserved at the front of each block for the RTP header when isRTPWrapped is set; the
	 * header is filled in only when the block is sent.
	 */
	public static final int TS_RTPHEADER = 12;
	public static final int TS_SYNCBYTE = 0x47;
	/**
	 * Default TS packets per block: with RTP wrapping a full block is 12 + 7 * 188 = 1328 bytes.
	 */
	public static final int TS_PACKETPERBLOCK = 7;
	/**
	 * Default number of audio frames collected in waitingAAC before they are written as one PES
	 * packet.
	 */
	public static final int TS_AUDIOGROUPCOUNT = 3;

	/**
	 * Track that every TS packet is sent on, looked up lazily from the RTP stream; while it is
	 * null no audio or video is packetized.
	 */
	protected RTPTrack transportTrack = null;
	/**
	 * Wall-clock time of the last PAT/PMT write; -1 makes the first handleAMFPacket call emit the
	 * tables.
	 */
	protected long lastPAT = -1;
	protected int patInterval = PATINTERVAL;
	/**
	 * Block buffer being filled: optional RTP header followed by up to mpegtsPacketsPerBlock TS
	 * packets. pcount is how many packet slots are in use and pptr is the byte offset of the
	 * current slot.
	 */
	protected byte block[] = null;
	protected int pcount = 0;
	protected int pptr = 0;
	/**
	 * PIDs and PES stream ids written into TS and PES headers; each can be overridden from the
	 * stream properties on first use.
	 */
	protected int videoPID = 0x100;
	protected byte videoStreamID = (byte) 0xE0;
	protected int videoCodec = -1;
	protected int audioPID = 0x101;
	protected int dataPID = 0x102;
	protected byte audioStreamID = (byte) 0xC0;
	protected int audioCodec = -1;
	protected int audioObjectType = -1;
	/**
	 * Per-PID continuity counters; -1 means no packet yet, and the first packet on the PID gets 1.
	 * Only the low four bits reach the wire.
	 */
	protected long videoCCounter = -1;
	protected long audioCCounter = -1;
	/**
	 * Shared by the PAT and the PMT written in the same pass and advanced once per pass.
	 */
	protected long patCCounter = 0;
	/**
	 * Decoded AAC sequence header; raw AAC frames are dropped until it is set, and it supplies the
	 * ADTS header fields and sample rate.
	 */
	protected AACFrame aacFrame = null;
	/**
	 * Parameter sets split from the AVC sequence header, injected in front of keyframes that lack
	 * them.
	 */
	protected H264CodecConfigParts h264CodecConfigPart = null;
	/**
	 * Decoded AVC configuration; its nalUnitLen sets how many bytes prefix each NAL unit in video
	 * packets.
	 */
	protected H264CodecConfigInfo h264CodecConfigInfo = null;
	/**
	 * Last audio and video timecodes in milliseconds, used by nextPCRTimecode; lastPCRTimecode
	 * holds its previous result.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;
	protected long lastPCRTimecode = -1;
	/**
	 * Cleared after the first TS packet of each kind, so only that packet carries the 0x80 flag in
	 * the adaptation field.
	 */
	protected boolean isFirstAudioPacket = true;
	protected boolean isFirstVideoPacket = true;
	protected WaitingAAC waitingAAC = new WaitingAAC();
	protected boolean inited = false;
	/**
	 * Milliseconds subtracted from the PCR so the clock runs behind the presentation stamps.
	 */
	protected int pcrBufferTime = 750;
	protected boolean mpegtsFlushEveryPacket = false;
	protected int mpegtsPacketsPerBlock = TS_PACKETPERBLOCK;
	protected int mpegtsAudioGroupCount = TS_AUDIOGROUPCOUNT;
	/**
	 * When set, PES length fields are written as 0 and video frames are not split at 65522 bytes.
	 */
	protected boolean mpegtsAlwaysSendZeroPacketLen = false;
	/**
	 * Sample-domain AAC clock used by moreAccurateTimecodes: the rate in Hz and a running position
	 * counted in samples.
	 */
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;
	protected boolean debugAACTimecodes = false;
	protected boolean moreAccurateTimecodes = true;
	/**
	 * Stream-type overrides for the PMT; -1 means derive the type from the codec.
	 */
	protected int audioStreamType = -1;
	protected int videoStreamType = -1;
	protected int nalUnitLen = 4;

	public RTPPacketizerMPEGTS()
	{
		// Static RTP payload type 33, written into each RTP header and the SDP.
		this.sdpTypeId = 33;
	}

	/**
	 * Reserves the next 188-byte slot and leaves pptr at its start. When no block exists or the
	 * current one is full, the full block is sent first and a fresh zeroed block is created with
	 * pcount 1. Example with 7 packets per block and RTP wrapping: slots start at 12, 200, 388 and
	 * so on, and the eighth call sends 1328 bytes and restarts at 12.
	 */
	private final void allocatePacket(OutputStream outs, RTPTrack rtpTrack, long timecode)
	{
		if (block == null || pcount >= mpegtsPacketsPerBlock)
		{
			if (block != null)
				sendBlock(outs, rtpTrack, false, timecode);
			block = new byte[(isRTPWrapped ? TS_RTPHEADER:0) + mpegtsPacketsPerBlock * TS_PACKETLEN];
			pcount = 1;
			pptr = (isRTPWrapped ? TS_RTPHEADER:0);
		}
		else
		{
			pcount++;
			pptr += TS_PACKETLEN;
		}
	}

	/**
	 * Sends whatever the block holds and drops it, so the next allocatePacket starts a new block.
	 */
	private final void flushBlock(OutputStream outs, RTPTrack rtpTrack, boolean marker, long timecode)
	{
		if (block != null)
			sendBlock(outs, rtpTrack, marker, timecode);
		block = null;
	}

	/**
	 * Fills the RTP header only at send time and only when wrapped, advancing sequence once per
	 * block. The length comes from pcount, so a partly filled block is sent short, e.g. 3 packets
	 * give 12 + 564 = 576 bytes.
	 */
	private final void sendBlock(OutputStream outs, RTPTrack rtpTrack, boolean marker, long timecode)
	{
		if (block != null)
		{
			if (isRTPWrapped)
			{
				long ssrc = rtpTrack.getSSRC();
				fillHeader(block, false, sequence, timecode,ssrc,sdpTypeId);
				sequence++;
			}

			int blkLen = (isRTPWrapped ? TS_RTPHEADER:0) + (pcount * TS_PACKETLEN);
			rtpTrack.sendRTPMessage(outs,block, 0, blkLen);
		}
	}

	/**
	 * Writes a PAT packet and then a PMT packet into consecutive slots on the transport track,
	 * both stamped with patCCounter. The PMT maps the video and audio PIDs to stream types derived
	 * from the codec values set by extractStreamInfo, unless stream-type overrides are
	 * non-negative.
	 */
	private final int writePATAndPMT(OutputStream outs, IMediaStream stream, RTPTrack rtpTrack, long timecode)
	{
		int tsWritten = 0;

		allocatePacket(outs, transportTrack, timecode);
		tsWritten += TS_PACKETLEN;
		TransportStreamUtils.fillPAT(block, pptr, patCCounter);

		tsWritten += TS_PACKETLEN;

		int videoStreamType = TransportStreamUtils.videoCodecToStreamType(videoCodec);
		int audioStreamType = TransportStreamUtils.audioCodecToStreamType(audioCodec, audioObjectType);
		
		if(this.audioStreamType >= 0)
			audioStreamType = this.audioStreamType;
		if(this.videoStreamType >= 0)
			videoStreamType = this.videoStreamType;
		
		allocatePacket(outs, transportTrack, timecode);
		tsWritten += TS_PACKETLEN;
		TransportStreamUtils.fillPMT(block, pptr, patCCounter, videoPID, audioPID, videoStreamType, audioStreamType);

		tsWritten += TS_PACKETLEN;

		patCCounter++;

		return tsWritten;
	}
	
	/**
	 * Derives the PCR in milliseconds from the smaller of the last audio and video timecodes, or
	 * whichever one exists. It raises that value to the previous result if lower, clamps it at 0,
	 * and subtracts pcrBufferTime once the value reaches it. Example: audio 2000, video 2100 and
	 * buffer 750 give 2000 - 750 = 1250, which is stored as lastPCRTimecode.
	 */
	private final long nextPCRTimecode()
	{
		long pcrTimecode = -1;

		if (lastAudioTimecode >= 0 && lastVideoTimecode >= 0)
			pcrTimecode = Math.min(lastAudioTimecode, lastVideoTimecode);
		else
		{
			if (lastAudioTimecode >= 0)
				pcrTimecode = lastAudioTimecode;
			else if (lastVideoTimecode >= 0)
				pcrTimecode = lastVideoTimecode;
		}
		if (lastPCRTimecode != -1 && pcrTimecode < lastPCRTimecode)
			pcrTimecode = lastPCRTimecode;
		if (pcrTimecode < 0)
			pcrTimecode = 0;
		if (pcrTimecode >= pcrBufferTime)
			pcrTimecode -= pcrBufferTime;
		lastPCRTimecode = pcrTimecode;

		return pcrTimecode;
	}

	/**
	 * Converts one AMF packet into TS packets and returns the byte count it tallies. Type 8 audio
	 * is buffered until a group is complete, then written as one PES. Type 9 video is written as
	 * one or more PES packets per frame. Sequence headers are only stored. The block is sent when
	 * it fills, or after each call when mpegtsFlushEveryPacket is set.
	 */
	public int handleAMFPacket(OutputStream outs, IMediaStream stream, RTPTrack rtpTrack, AMFPacket amfPacket, long timecodeIn)
	{
		int tsWritten = 0;

		// Incoming timecodes are milliseconds; PES stamps use the 90 kHz clock, so 1000 ms becomes
		// 90000 ticks.
		long timecode = timecodeIn * 90;
		long lasttimecode = timecode;
		long nowTime = -1;

		// Reads configuration overrides from the stream properties once; each lookup keeps the
		// current value as its default when the property is absent.
		if (!inited)
		{
			if (stream == null)
				stream = rtpTrack.getRTPStream().getStream();
			
			if (stream != null)
			{
				WMSProperties props = stream.getProperties();

				if (props != null)
				{
					pcrBufferTime = props.getPropertyInt(Base64.insert("", 989 / 221), pcrBufferTime);
					pcrBufferTime = props.getPropertyInt(Base64.insert("", 673 / 177), pcrBufferTime);
					mpegtsPacketsPerBlock = props.getPropertyInt(Base64.insert("", 33 * 23), mpegtsPacketsPerBlock);
					mpegtsAudioGroupCount = props.getPropertyInt(FileChunk.getChars(5 * 55, ""), mpegtsAudioGroupCount);
					mpegtsFlushEveryPacket = props.getPropertyBoolean(FileChunk.getChars(27 * 55, ""), mpegtsFlushEveryPacket);
					debugAACTimecodes = props.getPropertyBoolean(FileChunk.getChars(65 - 7, ""), debugAACTimecodes);
					mpegtsAlwaysSendZeroPacketLen = props.getPropertyBoolean(Base64.insert("", 90 - 82), mpegtsAlwaysSendZeroPacketLen);
					moreAccurateTimecodes = props.getPropertyBoolean(Base64.insert("", 29 + 46), moreAccurateTimecodes);
					videoPID = props.getPropertyInt(FileChunk.getChars(695 / 115, ""), videoPID);
					videoStreamID = (byte)(props.getPropertyInt(Base64.insert("", 20 + 118), videoStreamID)& 0xff);
					videoStreamType = props.getPropertyInt(FileChunk.getChars(41 * 53, ""), videoStreamType);
					audioPID = props.getPropertyInt(Base64.insert("", 7 - 39), audioPID);
					audioStreamID = (byte)(props.getPropertyInt(Base64.insert("", -49 - -48), audioStreamID)& 0xff);
					audioStreamType = props.getPropertyInt(Base64.insert("", 31 * 29), audioStreamType);
					patInterval = props.getPropertyInt(FileChunk.getChars(-28 - 2, ""), patInterval);
					if (mpegtsFlushEveryPacket)
						WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).info(Base64.insert("", 119 + 125)+mpegtsFlushEveryPacket);
				}
			}
			inited = true;
		}

		nowTime = System.currentTimeMillis();
		// Repeats PAT/PMT on the first call and then whenever more than patInterval milliseconds
		// of wall-clock time have passed, independent of media timecodes.
		if (lastPAT == -1 || nowTime - lastPAT > patInterval)
		{
			lastPAT = nowTime;
			tsWritten += writePATAndPMT(outs, stream, rtpTrack, timecode);
		}

		if (transportTrack == null)
			transportTrack = rtpTrack.getRTPStream().getTrack(FileChunk.getChars(1431 / 212, ""));

		// Labeled block so each drop condition can skip straight to the shared flush step after
		// it.
		process:
		{
			if (transportTrack == null)
				break process;

			rtpTrack.getRTPStream();

			// Both the audio and video paths read two header bytes, so shorter packets are
			// ignored.
			if (amfPacket.getSize() < 2)
				break process;

			int amfPacketType = amfPacket.getType();

			int firstByte = amfPacket.getFirstByte();
			int secondByte = amfPacket.getSecondByte();

			if (amfPacketType == 8)
			{
				byte data[] = amfPacket.getData();
				int dataCount = amfPacket.getSize();

				int codecId = FLVUtils.getAudioCodec(firstByte);

				// For AAC the second byte separates the sequence header (0) from raw frames (1);
				// the header is decoded and stored, and any other value is dropped.
				if (codecId == 10 && secondByte != 1)
				{
					// AAC Sequence Header
					if (secondByte == 0)
						aacFrame = AACUtils.decodeAACCodecConfig(data, 2);
					break process;
				}
				if (codecId == 10 && aacFrame == null)
					break process;

				if (codecId == 10)
				{
					// Keeps audio stamps on an exact sample grid while they agree with the
					// incoming timecodes. Example at 44100 Hz with 1024-sample frames: a previous
					// position of 44100 samples becomes 45124, which is round(45124000 / 44100) =
					// 1023 ms. An incoming 1023 or 1024 is within 1, so the stamp becomes
					// round(45124 * 90000 / 44100) = 92090 ticks instead of the coarser value from
					// timecodeIn * 90. A larger gap resynchronizes the sample position from
					// timecodeIn instead.
					if (moreAccurateTimecodes)
					{
						if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
						{
							long calcLastAACTimecode = lastAACTimecode + (aacFrame.getSampleCount());
							long calcAudioTimecode = Math.round((calcLastAACTimecode * 1000.0) / lastAACSampleRate);
							int timecodeDiff = (int)Math.abs(calcAudioTimecode-timecodeIn);
							if(debugAACTimecodes)
								System.out.println(FileChunk.getChars(11 - -64, "")+timecodeDiff+FileChunk.getChars(53 * 31, "")+calcAudioTimecode+""+timecodeIn+""+lastAACSampleRate);
							if (timecodeDiff <= 1)
							{
								timecode = Math.round((double) (calcLastAACTimecode * 90000L) / lastAACSampleRate);
								lastAACTimecode = calcLastAACTimecode;
							}
							else
							{
								lastAACTimecode = Math.round(timecodeIn * lastAACSampleRate / 1000.0);
								if(debugAACTimecodes)
									System.out.println(Base64.insert("", 44 + 50)+timecodeDiff+FileChunk.getChars(35 - 17, "")+lastAACTimecode);
							}
						}
						else
						{
							// First frame, or a sample-rate change: seeds the sample clock from
							// the incoming timecode and keeps the plain millisecond-based stamp.
							lastAACSampleRate = aacFrame.getSampleRate();
							lastAACTimecode = Math.round(timecodeIn * lastAACSampleRate / 1000.0);
						}
					}

					// AAC raw frame, prefixed with an ADTS header
					aacFrame.setSize(dataCount - 2 + 7);
					// The ADTS header length includes its own 7 bytes plus the raw frame without
					// its 2-byte FLV audio header. Header and payload are queued as separate
					// fragments that reference the buffers without copying.
					byte aacHeader[] = new byte[7];
					AACUtils.frameToDTSBuffer(aacFrame, aacHeader, 0);
					waitingAAC.fragments.add(new PacketFragment(aacHeader, 0, aacHeader.length));
					waitingAAC.totalLength += aacHeader.length;
					waitingAAC.fragments.add(new PacketFragment(data, 2, dataCount - 2));
					waitingAAC.totalLength += (dataCount - 2);
					waitingAAC.frameCount++;
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecodeIn;
						waitingAAC.firstTimestamp = timecode;
					}
					waitingAAC.lastTimecode = timecodeIn;
					waitingAAC.lastTimestamp = timecode;
				}
				else
				{
					// Only AAC and MP3 are packetized; other audio codecs are dropped.
					if (codecId != 2)
						break process;

					// MP3
					waitingAAC.fragments.add(new PacketFragment(data, 1, dataCount - 1));
					// MP3 data follows a single header byte and is queued as one fragment without
					// any added framing.
					waitingAAC.totalLength += (dataCount - 1);
					waitingAAC.frameCount++;
					if (waitingAAC.firstTimecode == -1)
					{
						waitingAAC.firstTimecode = timecodeIn;
						waitingAAC.firstTimestamp = timecode;
					}
					waitingAAC.lastTimecode = timecodeIn;
					waitingAAC.lastTimestamp = timecode;
				}

				// Waits until the group holds mpegtsAudioGroupCount frames; the whole group then
				// shares the first frame's stamp as its PTS.
				if (waitingAAC.frameCount < mpegtsAudioGroupCount)
					break process;

				lastAudioTimecode = waitingAAC.firstTimecode;
				int totalLength = waitingAAC.totalLength;
				long firstTimestamp = waitingAAC.firstTimestamp;

				boolean writeDTS = false;
				int bytesDone = 0;

				// Fragment cursor: frag, bufOffset and len describe the fragment being copied and
				// fragOffset the bytes already taken from it. The copy loop below advances it
				// across fragment boundaries.
				PacketFragment frag = waitingAAC.fragments.remove(0);
				int fragOffset = 0;
				int bufOffset = frag.getOffset();
				int len = frag.getLen();
				byte buf[] = frag.getBuffer();

				boolean isFirst = true;
				boolean includePCR = false;
				long pcrTimecode = firstTimestamp;

				// With no video codec known, audio must carry the PCR itself, so the group's first
				// TS packet gets one; otherwise video packets carry it.
				if(this.videoCodec==-1)
				{
					pcrTimecode = nextPCRTimecode();
					includePCR = true;
				}

				do
				{
					int pdone = 0;
					lasttimecode = firstTimestamp;

					allocatePacket(outs, transportTrack, lasttimecode);
					tsWritten += TS_PACKETLEN;

					// TS header: the sync byte, then the payload-unit-start flag 0x40 on the PES's
					// first packet together with the top 5 PID bits, then the low 8 PID bits.
					block[pptr + (pdone++)] = (byte) TS_SYNCBYTE;
					block[pptr + (pdone++)] = (byte) ((isFirst ? 0x40 : 0) | ((audioPID >> 8) & 0x1f));
					block[pptr + (pdone++)] = (byte) (audioPID & 0xff);

					if (audioCCounter == -1)
						audioCCounter = 1;
					else
						audioCCounter++;

					// Fourth header byte: 16 sets the payload-present bits and the low nibble is
					// the continuity counter, which wraps from 15 to 0.
					block[pptr + (pdone++)] = (byte) (16 + (audioCCounter & 0xf));

					// adaption + payload 
					int pesHeaderLen = (isFirst ? (9 + (writeDTS ? 10 : 5)) : 0);

					// The first packet gives up 14 bytes to the PES header (9 fixed + 5 PTS),
					// leaving 188 - 4 - 14 = 170 for data. Later packets have 184, capped at what
					// remains.
					int maxPayload = TS_PACKETLEN - pdone - pesHeaderLen;
					if (maxPayload > (totalLength - bytesDone))
						maxPayload = totalLength - bytesDone;

					// The PCR adaptation field is 8 bytes: length, flags, and a 6-byte PCR. Any
					// room the data cannot fill is stuffed inside the same field. Example: 100
					// bytes left on a first packet need 188 - (4 + 100 + 14 + 8) = 62 fill bytes,
					// so the length byte becomes 69.
					if (includePCR)
					{
						block[pptr + 3] |= 0x20;

						int adaptLen = 8;

						int maxPayload2 = TS_PACKETLEN - pdone - pesHeaderLen - adaptLen;
						if (maxPayload2 > (totalLength - bytesDone))
							maxPayload2 = totalLength - bytesDone;

						int adaptFill = 0;
						if (pdone + maxPayload2 + pesHeaderLen + adaptLen < TS_PACKETLEN)
							adaptFill = TS_PACKETLEN - (pdone + maxPayload2 + pesHeaderLen + adaptLen);

						int adaptPayloadSize = adaptLen - 1 + adaptFill;

						block[pptr + (pdone++)] = (byte) (adaptPayloadSize & 0xff);

						// Flags: 0x10 marks a PCR is present; the first audio packet ever also
						// sets 0x80.
						block[pptr + (pdone++)] = (byte) (isFirstAudioPacket ? 0x90 : 0x10);

						// Shifting the 90 kHz value left by 7 lines up the 33-bit PCR base, so
						// bytes 3 to 6 of the long carry its top 32 bits and the top bit of byte 7
						// carries the last. 0x7e fills the six reserved bits with ones and leaves
						// the extension zero.
						byte pcrOut[] = BufferUtils.longToByteArray(pcrTimecode * 90 << 7);

						// base | reserved | ext
						block[pptr + pdone + 4] = (byte) (0x7e + (pcrOut[7] & 0x80));
						block[pptr + pdone + 3] = (byte) (pcrOut[6] & 0xff);
						block[pptr + pdone + 2] = (byte) (pcrOut[5] & 0xff);
						block[pptr + pdone + 1] = (byte) (pcrOut[4] & 0xff);
						block[pptr + pdone + 0] = (byte) (pcrOut[3] & 0xff);
						pdone += 6;

						if (adaptFill > 0)
						{
							System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pdone, adaptFill);
							pdone += adaptFill;
						}

						maxPayload = TS_PACKETLEN - pdone - pesHeaderLen;
						if (maxPayload > (totalLength - bytesDone))
							maxPayload = totalLength - bytesDone;
					}
					else if (pdone + maxPayload + pesHeaderLen < TS_PACKETLEN)
					{
						// A short last packet is padded with an adaptation field that carries no
						// PCR. Its length byte counts the flag byte and the stuffing bytes. When
						// exactly one byte is spare, that byte is a zero-length field. Example:
						// 154 bytes left give 30 spare bytes, written as length 29, flags 0 and 28
						// stuffing bytes.
						int adaptFill = TS_PACKETLEN - (pdone + maxPayload + pesHeaderLen);

						block[pptr + 3] |= 0x20;

						if (adaptFill > 1)
						{
							adaptFill--;
							block[pptr + (pdone++)] = (byte) (adaptFill & 0xff);
							block[pptr + (pdone++)] = 0;
							adaptFill--;
							if (adaptFill > 0)
							{
								System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pdone, adaptFill);
							}
							pdone += adaptFill;
						}
						else
							block[pptr + (pdone++)] = 0;
					}
					includePCR = false;

					// PES header: start code prefix 00 00 01 and stream id, then the 16-bit
					// length. The length counts the data plus the 3 flag/length bytes plus the
					// timestamp bytes, so a 500-byte group gives 508.
					if (isFirst)
					{
						block[pptr + (pdone++)] = 0;
						block[pptr + (pdone++)] = 0;
						block[pptr + (pdone++)] = 1;
						block[pptr + (pdone++)] = audioStreamID; // stream id
						int pesDataHeaderLen = (writeDTS ? 10 : 5);
						int pesLen = totalLength + pesDataHeaderLen + 3;
						if (mpegtsAlwaysSendZeroPacketLen)
							pesLen = 0;

						BufferUtils.intToByteArray(pesLen, block, pptr + pdone, 2);
						pdone += 2;

						block[pptr + (pdone++)] = (byte) 0x80;

						if (writeDTS)
							block[pptr + (pdone++)] = (byte) 0xc0; // PTS and DTS
						else
							block[pptr + (pdone++)] = (byte) 0x80; // PTS only

						// Write PES header length
						block[pptr + (pdone++)] = (byte) pesDataHeaderLen;

						// write PTS
						long pts = firstTimestamp;
						// Standard 5-byte timestamp layout: the 33-bit value is split 3/15/15
						// bits, each piece followed by a marker bit of 1. The top byte carries a
						// 4-bit prefix, 0x20 for PTS only or 0x30 when a DTS follows.
						block[pptr + pdone + 4] = (byte) (((pts & 0x7f) << 1) + 1);
						pts = pts >> 7;
						block[pptr + pdone + 3] = (byte) (pts & 0xff);
						pts = pts >> 8;
						block[pptr + pdone + 2] = (byte) (((pts & 0x7f) << 1) + 1);
						pts = pts >> 7;
						block[pptr + pdone + 1] = (byte) (pts & 0xff);
						pts = pts >> 8;
						block[pptr + pdone + 0] = (byte) (((pts & 0x7) << 1) + 1 + (writeDTS ? 0x30 : 0x20));
						pdone += 5;

						if (writeDTS)
						{
							// Write DTS ...
							long dts = firstTimestamp;
							block[pptr + pdone + 4] = (byte) (((dts & 0x7f) << 1) + 1);
							dts = dts >> 7;
							block[pptr + pdone + 3] = (byte) (dts & 0xff);
							dts = dts >> 8;
							block[pptr + pdone + 2] = (byte) (((dts & 0x7f) << 1) + 1);
							dts = dts >> 7;
							block[pptr + pdone + 1] = (byte) (dts & 0xff);
							dts = dts >> 8;
							block[pptr + pdone + 0] = (byte) (((dts & 0x7) << 1) + 1 + (writeDTS ? 0x10 : 0x20));
							pdone += 5;
						}
					}

					// Copies data from consecutive fragments until this TS packet is full or the
					// group is exhausted. This is why a fragment boundary can fall anywhere inside
					// a packet.
					int writeLen = 0;
					do
					{
						writeLen = maxPayload;

						if (writeLen > len - fragOffset)
							writeLen = len - fragOffset;

						System.arraycopy(buf, bufOffset + fragOffset, block, pptr + pdone, writeLen);

						fragOffset += writeLen;
						pdone += writeLen;
						bytesDone += writeLen;

						maxPayload -= writeLen;

						if (fragOffset >= len)
						{
							fragOffset = 0;
							if (waitingAAC.fragments.size() > 0)
							{
								frag = waitingAAC.fragments.remove(0);
								bufOffset = frag.getOffset();
								len = frag.getLen();
								buf = frag.getBuffer();
							}
						}
					} while (pdone < TS_PACKETLEN && bytesDone < totalLength);

					isFirst = false;
					isFirstAudioPacket = false;

				} while (bytesDone < totalLength);

				// Empties the group so the next audio frame starts a new one with fresh first
				// stamps.
				waitingAAC.clear();
			}

			if (amfPacketType == 9)
			{
				lastVideoTimecode = timecodeIn;

				int codecId = FLVUtils.getVideoCodec(firstByte);

				byte pktData[] = amfPacket.getData();
				int pktSize = amfPacket.getSize();

				// Non-AVC video and AVC NALU packets (second byte 1) are packetized; an AVC
				// sequence header (second byte 0) is only stored, and other AVC packet types are
				// dropped.
				if (codecId != 7 || secondByte == 1)
				{
					int timecodeOffset = FLVUtils.getVideoTimecodeOffset(pktData);
					long dts = timecodeIn * 90;
					// The FLV composition offset separates PTS from DTS; a DTS field is written
					// only when the offset is non-zero. Example: timecode 1000 ms with a 40 ms
					// offset gives DTS 90000 and PTS 93600.
					long pts = (timecodeOffset == 0 ? dts : (timecodeIn + timecodeOffset) * 90);
					boolean writeDTS = (timecodeOffset != 0);

					List<PacketFragment> fragList = new ArrayList<PacketFragment>();
					byte nal[] = new byte[] { 0, 0, 0, 1 };

					int nalUnitCount = 0;

					// NAL units start after the 5-byte FLV video header, each prefixed by a
					// big-endian length whose width comes from the stored AVC configuration (4
					// when none).
					int nalOfs = 5;
					int nalLen = 4;
					if (h264CodecConfigInfo != null)
						nalLen = h264CodecConfigInfo.nalUnitLen;

					boolean hadSPS = false;
					boolean hadPPS = false;
					boolean hadAUD = false;

					int fragCount = 0;
					// Rewrites each length-prefixed NAL unit as a 4-byte start code fragment plus
					// the unit itself. Parsing stops at a zero or negative length or a unit
					// running past the packet end, keeping only the complete units before it.
					while (nalOfs+nalLen <= pktSize)
					{
						int nalUnitLength = BufferUtils.byteArrayToInt(pktData, nalOfs, nalLen);
						int nalUnitStart = nalOfs+nalLen;
						if (nalUnitLength <= 0 || nalUnitStart + nalUnitLength > pktSize)
							break;

						// The NAL type is the low 5 bits of the first unit byte: 7 is SPS, 8 is
						// PPS and 9 is an access unit delimiter, noted to decide what to insert.
						int typeCode = (pktData[nalUnitStart] & 0x1f);
						if(typeCode==7)
							hadSPS = true;
						else if(typeCode==8)
							hadPPS = true;
						else if(typeCode==9)
							hadAUD = true;

						fragList.add(new PacketFragment(nal, 0, nal.length));
						fragList.add(new PacketFragment(pktData, nalUnitStart, nalUnitLength));
						fragCount += nalUnitLength + nal.length;
						nalUnitCount++;

						nalOfs = nalUnitStart + nalUnitLength;
						if (nalOfs >= pktSize)
							break;
					}

					int frameType = FLVUtils.getFrameType(firstByte);

					int offset = 0;
					
					// Without a delimiter, one is built and placed first, with its second byte
					// chosen from the FLV frame type. When the frame already has a delimiter,
					// offset skips its start code and unit so inserted parameter sets land after
					// that first pair.
					if(!hadAUD)
					{
						if(!hadAUD)
						{
							byte[] audData = new byte[] {0,0,0,1,9,80};
							if (frameType == 1)
								audData[5] = (byte) (0x10);
							else if (frameType == 3)
								audData[5] = (byte) (0x50);
							else
								audData[5] = (byte) (0x30);
							
							fragList.add(offset++,new PacketFragment(audData, 0, audData.length));
							fragCount += audData.length;
							nalUnitCount++;
						}
					}
					else
						offset+=2;


					// Keyframes (frame type 1) missing SPS or PPS get them from the stored
					// sequence header, each with its own start code, inserted in order at offset
					// so they precede the frame data.
					if (frameType == 1)
					{
						if(!hadPPS || !hadAUD)
						{
							if (frameType==1 && !hadSPS && h264CodecConfigPart != null && h264CodecConfigPart.sps != null)
							{
								fragList.add(offset++,new PacketFragment(nal, 0, nal.length));
								fragList.add(offset++,new PacketFragment(h264CodecConfigPart.sps, 0, h264CodecConfigPart.sps.length));
								fragCount += h264CodecConfigPart.sps.length + nal.length;
								nalUnitCount++;
							}

							if (frameType==1 && !hadPPS && h264CodecConfigPart != null && h264CodecConfigPart.ppss != null)
							{
								for (byte[] pps : h264CodecConfigPart.ppss)
								{
									fragList.add(offset++, new PacketFragment(nal, 0, nal.length));
									fragList.add(offset++, new PacketFragment(pps, 0, pps.length));
									fragCount += pps.length + nal.length;
									nalUnitCount++;
								}
							}
						}
					}

					// fragCount is the total Annex B byte length of the frame; writeOfs tracks how
					// much of it has been copied across all PES packets.
					if (nalUnitCount > 0)
					{
						int writeOfs = 0;

						PacketFragment pf = fragList.remove(0);
						int fragOffset = 0;
						int bufOffset = pf.getOffset();
						int len = pf.getLen();
						byte[] buf = pf.getBuffer();

						// One PCR value is computed per frame and placed in the first TS packet of
						// every PES packet of that frame.
						long pcrTimecode = nextPCRTimecode();

						int pesCount = 0;

						// 65522 keeps the 16-bit PES length in range: 65522 + 10 + 3 = 65535. A
						// 100000-byte frame thus becomes PES packets of 65522 and 34478 bytes.
						int maxNALULen = 65522;
						if(mpegtsAlwaysSendZeroPacketLen)
							maxNALULen = Integer.MAX_VALUE;

						do
						{
							boolean isFirst = true;
							boolean includePCR = true;
							int pesBytesDone = 0;

							// split the frame into PES packets of at most maxNALULen payload bytes
							int remainingNALUBytes = fragCount - writeOfs;
							// Payload of this PES packet: whatever remains of the frame, capped at
							// maxNALULen.
							if (remainingNALUBytes > maxNALULen)
								remainingNALUBytes = maxNALULen;

							pesCount++;

							// Each PES packet starts a new run of TS packets with the start flag
							// and PCR. The first packet of the frame's first PES also gets the
							// data-alignment bit.
							do
							{
								int pdone = 0;
								lasttimecode = timecode;
								
								allocatePacket(outs, transportTrack, lasttimecode);
								tsWritten += TS_PACKETLEN;
								
								block[pptr + (pdone++)] = (byte) TS_SYNCBYTE;
								block[pptr + (pdone++)] = (byte) ((isFirst ? 0x40 : 0) | ((videoPID >> 8) & 0x1f));
								block[pptr + (pdone++)] = (byte) (videoPID & 0xff);

								if (videoCCounter == -1)
									videoCCounter = 1;
								else
									videoCCounter++;

								block[pptr + (pdone++)] = (byte) (16 + (videoCCounter & 0xf));

								// adaption + payload 
								int pesHeaderLen = (isFirst ? (9 + (writeDTS ? 10 : 5)) : 0);

								int maxPayload = TS_PACKETLEN - pdone - pesHeaderLen;
								if (maxPayload > remainingNALUBytes - pesBytesDone)
									maxPayload = remainingNALUBytes - pesBytesDone;

								if (includePCR)
								{
									block[pptr + 3] |= 0x20;

									int adaptLen = 8;

									int maxPayload2 = TS_PACKETLEN - pdone - pesHeaderLen - adaptLen;
									if (maxPayload2 > remainingNALUBytes - pesBytesDone)
										maxPayload2 = remainingNALUBytes - pesBytesDone;

									int adaptFill = 0;

									if (pdone + maxPayload2 + pesHeaderLen + adaptLen < TS_PACKETLEN)
										adaptFill = TS_PACKETLEN
												- (pdone + maxPayload2 + pesHeaderLen + adaptLen);

									int adaptPayloadSize = adaptLen - 1 + adaptFill;

									block[pptr + (pdone++)] = (byte) (adaptPayloadSize & 0xff);

									// Video adaptation flags: 0x10 for the PCR, 0x80 on the very
									// first video packet, and 0x40 (random access) on keyframes.
									block[pptr + (pdone++)] = (byte) ((isFirstVideoPacket ? 0x90 : 0x10) 
											| (frameType == 1 ? 0x40 : 0));

									byte pcrOut[] = BufferUtils.longToByteArray(pcrTimecode * 90 << 7);

									// base | reserved | ext
									block[pptr + pdone + 4] = (byte) (0x7e + (pcrOut[7] & 0x80));
									block[pptr + pdone + 3] = (byte) (pcrOut[6] & 0xff);
									block[pptr + pdone + 2] = (byte) (pcrOut[5] & 0xff);
									block[pptr + pdone + 1] = (byte) (pcrOut[4] & 0xff);
									block[pptr + pdone + 0] = (byte) (pcrOut[3] & 0xff);
									pdone += 6;

									if (adaptFill > 0)
									{
										System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pdone, adaptFill);
										pdone += adaptFill;
									}

									maxPayload = TS_PACKETLEN - pdone - pesHeaderLen;
									if (maxPayload > remainingNALUBytes - pesBytesDone)
										maxPayload = remainingNALUBytes - pesBytesDone;

								}
								else if (pdone + maxPayload + pesHeaderLen < TS_PACKETLEN)
								{
									int adaptFill = TS_PACKETLEN - (pdone + maxPayload + pesHeaderLen);

									block[pptr + 3] |= 0x20;

									if (adaptFill > 1)
									{
										adaptFill--;
										block[pptr + (pdone++)] = (byte) (adaptFill & 0xff);
										block[pptr + (pdone++)] = 0;
										adaptFill--;
										if (adaptFill > 0)
										{
											System.arraycopy(RTPMPEGTSFill.FILL, 0, block, pptr + pdone, adaptFill);
										}
										pdone += adaptFill;
									}
									else
										block[pptr + (pdone++)] = 0;
								}
								includePCR = false;

								if (isFirst)
								{
									block[pptr + (pdone++)] = 0;
									block[pptr + (pdone++)] = 0;
									block[pptr + (pdone++)] = 1;
									block[pptr + (pdone++)] = videoStreamID; // stream id
									int pesDataHeaderLen = (writeDTS ? 10 : 5);
									// The length covers only this PES packet's share of the frame,
									// not the whole frame.
									int pesLen = remainingNALUBytes + pesDataHeaderLen + 3;
									if(mpegtsAlwaysSendZeroPacketLen)
										pesLen = 0;

									if(pesLen >= 65536)
									{
										System.out.println(FileChunk.getChars(12 + 52, "") +pesLen);
									}
									BufferUtils.intToByteArray(pesLen, block, pptr + pdone, 2);
									pdone += 2;
									
									// 0x80 is the fixed marker bits; 0x04 (data alignment) is
									// added only on the first PES of a frame, where the access
									// unit begins.
									int dataAlignmentIndicator = (pesCount > 1 ? 0x80 : 0x84);

									block[pptr + (pdone++)] = (byte) dataAlignmentIndicator;

									if (writeDTS)
										block[pptr + (pdone++)] = (byte) 0xc0; // PTS and DTS
									else
										block[pptr + (pdone++)] = (byte) 0x80; // PTS only

									// Write PES header length
									block[pptr + (pdone++)] = (byte) pesDataHeaderLen;

									// write PTS
									long ptsOut = pts;
									// Same 5-byte marker-bit encoding as for audio, using the
									// frame's PTS and, when composition offset is non-zero, its
									// DTS with prefix 0x10.
									block[pptr + pdone + 4] = (byte) (((ptsOut & 0x7f) << 1) + 1);
									ptsOut = ptsOut >> 7;
									block[pptr + pdone + 3] = (byte) (ptsOut & 0xff);
									ptsOut = ptsOut >> 8;
									block[pptr + pdone + 2] = (byte) (((ptsOut & 0x7f) << 1) + 1);
									ptsOut = ptsOut >> 7;
									block[pptr + pdone + 1] = (byte) (ptsOut & 0xff);
									ptsOut = ptsOut >> 8;
									block[pptr + pdone + 0] = (byte) (((ptsOut & 0x7) << 1) 
											+ 1 + (writeDTS ? 0x30 : 0x20));
									pdone += 5;


									if (writeDTS)
									{
										// write DTS
										long dtsOut = dts;
										block[pptr + pdone + 4] = (byte) (((dtsOut & 0x7f) << 1) + 1);
										dtsOut = dtsOut >> 7;
										block[pptr + pdone + 3] = (byte) (dtsOut & 0xff);
										dtsOut = dtsOut >> 8;
										block[pptr + pdone + 2] = (byte) (((dtsOut & 0x7f) << 1)
												+ 1);
										dtsOut = dtsOut >> 7;
										block[pptr + pdone + 1] = (byte) (dtsOut & 0xff);
										dtsOut = dtsOut >> 8;
										block[pptr + pdone + 0] = (byte) (((dtsOut & 0x7) << 1)
												+ 1 + (writeDTS ? 0x10 : 0x20));
										pdone += 5;
									}
								}

								// Copies across fragment boundaries until the TS packet is full,
								// this PES packet's share is done, or the frame is exhausted.
								do
								{
									int writeLen = maxPayload;
									if (writeLen > len - fragOffset)
										writeLen = len - fragOffset;

									System.arraycopy(buf, bufOffset + fragOffset, block, pptr + pdone, writeLen);

									fragOffset += writeLen;
									pdone += writeLen;
									writeOfs += writeLen;

									maxPayload -= writeLen;
									pesBytesDone += writeLen;

									if (fragOffset >= len)
									{
										fragOffset = 0;
										if (fragList.size() > 0)
										{
											pf = fragList.remove(0);
											bufOffset = pf.getOffset();
											len = pf.getLen();
											buf = pf.getBuffer();
										}
									}
								} while (pdone < TS_PACKETLEN && pesBytesDone < remainingNALUBytes && writeOfs < fragCount);

								isFirst = false;
								isFirstVideoPacket = false;

							} while (pesBytesDone < remainingNALUBytes && writeOfs < fragCount);


						} while (writeOfs < fragCount);
					}
				}
				else if (secondByte == 0)
				{
					// AVC Sequence Header
					h264CodecConfigPart = H264Utils.breakApartAVCC(pktData, 5, pktSize - 5);
					// Keeps both the split parameter sets for keyframe injection and the decoded
					// configuration whose nalUnitLen governs later parsing.
					h264CodecConfigInfo = H264Utils.decodeAVCC(pktData, 5);
				}
			}
		}

		// Without mpegtsFlushEveryPacket, written packets stay in block until allocatePacket finds
		// it full.
		if (transportTrack != null && tsWritten > 0)
		{
			if (mpegtsFlushEveryPacket)
				flushBlock(outs, transportTrack, false, lasttimecode);
		}

		return tsWritten;
	}

	public int flushPackets(OutputStream outs, IMediaStream stream, RTPTrack rtpTrack)
	{
		return 0;
	}
	
	/**
	 * Records codec ids from a sample packet so writePATAndPMT can pick stream types; for AAC, the
	 * object type from the config packet also feeds that choice.
	 */
	@Override
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet,	AMFPacket configPacket)
	{
		if (packet != null)
		{
			if (packet.getType() == 8)
			{
				audioCodec = FLVUtils.getAudioCodec(packet);
				if(audioCodec == 10 && configPacket != null && configPacket.getSize() > 2)
				{
					byte audioData[] = configPacket.getData();
					if(audioData != null)
					{
						AACFrame aacFrame = AACUtils.decodeAACCodecConfig(audioData, 2);
						if(aacFrame != null)
							audioObjectType = aacFrame.getProfileObjectType();
					}
				}
			}
			else if (packet.getType() == 9)
			{
				videoCodec = FLVUtils.getVideoCodec(packet);
			}
		}
	}

	/**
	 * Describes the stream as a single SDP media entry built from the payload type and the 90 kHz
	 * clock. The same clock is reported as the timescale, so SDP text and describe info stay
	 * consistent.
	 */
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int width, int height)
	{
		StringBuffer sdpBuf = new StringBuffer();

		int sampleRate = 90000;

		try
		{
			sdpBuf.append(Base64.insert("", 59 * 27)+sdpTypeId + Base64.insert("", 35 * 41)+ sampleRate
					+ Base64.insert("", 29 * 37));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(39 * 23, "") +e.toString());
		}

		RTPDescribeInfo describeInfo = new RTPDescribeInfo();
		describeInfo.setSDPStr(sdpBuf.toString());
		describeInfo.setTimescale(sampleRate);
		describeInfo.setSDPTypeId(sdpTypeId);
		return describeInfo;
	}

	/**
	 * Accumulates queued audio fragments, their total byte count and the first and last stamps of
	 * the group until handleAMFPacket writes them as one PES packet.
	 */
	class WaitingAAC
	{
		long firstTimecode = -1;
		long firstTimestamp = -1;
		long lastTimecode = -1;
		long lastTimestamp = -1;
		int frameCount = 0;
		int totalLength = 0;
		List<PacketFragment> fragments = new ArrayList<PacketFragment>();

		/**
		 * Resets the group for reuse; firstTimecode going back to -1 is what makes the next frame
		 * record new first stamps.
		 */
		public void clear()
		{
			firstTimecode = -1;
			lastTimecode = -1;

			frameCount = 0;
			totalLength = 0;

			fragments.clear();
		}
	}

}

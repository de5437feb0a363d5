/*
 * Turns a live stream's AMF packets (type 8 audio, 9 video, 18 data) into chunks handed to an
 * ILiveStreamPacketizerChunkWriter. The two-argument handlePacket can reorder packets through a
 * LiveReceiverPacketSorter. The three-argument handlePacket then drops packets with invalid codecs
 * or backwards timecodes, waits for a video key frame, builds codec info from config packets,
 * smooths AAC and MP3 timestamps and wraps packets in holders. handleHolder passes each holder to
 * handleHolderInternal, which holds packets in savedHolders until the codecs are locked or a chunk
 * boundary is settled, then replays them. setChunkWriter must be called before packets arrive,
 * because codec validity checks and chunk output both go through the writer.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp3.MP3Utils;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.live.LiveReceiverPacketSorter;

import java.util.ArrayList;
import java.util.List;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class LiveStreamPacketizerPacketHandler
{
	/**
	 * Stream mode passed to chunkWriter.startChunk; STREAMMODE_AUDIO is chosen once codecs lock
	 * without a usable video codec, and from then on video holders are refused.
	 */
	public static final int STREAMMODE_AUDIOVIDEO = 1;
	public static final int STREAMMODE_AUDIO = 2;

	protected static final Class<LiveStreamPacketizerPacketHandler> CLASS = LiveStreamPacketizerPacketHandler.class;
	protected static final String CLASSNAME = "";

	/**
	 * Tells handleHolder what to do after one holder is evaluated: saveHolder appends it to
	 * savedHolders, and rebuildSaved replays every saved holder.
	 */
	class HandlerHolderResult
	{
		boolean saveHolder = false;
		boolean rebuildSaved = false;
	}

	/**
	 * When true, the next video key frame, or any allowed packet when there is no valid video
	 * codec, forces a chunk boundary; the flag is cleared at that point.
	 */
	protected boolean didStreamReset = false;
	/**
	 * While true, video packets are dropped until a key frame arrives; a codec config seen
	 * meanwhile is kept in saveVideoCodecConfig.
	 */
	protected boolean waitForKeyFrame = true;

	/**
	 * Millisecond timecodes of the last accepted packet of each type, -1 meaning none yet; a
	 * packet earlier than these is dropped.
	 */
	protected long lastAudioTimecode = -1;
	protected long lastVideoTimecode = -1;

	protected long lastDataTimecode = -1;

	/**
	 * Set from the last AAC config packet and used for its sample rate and samples per frame;
	 * lastAACTimecode counts audio samples, not milliseconds.
	 */
	protected AACFrame aacFrame = null;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	protected int lastMP3SampleRate = -1;
	protected long lastMP3Timecode = -1;

	/**
	 * Group holder that collects audioGroupCount audio holders before they are passed on together;
	 * null when no group is pending.
	 */
	protected LiveStreamPacketizerPacketHolder audioGroupPacket = null;

	/**
	 * Codec ids read from the stream's published codec ids, -1 until known; they are only updated
	 * before codecIsLocked becomes true.
	 */
	protected int videoCodec = -1;
	protected int audioCodec = -1;
	/**
	 * codecLockStartTimecode is the timecode of the first holder seen before the lock, used to
	 * measure waitForCodecTime.
	 */
	protected boolean codecIsLocked = false;
	protected long codecLockStartTimecode = -1;
	protected int streamMode = LiveStreamPacketizerPacketHandler.STREAMMODE_AUDIOVIDEO;

	/**
	 * Holders held back during the codec wait or after a chunk end key; replaced by a new list
	 * after each rebuild.
	 */
	protected List<LiveStreamPacketizerPacketHolder> savedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();

	/**
	 * Values above 1 turn on audio grouping in handlePacket.
	 */
	protected int audioGroupCount = 0;

	/**
	 * Times are in milliseconds of packet timecode, not wall clock; maxSaveHolderSize caps how
	 * many holders may be held back, and maxChunkKeyCount caps key frames per chunk.
	 */
	protected int waitForCodecTime = 9000;
	protected int chunkDurationTarget = 10000;
	protected int chunkDurationTolerance = 500;
	protected int maxSaveHolderSize = 500;
	protected int maxChunkKeyCount = 50;
	/**
	 * When true, the video composition time offset is added to the timecode used for chunk
	 * boundary decisions.
	 */
	protected boolean chunkBreakOnPTS = true;

	/**
	 * Sorting window in milliseconds; zero or less sends packets straight through without the
	 * sorter.
	 */
	protected int packetSortTime = 0;

	protected boolean debugAACTimecodes = false;
	protected boolean debugMP3Timecodes = false;

	/**
	 * Reused for every MP3 packet's header decode; created on the first MP3 packet.
	 */
	protected byte mp3HeaderBuf[] = null;
	protected MP3HeaderData mp3HeaderData = null;

	protected boolean enableDataEvents = true;

	// Chunk
	protected MediaCodecInfoAudio chunkCodecInfoAudio = null;
	/**
	 * Per-chunk state, all reset when a deferred chunk end is sent; the Sent flags make codec info
	 * go to the writer once per chunk.
	 */
	protected boolean chunkCodecInfoAudioSent = false;
	protected MediaCodecInfoVideo chunkCodecInfoVideo = null;
	protected boolean chunkCodecInfoVideoSent = false;
	protected long chunkLastAudioTimecode = -1;
	/**
	 * Timecode of the key frame that will start the next chunk; after it, holders are saved until
	 * audio has reached this time.
	 */
	protected long chunkHitEndKeyTimecode = -1;
	protected boolean chunkHitEndKey = false;
	protected long chunkStartTimecode = -1;
	/**
	 * The stop key timecode is the next multiple of chunkDurationTarget above the chunk's first
	 * key frame: for tspts 23500 and a target of 10000, 23500 / 10000 = 2, plus 1, times 10000
	 * gives 30000.
	 */
	protected long chunkStartKeyTimecode = -1;
	protected long chunkStopKeyTimecode = -1;
	protected long chunkKeyCount = 0;
	protected boolean isChunkOpen = false;
	/**
	 * Chunk ends are deferred: endChunk runs when the next allowed holder is processed, with that
	 * holder's timecode as the stop time.
	 */
	protected boolean sendEndChunk = false;

	// Receives the finished chunks
	protected ILiveStreamPacketizerChunkWriter chunkWriter = null;

	/**
	 * Video config that arrived while waiting for a key frame; it is emitted just before the next
	 * accepted video packet.
	 */
	protected AMFPacket saveVideoCodecConfig = null;

	// Stats/debug
	protected int lastAdjAudioTimecodeBackwardsCount = 0;
	protected int lastAdjVideoTimecodeBackwardsCount = 0;
	protected boolean lastAdjAudioTimecodeWarning = true;
	protected boolean lastAdjVideoTimecodeWarning = true;

	/**
	 * Latest codec info built from config packets (or an MP3 header); every new holder of that
	 * type gets it attached.
	 */
	protected MediaCodecInfoAudio codecInfoAudio = null;
	protected MediaCodecInfoVideo codecInfoVideo = null;

	/**
	 * Replaced on each reset, so packets still held by the previous sorter are no longer fetched
	 * here.
	 */
	protected LiveReceiverPacketSorter packetSorter = new LiveReceiverPacketSorter();

	public LiveStreamPacketizerPacketHandler()
	{
	}

	/**
	 * Clears timestamp and key frame state, then logs the stream's context.
	 */
	public void startStream(IMediaStream stream)
	{
		doStreamReset();
		WMSLoggerFactory.getLogger(CLASS).info(Base64.insert("", 735 / 205) + getContextStr(stream) + "");
	}

	/**
	 * Only the timecode, key frame and sorter state is reset; codec lock, saved holders and chunk
	 * state are kept.
	 */
	public void resetStream(IMediaStream stream)
	{
		doStreamReset();
	}
	
	protected void doStreamReset()
	{
		lastAdjAudioTimecodeBackwardsCount = 0;
		lastAdjVideoTimecodeBackwardsCount = 0;
		lastAdjAudioTimecodeWarning = true;
		lastAdjVideoTimecodeWarning = true;

		lastAudioTimecode = -1;
		lastVideoTimecode = -1;
		waitForKeyFrame = true;
		packetSorter = new LiveReceiverPacketSorter();
	}

	/**
	 * Joins application name, application instance name and stream name for log messages.
	 */
	protected String getContextStr(IMediaStream stream)
	{
		return stream.getStreams().getAppInstance().getApplication().getName() + "" + stream.getStreams().getAppInstance().getName() + "" + stream.getName();
	}

	/*
	 * Add packets into the sorter
	 */
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket)
	{
		// Sorting disabled: each packet is processed the moment it arrives.
		if (packetSortTime <= 0)
		{
			handlePacketSorted(stream, amfPacket);
		}
		else
		{
			// Wall-clock time is the arrival time; the sorter returns whichever packets it
			// releases for this time and window, and they are processed in the returned order.
			long ptime = System.currentTimeMillis();
			packetSorter.addPacket(amfPacket, ptime);
			List<AMFPacket> packetList = packetSorter.getPackets(ptime, packetSortTime);
			if (packetList.size() > 0)
			{
				for (AMFPacket packet : packetList)
				{
					handlePacketSorted(stream, packet);
				}
			}
		}
	}

	public void handlePacketSorted(IMediaStream stream, AMFPacket amfPacket)
	{
		handlePacket(stream, amfPacket, false);
	}

	// packet types: 8 audio, 9 video, 18 data
	public void handlePacket(IMediaStream stream, AMFPacket amfPacket, boolean checkWait)
	{
		// The label lets invalid packets leave the try block early while still reaching the
		// backwards-timecode check after it.
		packetBlock:
		try
		{
			long timecode = amfPacket.getAbsTimecode();
			int packetType = amfPacket.getType();
			int packetSize = amfPacket.getSize();

			// Empty packets carry nothing to inspect and are skipped.
			if (packetSize <= 0)
				break packetBlock;

			boolean allowPacket = true;
			boolean isKeyFrame = false;
			boolean isCodecConfig = false;
			int videoCodecId = -1;
			int audioCodecId = -1;

			// Until codecs lock, each codec id is read from the stream once, as soon as the stream
			// reports it.
			if (!codecIsLocked)
			{
				if (videoCodec == -1)
				{
					int streamVideoCodec = stream.getPublishVideoCodecId();
					if (streamVideoCodec != -1)
					{
						videoCodec = streamVideoCodec;
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(21 - 8, "") + getContextStr(stream) + Base64.insert("", 51 * 13) + FLVUtils.videoCodecToString(streamVideoCodec) + Base64.insert("", 53 * 47) + this.isValidVideoCodec(videoCodec));
					}
				}

				if (audioCodec == -1)
				{
					int streamAudioCodec = stream.getPublishAudioCodecId();
					if (streamAudioCodec != -1)
					{
						audioCodec = streamAudioCodec;
						WMSLoggerFactory.getLogger(CLASS).info(FileChunk.getChars(14 + 71, "") + getContextStr(stream) + FileChunk.getChars(23 - 52, "") + FLVUtils.audioCodecToString(audioCodec) + FileChunk.getChars(518 / 75, "") + this.isValidAudioCodec(audioCodec));
					}
				}
			}

			if (packetType == 9)
			{
				isCodecConfig = FLVUtils.isVideoCodecConfig(amfPacket);
				isKeyFrame = FLVUtils.isVideoKeyFrame(amfPacket);
				videoCodecId = FLVUtils.getVideoCodec(amfPacket.getFirstByte());

				// Packets whose codec the writer rejects are skipped entirely, before any codec
				// info or key frame state changes.
				if (!isValidVideoCodec(videoCodecId))
					break packetBlock;

				if (isCodecConfig)
				{
					switch (videoCodecId)
					{
						case 7: // H.264
							// In an FLV video tag the AVC decoder configuration record starts
							// after five header bytes (codec byte, AVC packet type, three-byte
							// composition time), so it is decoded and copied from offset 5.
							H264CodecConfigInfo h264Config = amfPacket.getSize() > 5 ? H264Utils.decodeAVCC(amfPacket.getData(), 5) : null;
							if (h264Config != null)
							{
								byte[] codecConfigBuf = new byte[amfPacket.getSize() - 5];
								System.arraycopy(amfPacket.getData(), 5, codecConfigBuf, 0, codecConfigBuf.length);

								codecInfoVideo = new MediaCodecInfoVideo();
								codecInfoVideo.setCodecId(7);
								codecInfoVideo.setVideoLevel(h264Config.levelIDC);
								codecInfoVideo.setVideoProfile(h264Config.profileIDC);
								codecInfoVideo.setVideoWidth(h264Config.width);
								codecInfoVideo.setVideoHeight(h264Config.height);
								codecInfoVideo.setDisplayWidth(h264Config.displayWidth);
								codecInfoVideo.setDisplayHeight(h264Config.displayHeight);
								codecInfoVideo.setFrameRate(h264Config.frameRate);
								codecInfoVideo.setCodecConfig(codecConfigBuf);
							}
							break;
						case 8: // WebM track
							byte[] data = amfPacket.getData();
							// Codec id 8 is read as a WebM track header, also starting after five
							// header bytes.
							int pos = 5;
							int len = data.length - pos;
							codecInfoVideo = WebMUtils.webmTrackToVideoCodecConfig(data, pos, len);
							break;
						default:
							break;
					}
				}

				if (waitForKeyFrame)
				{
					// Drop all packets until keyframe is received
					if (isKeyFrame)
					{
						waitForKeyFrame = false;
					}
					else
					{
						allowPacket = false;
						// A config packet before the first key frame is not lost: it is stored and
						// emitted ahead of the first accepted video packet.
						if (isCodecConfig)
							saveVideoCodecConfig = amfPacket;
					}
				}
			}
			else if (packetType == 8)
			{
				isCodecConfig = FLVUtils.isAudioCodecConfig(amfPacket);
				audioCodecId = FLVUtils.getAudioCodec(amfPacket.getFirstByte());

				if (!isValidAudioCodec(audioCodecId))
					break packetBlock;

				if (isCodecConfig)
				{
					switch (audioCodecId)
					{
						case 10: // AAC
							// The AAC AudioSpecificConfig follows the FLV sound byte and the AAC
							// packet type, hence offset 2; at least two config bytes are required.
							aacFrame = amfPacket.getSize() >= 4 ? AACUtils.decodeAACCodecConfig(amfPacket.getData(), 2) : null;
							if (aacFrame != null)
							{
								byte[] codecConfigBuf = new byte[amfPacket.getSize() - 2];
								System.arraycopy(amfPacket.getData(), 2, codecConfigBuf, 0, codecConfigBuf.length);

								codecInfoAudio = new MediaCodecInfoAudio();
								codecInfoAudio.setCodecId(audioCodecId);
								codecInfoAudio.setAudioObjectType(aacFrame.getProfileObjectType());
								codecInfoAudio.setAudioSamplesPerFrame(aacFrame.getSampleCount());
								codecInfoAudio.setAudioChannels(aacFrame.getChannels());
								codecInfoAudio.setAudioSampleFrequency(aacFrame.getSampleRate());
								codecInfoAudio.setCodecConfig(codecConfigBuf);
							}
							break;
						case 9: // WebM track
							byte[] data = amfPacket.getData();
							int pos = 2;
							int len = data.length - pos;
							codecInfoAudio = WebMUtils.webmTrackToAudioCodecConfig(data, pos, len);
							break;
						default:
							break;
					}
				}

				// Handle mp3 configuration when there's no config packet
				if (audioCodecId == 2)
				{
					// Needed only when no codec info exists yet; five bytes covers the FLV sound
					// byte plus the four-byte MPEG audio header at offset 1.
					if (codecInfoAudio == null && amfPacket.getSize() >= 5)
					{
						byte mpegHeader[] = new byte[4];
						MP3HeaderData decodedHeader = new MP3HeaderData();;
						System.arraycopy(amfPacket.getData(), 1, mpegHeader, 0, 4);
						int header = MP3BufferedDecoder.syncHeader((byte) 0, mpegHeader, decodedHeader);
						if (header != 0)
						{
							MP3BufferedDecoder.decodeHeader(header, 0, decodedHeader);

							// mode 3 is single channel
							int channels = 2;
							// Every mode except 3 maps to two channels.
							switch (decodedHeader.h_mode)
							{
								case 0:
									channels = 2;
									break;
								case 1:
									channels = 2;
									break;
								case 2:
									channels = 2;
									break;
								case 3:
									channels = 1;
									break;
							}

							codecInfoAudio = new MediaCodecInfoAudio();
							codecInfoAudio.setCodecId(audioCodecId);
							codecInfoAudio.setAudioObjectType(MP3Utils.layerToObjectType(decodedHeader.h_layer));
							codecInfoAudio.setAudioSamplesPerFrame(MP3BufferedDecoder.samples_per_frame(decodedHeader));
							codecInfoAudio.setAudioChannels(channels);
							codecInfoAudio.setAudioSampleFrequency(MP3BufferedDecoder.frequency(decodedHeader));
						}
					}
				}
			}
			else if (packetType == 18)
			{
				// Data packets earlier than the last accepted data packet are dropped; no warning
				// or count is kept for them.
				if (lastDataTimecode >= 0 && timecode < lastDataTimecode)
				{
					allowPacket = false;
				}
			}
			else
			{
				// Packet types other than 8, 9 and 18 are never passed on.
				allowPacket = false;
			}

			if (allowPacket)
			{
				if (packetType == 9)
				{
					// A backwards video timecode drops the packet without updating
					// lastVideoTimecode.
					if (lastVideoTimecode >= 0 && timecode < lastVideoTimecode)
					{
						if (lastAdjVideoTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(FileChunk.getChars(-22 - -8, "") + getContextStr(stream) + Base64.insert("", 19 * 53) + timecode + "" + lastVideoTimecode);
							lastAdjVideoTimecodeWarning = false;
						}
						lastAdjVideoTimecodeBackwardsCount++;
					}
					else
					{
						lastVideoTimecode = timecode;
						lastAdjVideoTimecodeBackwardsCount = 0;

						if (allowPacket)
						{
							if (saveVideoCodecConfig != null)
							{
								// The saved config takes this packet's timecode so it goes out
								// just ahead of it; PTS is on a 90 kHz clock, so 1000 ms gives
								// 90000.
								LiveStreamPacketizerPacketHolder codecPacketHolder = new LiveStreamPacketizerPacketHolder(saveVideoCodecConfig, 9, videoCodecId, true, timecode, timecode * 90l);
								saveVideoCodecConfig = null;
								handleHolder(codecPacketHolder);
							}

							LiveStreamPacketizerPacketHolder packetHolder = new LiveStreamPacketizerPacketHolder(amfPacket, 9, videoCodecId, isCodecConfig, timecode, (timecode) * 90l);
							packetHolder.setKey(isKeyFrame);
							packetHolder.setCodecInfo(codecInfoVideo);
							handleHolder(packetHolder);
						}
					}
				}
				else if (packetType == 8)
				{
					// Same backwards rule as video, tracked separately for audio.
					if (lastAudioTimecode >= 0 && timecode < lastAudioTimecode)
					{
						if (lastAdjAudioTimecodeWarning)
						{
							WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 63 * 21)
								+ getContextStr(stream) + FileChunk.getChars(-11 - -35, "") + timecode + "" + lastAudioTimecode);
							
							lastAdjAudioTimecodeWarning = false;
						}
						lastAdjAudioTimecodeBackwardsCount++;
					}
					else
					{
						lastAudioTimecode = timecode;
						lastAdjAudioTimecodeBackwardsCount = 0;

						// Default PTS on the 90 kHz clock; the MP3 and AAC branches below may
						// replace it with a sample-based value.
						long pts = (timecode) * 90l;

						if (packetSize >= 5 && audioCodecId == 2)
						{
							if (mp3HeaderBuf == null)
							{
								mp3HeaderBuf = new byte[4];
								mp3HeaderData = new MP3HeaderData();
							}
							System.arraycopy(amfPacket.getData(), 1, mp3HeaderBuf, 0, 4);
							int header = MP3BufferedDecoder.syncHeader((byte) 0, mp3HeaderBuf, mp3HeaderData);
							if (header != 0)
							{
								MP3BufferedDecoder.decodeHeader(header, 0, mp3HeaderData);
								int samples_per_frame = MP3BufferedDecoder.samples_per_frame(mp3HeaderData);
								int frequency = MP3BufferedDecoder.frequency(mp3HeaderData);
								// The first frame, or a sample rate change, restarts the sample
								// counter from the packet timecode.
								if (lastMP3SampleRate != -1 && lastMP3SampleRate == frequency)
								{
									// Sample-based smoothing: at 44100 Hz with 1152 samples per
									// frame and a counter of 44100, the expected count is 45252,
									// about 1026 ms; a packet at 1026 ms has drift 0, so PTS
									// becomes 45252 * 90000 / 44100 = 92351 instead of 1026 * 90 =
									// 92340.
									long expectedTime = lastMP3Timecode + samples_per_frame;
									long expectedNetworkTime = Math.round(expectedTime * 1000.0 / (double) lastMP3SampleRate);
									int drift = (int) Math.abs(expectedNetworkTime - timecode);

									if (debugMP3Timecodes)
										System.out.println(FileChunk.getChars(14 - 2, "") + drift + Base64.insert("", 61 * 41) + expectedNetworkTime + "" + timecode + "" + lastMP3SampleRate);

									// A drift above 1 ms means the stream jumped, so the counter
									// is rebuilt from the timecode and this packet keeps its
									// timecode-based PTS.
									if (drift <= 1)
									{
										pts = Math.round((double) (expectedTime * 90000l) / lastMP3SampleRate);
										lastMP3Timecode = expectedTime;
									}
									else
									{
										// need to reset the mp3 timecode
										lastMP3Timecode = Math.round((double) (timecode * lastMP3SampleRate / 1000.0));
										if (debugMP3Timecodes)
											System.out.println(FileChunk.getChars(19 * 49, "") + lastMP3Timecode);
									}
								}
								else
								{
									lastMP3SampleRate = frequency;
									// need to reset the mp3 timecode
									lastMP3Timecode = Math.round((double) (timecode * lastMP3SampleRate / 1000.0));
								}
							}
						}
						else if(!isCodecConfig && audioCodecId == 10 && aacFrame != null)
						{
							// Same scheme as MP3, using the AAC config: at 48000 Hz with 1024
							// samples per frame and a counter of 48000, the expected count is
							// 49024, about 1021 ms, giving PTS 91920.
							if (lastAACSampleRate != -1 && lastAACSampleRate == aacFrame.getSampleRate())
							{
								long expectedTime = lastAACTimecode + aacFrame.getSampleCount();
								long expectedNetworkTime = Math.round(expectedTime * 1000.0 / (double) lastAACSampleRate);
								int drift = (int) Math.abs(expectedNetworkTime - timecode);

								if (debugAACTimecodes)
									System.out.println(Base64.insert("", 7 - 8) + drift + Base64.insert("", -32 - 43) + expectedNetworkTime + "" + timecode + "" + lastAACSampleRate);

								if (drift <= 1)
								{
									pts = Math.round((double) (expectedTime * 90000l) / lastAACSampleRate);
									lastAACTimecode = expectedTime;
								}
								else
								{
									// need to reset the aac timecode
									lastAACTimecode = Math.round((double) (timecode * lastAACSampleRate / 1000.0));
									if (debugAACTimecodes)
										System.out.println(Base64.insert("", 50 - 19) + lastAACTimecode);
								}
							}
							else
							{
								lastAACSampleRate = aacFrame.getSampleRate();
								// need to reset the aac timecode
								lastAACTimecode = Math.round((double) (timecode * lastAACSampleRate / 1000.0));
							}
						}

						if (allowPacket)
						{
							LiveStreamPacketizerPacketHolder packetHolder = new LiveStreamPacketizerPacketHolder(amfPacket, 8, audioCodecId, isCodecConfig, timecode, pts);
							packetHolder.setCodecInfo(codecInfoAudio);
							// A group takes the timecode and PTS of its first packet; it is passed
							// on only when it reaches audioGroupCount packets, and until then it
							// stays pending.
							if (audioGroupCount > 1)
							{
								if (audioGroupPacket == null)
								{
									audioGroupPacket = new LiveStreamPacketizerPacketHolder(null, 8, audioCodecId, false, timecode, pts);
									audioGroupPacket.setCodecInfo(codecInfoAudio);
								}
								audioGroupPacket.addHolder(packetHolder);
								if (audioGroupPacket.getPacketCount() >= audioGroupCount)
								{
									handleHolder(audioGroupPacket);
									audioGroupPacket = null;
								}
							}
							else
							{
								handleHolder(packetHolder);
							}

						}
					}
				}
				else if (packetType == 18)
				{
					// lastDataTimecode is updated only for data packets that pass the backwards
					// check.
					lastDataTimecode = timecode;
					if (allowPacket)
					{
						// Data holders carry codec -1 and no codec info.
						LiveStreamPacketizerPacketHolder packetHolder = new LiveStreamPacketizerPacketHolder(amfPacket, 18, -1, isCodecConfig, timecode, (timecode) * 90l);
						packetHolder.setKey(isKeyFrame);
						handleHolder(packetHolder);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are logged and swallowed, so one bad packet does not stop the stream.
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(4 + 99, "") + e.toString());
			e.printStackTrace();
		}

		// More than 10 backwards packets of one type without an in-order packet in between forces
		// a reset: the last timecodes are cleared so later packets are accepted again, and video
		// waits for a new key frame.
		if (lastAdjAudioTimecodeBackwardsCount > 10 || lastAdjVideoTimecodeBackwardsCount > 10)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(Base64.insert("", 45 * 55) + getContextStr(stream) + Base64.insert("", 7 * 51) + lastAdjAudioTimecodeBackwardsCount + "" + lastAdjVideoTimecodeBackwardsCount + Base64.insert("", 283 / 68));
			lastAdjAudioTimecodeBackwardsCount = 0;
			lastAdjVideoTimecodeBackwardsCount = 0;
			resetStream(stream);
		}
	}

	/**
	 * Each holder is first judged against the current saved count. On a rebuild every saved
	 * holder, including one just added, is replayed in order with rebuilding true and a saved size
	 * of 0. Those saved again form the new list. A replay cannot start a nested rebuild, because
	 * its rebuildSaved value is ignored.
	 */
	public void handleHolder(LiveStreamPacketizerPacketHolder inPacketHolder)
	{
		try
		{
			HandlerHolderResult result = handleHolderInternal(inPacketHolder, false, savedHolders.size());

			if (result.saveHolder)
				savedHolders.add(inPacketHolder);

			if (result.rebuildSaved)
			{
				List<LiveStreamPacketizerPacketHolder> tmpSavedHolders = new ArrayList<LiveStreamPacketizerPacketHolder>();
				for (LiveStreamPacketizerPacketHolder packetHolder : savedHolders)
				{
					result = handleHolderInternal(packetHolder, true, 0);
					if (result.saveHolder)
						tmpSavedHolders.add(packetHolder);
				}
				savedHolders.clear();
				savedHolders = tmpSavedHolders;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(16 - -5, "") + e.toString());
			e.printStackTrace();
		}

	}

	public HandlerHolderResult handleHolderInternal(LiveStreamPacketizerPacketHolder inPacketHolder, boolean rebuilding, int savedHolderSize)
	{
		HandlerHolderResult result = new HandlerHolderResult();

		// ts drives chunk start and end times; tspts is the same value plus the video composition
		// offset when chunkBreakOnPTS is set.
		long ts = inPacketHolder.getTimecode();
		long tspts = inPacketHolder.getTimecode();
		int packetType = inPacketHolder.getType();

		long offset = 0;
		if (packetType == 9 && inPacketHolder.getPacket() != null)
		{
			offset = FLVUtils.getVideoTimecodeOffset(inPacketHolder.getPacket());
		}

		if (chunkBreakOnPTS)
			tspts += offset;

		// endts marks where this holder's media ends and is used for audio catch-up and
		// duration-based chunk ends.
		long endts = ts + inPacketHolder.getDuration();
		int currentCodec = inPacketHolder.getCodec();

		// Before the lock every holder is saved and the method returns. Locking happens once both
		// codecs are known, or once more than maxSaveHolderSize holders are saved or
		// waitForCodecTime has passed: with a first holder at 0 and the default 9000, a holder at
		// 9001 locks. Locking also requests a rebuild, so the saved holders run through the logic
		// below.
		if (!codecIsLocked)
		{
			boolean ignorePacket = false;
			if (codecLockStartTimecode == -1)
				codecLockStartTimecode = ts;

			if (videoCodec != -1 && audioCodec != -1)
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.rebuildSaved = true;
				ignorePacket = true;
			}
			else if (savedHolderSize <= maxSaveHolderSize && (ts - codecLockStartTimecode) <= waitForCodecTime)
			{
				result.saveHolder = true;
				ignorePacket = true;
			}
			else
			{
				codecIsLocked = true;
				result.saveHolder = true;
				result.rebuildSaved = true;
				ignorePacket = true;
			}

			if (ignorePacket)
			{
				// No usable video: switch to audio only
				if (codecIsLocked && (videoCodec == -1 || !chunkWriter.isPacketizeVideo()))
				{
					streamMode = STREAMMODE_AUDIO;
				}
				return result;
			}
		}

		boolean allowPacket = true;
		// After the lock, holders with invalid codecs are neither written nor saved, and video is
		// refused in audio-only mode.
		if (packetType == 8)
		{
			allowPacket = isValidAudioCodec(currentCodec);
		}
		else if (packetType == 9)
		{
			allowPacket = isValidVideoCodec(currentCodec) && streamMode != LiveStreamPacketizerPacketHandler.STREAMMODE_AUDIO;
		}

		if (allowPacket)
		{
			// A boundary marked earlier is acted on now: the chunk closes at this holder's
			// timecode and every per-chunk field starts over.
			if (sendEndChunk)
			{
				endChunk(ts);
				chunkLastAudioTimecode = -1;
				chunkHitEndKeyTimecode = -1;
				chunkStartTimecode = -1;
				chunkStartKeyTimecode = -1;
				chunkStopKeyTimecode = -1;

				chunkHitEndKey = false;
				chunkCodecInfoAudio = null;
				chunkCodecInfoAudioSent = false;
				chunkCodecInfoVideo = null;
				chunkCodecInfoVideoSent = false;
				chunkKeyCount = 0;
				sendEndChunk = false;
			}

			if (chunkStartTimecode == -1)
			{
				chunkStartTimecode = ts;
			}

			boolean hasChunkDur = false;
			// With both codecs valid, once an end key is hit every later video holder is saved for
			// the next chunk. A key frame ends the chunk if its codec info changed, the key count
			// passed maxChunkKeyCount, time went back before the chunk start, or tspts reached the
			// stop key timecode. That key frame is saved so it can open the next chunk.
			if (isValidVideoCodec(videoCodec) && isValidAudioCodec(audioCodec))
			{
				boolean isKey = false;
				if (packetType == 9)
				{
					if (chunkHitEndKey)
					{
						result.saveHolder = true;
						isKey = inPacketHolder.isKey();
					}
					else if (inPacketHolder.isKey())
					{
						boolean isNewCodecInfo = false;
						MediaCodecInfoVideo currentCodecInfoVideo = (MediaCodecInfoVideo) inPacketHolder.getCodecInfo();
						if (currentCodecInfoVideo != null)
						{
							if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(currentCodecInfoVideo))
								isNewCodecInfo = true;
							if (chunkCodecInfoVideo == null)
								chunkCodecInfoVideo = currentCodecInfoVideo;
						}

						if (didStreamReset)
						{
							isNewCodecInfo = true;
							didStreamReset = false;
						}

						chunkKeyCount++;

						if (chunkStartKeyTimecode < 0)
						{
							chunkStartKeyTimecode = tspts;
							chunkStopKeyTimecode = ((tspts / chunkDurationTarget) + 1) * chunkDurationTarget;
						}

						if (isNewCodecInfo || (chunkKeyCount > maxChunkKeyCount) || ts < chunkStartTimecode || tspts >= chunkStopKeyTimecode)
						{
							chunkHitEndKeyTimecode = ts;
							chunkHitEndKey = true;
							result.saveHolder = true;
						}
					}
				}
				else if (packetType == 8)
				{
					if (chunkCodecInfoAudio == null)
						chunkCodecInfoAudio = (MediaCodecInfoAudio) inPacketHolder.getCodecInfo();
					// Records how far audio has reached, so the chunk can end once audio covers
					// the end key's timecode.
					chunkLastAudioTimecode = endts;
				}


				// The boundary is final once audio reaches the end key time, another key frame
				// arrives while waiting, or too many holders are saved; the audio packet that
				// completes it is held for the next chunk.
				if (chunkHitEndKey && (savedHolderSize > maxSaveHolderSize || isKey || chunkLastAudioTimecode >= chunkHitEndKeyTimecode))
				{
					// we can break on video key on or after the audio packet
					hasChunkDur = true;
					if (packetType == 8)
					{
						result.saveHolder = true;
					}
				}
			}
			else if (isValidVideoCodec(videoCodec))
			{
				if (inPacketHolder.isKey())
				{
					boolean isNewCodecInfo = false;

					MediaCodecInfoVideo currentCodecInfoVideo = (MediaCodecInfoVideo) inPacketHolder.getCodecInfo();
					if (currentCodecInfoVideo != null)
					{
						if (chunkCodecInfoVideo != null && !chunkCodecInfoVideo.equals(currentCodecInfoVideo))
							isNewCodecInfo = true;
						if (chunkCodecInfoVideo == null)
							chunkCodecInfoVideo = currentCodecInfoVideo;
					}

					if (didStreamReset)
					{
						isNewCodecInfo = true;
						didStreamReset = false;
					}

					chunkKeyCount++;

					if (chunkStartKeyTimecode < 0)
					{
						chunkStartKeyTimecode = tspts;
						chunkStopKeyTimecode = ((tspts / chunkDurationTarget) + 1) * chunkDurationTarget;
					}

					if (isNewCodecInfo || (chunkKeyCount > maxChunkKeyCount) || ts < chunkStartTimecode || tspts >= chunkStopKeyTimecode)
					{
						hasChunkDur = true;
						chunkHitEndKeyTimecode = ts;
						chunkHitEndKey = true;
						result.saveHolder = true;
					}
				}
			}
			else
			{
				// No valid video: chunks end by duration. With start 0, target 10000 and a packet
				// at 9980 lasting 23 ms, endts is 10003, so the chunk ends; that packet still goes
				// into the current chunk because it is not saved.
				boolean isNewCodecInfo = false;
				if (didStreamReset)
				{
					isNewCodecInfo = true;
					didStreamReset = false;
				}

				// no valid video codec: end the chunk by duration
				if (isNewCodecInfo || (savedHolderSize > maxSaveHolderSize) || (endts < chunkStartTimecode) || ((endts - chunkStartTimecode) >= chunkDurationTarget))
				{
					hasChunkDur = true;
				}
			}

			// packet is not held back, write it to the open chunk
			if (!result.saveHolder)
			{
				// The chunk is opened lazily on the first holder actually written, using the start
				// timecode captured earlier.
				if (!isChunkOpen)
				{
					startChunk(chunkStartTimecode);
					isChunkOpen = true;
				}

				if (inPacketHolder.getType() == 8 && chunkCodecInfoAudio == null)
					chunkCodecInfoAudio = (MediaCodecInfoAudio) inPacketHolder.getCodecInfo();

				if (chunkCodecInfoAudio != null && !chunkCodecInfoAudioSent)
				{
					chunkWriter.setCodecInfoAudio(chunkCodecInfoAudio);
					chunkCodecInfoAudioSent = true;
				}

				if (chunkCodecInfoVideo != null && !chunkCodecInfoVideoSent)
				{
					chunkWriter.setCodecInfoVideo(chunkCodecInfoVideo);
					chunkCodecInfoVideoSent = true;
				}

				allowPacket = true;
				// The writer can refuse a whole media type; refused holders are dropped, not
				// saved.
				switch (inPacketHolder.getType())
				{
					case 9:
						if (!chunkWriter.isPacketizeVideo())
							allowPacket = false;
						break;
					case 8:
						if (!chunkWriter.isPacketizeAudio())
							allowPacket = false;
						break;
					case 18:
						if (!chunkWriter.isPacketizeData())
							allowPacket = false;
						break;
				}

				if (allowPacket)
					addToChunk(inPacketHolder);
			}

			// The end is only marked here and sent on the next allowed holder. The rebuild replays
			// the saved end key and what followed, and the first of those triggers endChunk and
			// opens the new chunk.
			if (hasChunkDur)
			{
				if (isChunkOpen)
				{
					sendEndChunk = true;
					isChunkOpen = false;
				}
				result.rebuildSaved = true;
			}
		}
		return result;
	}

	/**
	 * Writer calls are kept in protected methods so a subclass can change how chunks are started,
	 * ended or filled.
	 */
	protected void startChunk(long chunkStartTimecode)
	{
		chunkWriter.startChunk(streamMode, videoCodec, audioCodec, chunkStartTimecode);
	}

	protected void endChunk(long chunkStopTimecode)
	{
		chunkWriter.endChunk(chunkStopTimecode);
	}

	protected void addToChunk(LiveStreamPacketizerPacketHolder packetHolder)
	{
		chunkWriter.addToChunk(packetHolder);
	}

	public int getAudioGroupCount()
	{
		return audioGroupCount;
	}

	/**
	 * Values of 0 or 1 send each audio holder on its own.
	 */
	public void setAudioGroupCount(int audioGroupCount)
	{
		this.audioGroupCount = audioGroupCount;
	}

	public int getWaitForCodecTime()
	{
		return waitForCodecTime;
	}

	/**
	 * Measured on packet timecodes from the first holder seen, not on wall-clock time.
	 */
	public void setWaitForCodecTime(int waitForCodecTime)
	{
		this.waitForCodecTime = waitForCodecTime;
	}

	public int getChunkDurationTarget()
	{
		return chunkDurationTarget;
	}

	/**
	 * Must be positive, since it is the divisor in the stop key timecode calculation.
	 */
	public void setChunkDurationTarget(int chunkDurationTarget)
	{
		this.chunkDurationTarget = chunkDurationTarget;
	}

	public int getChunkDurationTolerance()
	{
		return chunkDurationTolerance;
	}

	public void setChunkDurationTolerance(int chunkDurationTolerance)
	{
		this.chunkDurationTolerance = chunkDurationTolerance;
	}

	/**
	 * Must be set before any packet arrives: codec validity and every chunk operation call this
	 * writer.
	 */
	public void setChunkWriter(ILiveStreamPacketizerChunkWriter chunkWriter)
	{
		this.chunkWriter = chunkWriter;
	}

	public boolean isDebugAACTimecodes()
	{
		return debugAACTimecodes;
	}

	public void setDebugAACTimecodes(boolean debugAACTimecodes)
	{
		this.debugAACTimecodes = debugAACTimecodes;
	}

	public int getMaxSaveHolderSize()
	{
		return maxSaveHolderSize;
	}

	public void setMaxSaveHolderSize(int maxSaveHolderSize)
	{
		this.maxSaveHolderSize = maxSaveHolderSize;
	}

	public boolean isDebugMP3Timecodes()
	{
		return debugMP3Timecodes;
	}

	public void setDebugMP3Timecodes(boolean debugMP3Timecodes)
	{
		this.debugMP3Timecodes = debugMP3Timecodes;
	}

	public int getMaxChunkKeyCount()
	{
		return maxChunkKeyCount;
	}

	public void setMaxChunkKeyCount(int maxChunkKeyCount)
	{
		this.maxChunkKeyCount = maxChunkKeyCount;
	}

	public int getPacketSortTime()
	{
		return packetSortTime;
	}

	/**
	 * Zero or less disables sorting; a positive value delays packets by up to this window.
	 */
	public void setPacketSortTime(int packetSortTime)
	{
		this.packetSortTime = packetSortTime;
	}

	public boolean isChunkBreakOnPTS()
	{
		return chunkBreakOnPTS;
	}

	/**
	 * Affects only chunk boundary decisions; holders keep their own timecodes and PTS.
	 */
	public void setChunkBreakOnPTS(boolean chunkBreakOnPTS)
	{
		this.chunkBreakOnPTS = chunkBreakOnPTS;
	}

	public boolean isEnableDataEvents()
	{
		return this.enableDataEvents;
	}

	public void setEnableDataEvents(boolean val)
	{
		this.enableDataEvents = val;
	}

	/**
	 * The writer decides which codecs are accepted; packets with a rejected codec are dropped in
	 * handlePacket.
	 */
	protected boolean isValidAudioCodec(int codecId)
	{
		return chunkWriter.isValidAudioCodec(codecId);
	}

	protected boolean isValidVideoCodec(int codecId)
	{
		return chunkWriter.isValidVideoCodec(codecId);
	}

}

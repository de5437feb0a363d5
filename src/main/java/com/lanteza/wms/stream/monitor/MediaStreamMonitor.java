/*
 * Tracks the health of one media stream by reading its queue of play packets each time monitor()
 * runs and reducing what it finds to a single integer health state. Each pass handles only packets
 * whose sequence numbers follow the last one seen. It checks timecode jumps for audio, video and
 * data packets and the gap between the latest audio and video timecodes, and records the
 * wall-clock time of the pass that last saw each kind. A fixed priority order then picks one
 * state: stream start and stream timeouts first, then video and audio timeouts, then tolerance
 * breaches. Configuration, counters and state are guarded by one lock object, which monitor(),
 * reset() and the getters and setters take; a stream must be supplied through init() or
 * setStream() before a pass reads any packets.
 */
package com.lanteza.wms.stream.monitor;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.util.List;

/**
 * This class checks the health of an IMediaStream instance by reviewing
 * the stream propertises and packet content of the IMediaStream.
 */
public class MediaStreamMonitor
{
	// track if we should log status on each monitor interval
	public boolean debugLog=false;

	//
	// Stream Health State Constants
	//

	// Stream is in a healty monitoring state
	public static final int MONITORSTATE_HEALTHY = 0;

	// Monitoring has not been started or was reset
	public static final int MONITORSTATE_NOTSTARTED = 1;

	// Stream startup timeout reached
	public static final int MONITORSTATE_STREAMSTARTUPTIMEOUT = 2;

	// Stream has new packets timeout reached
	public static final int MONITORSTATE_STREAMTIMEOUT = 3;

	// Video timecode negative tolerance reached
	public static final int MONITORSTATE_VIDEOOUTOFNEGTOLERANCE = 4;

	// Video timecode positive tolerance reached
	public static final int MONITORSTATE_VIDEOOUTOFPOSTOLERANCE = 5;

	// Audio timecode negative tolerance reached
	public static final int MONITORSTATE_AUDIOOUTOFNEGTOLERANCE = 6;

	// Audio timecode positive tolerance reached
	public static final int MONITORSTATE_AUDIOOUTOFPOSTOLERANCE = 7;

	// Data timecode negative tolerance reached
	public static final int MONITORSTATE_DATAOUTOFNEGTOLERANCE = 8;

	// Data timecode positive tolerance reached
	public static final int MONITORSTATE_DATAOUTOFPOSTOLERANCE = 9;

	// Audio/video sync tolerance reached
	public static final int MONITORSTATE_AVSYNCOUTOFTOLERANCE = 10;

	// Video start timeout reached
	public static final int MONITORSTATE_VIDEOSTARTUPTIMEOUT = 11;
	
	// Video timeout reached
	public static final int MONITORSTATE_VIDEOTIMEOUT = 12;

	// Audio start timeout reached
	public static final int MONITORSTATE_AUDIOSTARTUPTIMEOUT = 13;
	
	// Audio timeout reached
	public static final int MONITORSTATE_AUDIOTIMEOUT = 14;
	
	// Lock object for thread safe access to stats, config and control vars
	protected Object lock = new Object();

	// Stream instance to monitor
	protected IMediaStream stream = null;

	// Current health state
	protected int healthState = MONITORSTATE_NOTSTARTED;

	// Feed monitoring
	protected long lastSeq = -1L;
	/**
	 * Last absolute timecode processed for each packet type, or -1 if none yet since start or
	 * reset; the next packet of the same type is measured against it.
	 */
	protected long lastVideoTC = -1L;
	protected long lastAudioTC = -1L;
	protected long lastDataTC = -1L;
	/**
	 * Wall-clock millis of the monitor pass that last processed a packet of each type, not the
	 * packet's own arrival time; lastNewPacketsRT is the pass that last saw any new packet, and
	 * the timeout checks measure from these.
	 */
	protected long lastVideoRT = -1L;
	protected long lastAudioRT = -1L;
	protected long lastDataRT = -1L;
	protected long lastNewPacketsRT = -1L;

	// Monitoring times
	protected long firstMonitorTC = -1L;
	/**
	 * firstMonitorTC is set on the first pass after construction or reset and anchors the start
	 * timeouts; lastMonitorTC only feeds the interval between passes that the debug line reports.
	 */
	protected long lastMonitorTC = -1L;

	// True if a packet has ever arrived
	protected boolean isStreamStarted = false;

	// Count of out of range timecodes
	protected int audioOutOfToleranceCount = 0;
	/**
	 * Cumulative counters cleared only by reset(); they grow on every breach even while the
	 * matching enable flag is off.
	 */
	protected int videoOutOfToleranceCount = 0;
	protected int dataOutOfToleranceCount = 0;
	protected int avSyncOutOfToleranceCount = 0;

	// Stream monitor config
	protected int streamMonitorStreamStartTimeout = 20000;
	/**
	 * Timeouts in milliseconds; each check requires a value above 0, so 0 or less turns it off.
	 * The start timeout is measured from firstMonitorTC, the stream timeout from lastNewPacketsRT.
	 */
	protected int streamMonitorStreamTimeout = 12000;
	
	/**
	 * Per-track timeouts default to 0, so these checks stay off until a setter gives them a
	 * positive value.
	 */
	protected int streamMonitorVideoStartTimeout = 0;
	protected int streamMonitorVideoTimeout = 0;
	protected int streamMonitorAudioStartTimeout = 0;
	protected int streamMonitorAudioTimeout = 0;
	
	/**
	 * The enable flag only decides whether a breach changes the health state; deltas are still
	 * checked and counted. For example, with lastVideoTC 1000, a new video timecode of 4500 gives
	 * +3500 > 3000 and breaches, and one of 400 gives -600 < -500 and breaches.
	 */
	protected boolean streamMonitorVideoTCToleranceEnable = false;
	protected int  streamMonitorVideoTCPosTolerance = 3000;
	protected int  streamMonitorVideoTCNegTolerance = -500;

	protected boolean streamMonitorAudioTCToleranceEnable = false;
	protected int streamMonitorAudioTCPosTolerance = 3000;
	protected int streamMonitorAudioTCNegTolerance = -500;

	protected boolean streamMonitorDataTCToleranceEnable = false;
	protected int streamMonitorDataTCPosTolerance = 3000;
	protected int streamMonitorDataTCNegTolerance = -500;
	
	/**
	 * Compared with the absolute gap between the latest video and audio timecodes; video 10000 and
	 * audio 8200 give 1800 > 1500, which is out of sync.
	 */
	protected boolean streamMonitorAVSyncToleranceEnable = false;
	protected int streamMonitorAVSyncTolerance = 1500;

	/**
	 * Default call to init the monitor for use
	 * 
	 * @param stream Stream to monitor
	 */
	public void init(IMediaStream stream)
	{
		// Assigned without taking the lock and without clearing counters or baselines.
		this.stream = stream;

		// debugLog is only ever switched on here; when set, every monitor() pass logs a line of
		// stats.
		if (WMSLoggerFactory.getLogger(MediaStreamMonitor.class).isDebugEnabled())
			debugLog = true;
	}

	public Object getLock()
	{
		return lock;
	}

	public void close()
	{
		// With no stream, later passes read no packets, so the state can then change only through
		// the timeout checks.
		stream = null;
	}

	/**
	 * Reset monitoring stats 
	 */
	private final void resetTrackingState()
	{
		// Clears only the sequence and timecode baselines, leaving counters, firstMonitorTC and
		// the health state as they are; monitor() calls it when its position can no longer be
		// matched to the queue, so the next packet of each type starts a fresh baseline.
		lastSeq = -1L;
		lastVideoTC = -1L;
		lastAudioTC = -1L;
		lastDataTC = -1L;
		lastVideoRT = -1L;
		lastAudioRT = -1L;
		lastDataRT = -1L;
		lastNewPacketsRT = -1L;
	}

	/**
	 * Reset monitoring state to the default values
	 */
	public void reset()
	{
		// Logged before taking the lock.
		WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(Base64.insert("",
			55 * 51) + getStreamContext() + "");

		synchronized(lock)
		{
			// Back to NOTSTARTED with isStreamStarted false, so a pass must see packets again
			// before the state can become HEALTHY, and the start timers restart from the next
			// pass.
			healthState = MONITORSTATE_NOTSTARTED;

			resetTrackingState();

			firstMonitorTC = -1L;
			lastMonitorTC = -1L;
			isStreamStarted = false;

			audioOutOfToleranceCount = 0;
			videoOutOfToleranceCount = 0;
			dataOutOfToleranceCount = 0;
			avSyncOutOfToleranceCount = 0;
		}
	}

	/**
	 * Get a string for logging stream information
	 * 
	 * @return String describing the stream context for logging purposes
	 */
	private final String getStreamContext()
	{
		// Falls back to a fixed string when no stream is attached, so logging still works after
		// close().
		return stream == null ? FileChunk.getChars(17 
				- 44, "") : stream.getContextStr();
	}

	/**
	 * Run the monitor and update the healthState to the current state
	 */
	public void monitor()
	{
		// One clock reading for the whole pass; every RT field updated during this pass gets this
		// same value.
		long monitorTC = System.currentTimeMillis();

		long monitorDiffMS = 0L;

		// Stays 0 on the first pass and on the first pass after reset.
		if (lastMonitorTC > 0L)
			monitorDiffMS = monitorTC - lastMonitorTC;

		lastMonitorTC = monitorTC;

		if (firstMonitorTC < 0L)
			firstMonitorTC = monitorTC;

		// Range of sequence numbers handled this pass, used only in the debug line; -1 when
		// nothing new was processed.
		long firstSeqProcessedPackets = -1L;
		long lastSeqProcessedPackets = -1L;

		// Any exception ends the pass with an error log; fields already updated before it keep
		// their new values.
		try
		{
			// reset state
			boolean hasPlayData = false;
			boolean hasNewPackets = false;
			boolean audioOutOfNegTolerance = false;
			boolean audioOutOfPosTolerance = false;
			boolean videoOutOfNegTolerance = false;
			boolean videoOutOfPosTolerance = false;
			boolean dataOutOfNegTolerance = false;
			boolean dataOutOfPosTolerance = false;
			boolean avSyncOutOfTolerance = false;
			int playFeedCount = 0;
			int audioCount = 0;
			int videoCount = 0;
			int dataCount = 0;

			long debugLastAudioTC = 0;
			long debugLastVideoTC = 0;
			long debugLastDataTC = 0;

			// The whole pass runs under the lock so setters and getters cannot interleave with it.
			synchronized(lock)
			{
				// loop over all play packets
				if (stream != null)
				{
					// get the list of play packets
					List<AMFPacket> playPackets = stream.getPlayPackets();

					// A null or empty list leaves hasPlayData and hasNewPackets false.
					if (playPackets != null)
					{
						int playOrigin = 0;

						// get our play queue size
						int playFeedSize = playPackets.size();

						if (playFeedSize > 0)
						{
							// Set whenever the queue is non-empty, even if no packet in it is new;
							// this is what marks the stream as started.
							hasPlayData = true;

							// get the last packet to process
							AMFPacket lastPacket = playPackets.get(playFeedSize - 1);

							// Assumes consecutive sequence numbers. With 10 queued packets, the
							// newest at seq 105 and lastSeq 102, origin is 10 - 3 = 7, so indexes
							// 7 to 9 (seqs 103 to 105) are processed; with lastSeq 105, origin is
							// 10 and nothing is. On the first pass lastSeq is -1, so origin stays
							// 0 and the whole queue is read.
							if (lastSeq >= 0L)
							{
								// calculate where we should start
								playOrigin = (int) (playFeedSize - (lastPacket.getSeq() - lastSeq));

							}

							// if we have old data reset and start at zero
							if (playOrigin < 0)
							{
								// reset monitoring values
								resetTrackingState();

								// process all packets in the queue
								playOrigin = 0;
							}

							// process any new packets
							for(int i=playOrigin; i<playFeedSize; i++)
							{
								AMFPacket playPacket = playPackets.get(i);

								// Advanced per packet so the next pass resumes right after the
								// last one handled here.
								lastSeq = playPacket.getSeq();

								playFeedCount++;

								int pktType = playPacket.getType();

								long pktTC = playPacket.getAbsTimecode();

								if (firstSeqProcessedPackets < 0L)
									firstSeqProcessedPackets = lastSeq;

								lastSeqProcessedPackets = lastSeq;

								// Only types 8, 9, 15 and 18 are checked; any other type still
								// counts toward playFeedCount and advances lastSeq.
								switch (pktType)
								{
								case 8: // audio
									// The first packet of a type after start or reset only sets
									// the baseline. The positive branch is tested first, so one
									// delta counts as at most one breach, and the debug value
									// keeps the delta of the latest breach in this pass.
									if (lastAudioTC >= 0L)
									{
										// check positive and negative tolerance
										if (pktTC - lastAudioTC > streamMonitorAudioTCPosTolerance)
										{
											debugLastAudioTC = pktTC - lastAudioTC;

											audioOutOfPosTolerance = true;

											audioOutOfToleranceCount++;											
										}
										else if (pktTC - lastAudioTC < streamMonitorAudioTCNegTolerance)
										{
											debugLastAudioTC = pktTC - lastAudioTC;

											audioOutOfNegTolerance = true;

											audioOutOfToleranceCount++;											
										}
									}

									// The baseline moves even after a breach, so a single jump is
									// flagged once: 1000 then 5000 breaches, but 5040 is then
									// measured against 5000 and passes.
									lastAudioTC = pktTC;

									lastAudioRT = monitorTC;

									audioCount++;

									break;

								case 9: // video
									if (lastVideoTC >= 0L)
									{
										// check positive and negative tolerance
										if (pktTC - lastVideoTC > streamMonitorVideoTCPosTolerance)
										{
											debugLastVideoTC = pktTC - lastVideoTC;

											videoOutOfPosTolerance = true;

											videoOutOfToleranceCount++;											
										}
										else if (pktTC - lastVideoTC < streamMonitorVideoTCNegTolerance)
										{
											debugLastVideoTC = pktTC - lastVideoTC;

											videoOutOfNegTolerance = true;

											videoOutOfToleranceCount++;											
										}
									}

									lastVideoTC = pktTC;

									lastVideoRT = monitorTC;

									videoCount++;

									break;

								case 15: // data
								case 18:
									// Both types share one baseline, so a 15 packet followed by an
									// 18 packet are compared with each other.
									if (lastDataTC >= 0L)
									{
										// check positive and negative tolerance
										if (pktTC - lastDataTC > streamMonitorDataTCPosTolerance)
										{
											debugLastDataTC = pktTC - lastDataTC;

											dataOutOfPosTolerance = true;

											dataOutOfToleranceCount++;											
										}
										else if (pktTC - lastDataTC < streamMonitorDataTCNegTolerance)
										{
											debugLastDataTC = pktTC - lastDataTC;

											dataOutOfNegTolerance = true;

											dataOutOfToleranceCount++;											
										}
									}

									lastDataTC = pktTC;

									lastDataRT = monitorTC;

									dataCount++;

									break;
								}

								// if we have audio & video check a/v sync
								if (lastVideoTC >= 0L && lastAudioTC >= 0L)
								{
									// check for updates on audio or video only
									if (pktType == 9 || pktType == 8)
									{
										long avTCDiff = Math.abs(lastVideoTC - lastAudioTC);

										// if there is a updated timecode check the difference
										if (avTCDiff > streamMonitorAVSyncTolerance)
										{
											avSyncOutOfTolerance = true;

											avSyncOutOfToleranceCount++;											
										}
									}
								}
							}

							// Reached only with a non-empty queue; otherwise hasNewPackets keeps
							// its false default.
							if (playFeedCount > 0)
								hasNewPackets = true;
							else
								hasNewPackets = false;
						}
					}
				}

				// initial stream connection
				int newHealthState = -1;

				// Once packets are seen, isStreamStarted stays true until reset(). Without
				// packets, with a 20000 ms start timeout and 21000 ms since the first pass, the
				// state becomes STREAMSTARTUPTIMEOUT.
				if (!isStreamStarted)
				{
					if (hasPlayData) 
					{
						isStreamStarted = true;
					}
					// stream startup timeout
					else if ((monitorTC - firstMonitorTC) > streamMonitorStreamStartTimeout && streamMonitorStreamStartTimeout > 0)
					{
						newHealthState = MONITORSTATE_STREAMSTARTUPTIMEOUT;
					}
				}

				// With a 12000 ms stream timeout, new packets last seen at 50000 and now 62500,
				// the 12500 ms gap sets STREAMTIMEOUT and skips all the checks below.
				if (newHealthState < 0 && isStreamStarted)
				{
					// new packets received
					if (hasNewPackets) 
					{
						lastNewPacketsRT = monitorTC;
					}
					// stream timeout
					else if ((monitorTC - lastNewPacketsRT) > streamMonitorStreamTimeout && streamMonitorStreamTimeout > 0)
					{
						newHealthState = MONITORSTATE_STREAMTIMEOUT;
					}

					// if there is no alternative issue detected
					if (newHealthState < 0)
					{
						// if video has not started
						if (lastVideoTC < 0)
						{
							// check for video start timeout
							if (streamMonitorVideoStartTimeout > 0 && (monitorTC - firstMonitorTC) > streamMonitorVideoStartTimeout)
								newHealthState = MONITORSTATE_VIDEOSTARTUPTIMEOUT;
						}
						else
						{
							// if no new video packets are processed
							if (videoCount <= 0)
							{
								// video timeout
								if (streamMonitorVideoTimeout > 0 && (monitorTC - lastVideoRT) > streamMonitorVideoTimeout)
									newHealthState = MONITORSTATE_VIDEOTIMEOUT;						
							}
						}

						// if there is no alternative issue detected
						if (newHealthState < 0)
						{
							// if audio has not started
							if (lastAudioTC < 0)
							{
								// check for audio start timeout
								if (streamMonitorAudioStartTimeout > 0 && (monitorTC - firstMonitorTC) > streamMonitorAudioStartTimeout)
									newHealthState = MONITORSTATE_AUDIOSTARTUPTIMEOUT;						
							}
							else
							{
								// if no new audio packets are processed
								if (audioCount <= 0)
								{
									// audio timeout
									if (streamMonitorAudioTimeout > 0 && (monitorTC - lastAudioRT) > streamMonitorAudioTimeout)
										newHealthState = MONITORSTATE_AUDIOTIMEOUT;						
								}
							}

							// if there is no alternative issue detected
							if (newHealthState < 0)
							{
								// Video, audio, data and A/V sync are tested in that order and
								// each match overwrites the last, so the last enabled breach wins,
								// and within a type a negative breach wins over a positive one.
								// With video positive and A/V sync both breached and enabled, the
								// result is AVSYNCOUTOFTOLERANCE.
								if (streamMonitorVideoTCToleranceEnable)
								{
									if (videoOutOfNegTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFNEGTOLERANCE;
									else if (videoOutOfPosTolerance)
										newHealthState = MONITORSTATE_VIDEOOUTOFPOSTOLERANCE;							
								}

								if (streamMonitorAudioTCToleranceEnable)
								{
									if (audioOutOfNegTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFNEGTOLERANCE;
									else if (audioOutOfPosTolerance)
										newHealthState = MONITORSTATE_AUDIOOUTOFPOSTOLERANCE;							
								}

								if (streamMonitorDataTCToleranceEnable)
								{
									if (dataOutOfNegTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFNEGTOLERANCE;
									else if (dataOutOfPosTolerance)
										newHealthState = MONITORSTATE_DATAOUTOFPOSTOLERANCE;							
								}

								if (streamMonitorAVSyncToleranceEnable)
								{
									if (avSyncOutOfTolerance)
										newHealthState = MONITORSTATE_AVSYNCOUTOFTOLERANCE;
								}
							}
						}
					}
				}

				// A pass with no problem does not clear an earlier problem state; only NOTSTARTED
				// moves to HEALTHY here, so after reset() the first clean pass with packets
				// reports HEALTHY.
				if (newHealthState >= 0)
					healthState = newHealthState;
				else if (healthState == MONITORSTATE_NOTSTARTED && isStreamStarted)
					healthState = MONITORSTATE_HEALTHY;

				// Builds one line of this pass's statistics and logs it at info level.
				if (debugLog)
				{
					// get the current stream properties
					StringBuffer debugStr = new StringBuffer();

					debugStr.append(Base64.insert("", 55 
							+ 49) + getStreamContext() + FileChunk.getChars(1210 / 220, ""));

					debugStr.append(Base64.insert("", 365
							/ 101) + monitorDiffMS);

					debugStr.append(Base64.insert("", 325
							/ 75) + firstSeqProcessedPackets + "" + lastSeqProcessedPackets + "" + lastSeq);

					debugStr.append(FileChunk.getChars(541 / 98
							, "") + healthState);

					debugStr.append(Base64.insert("", 115 
							+ 3) + playFeedCount + "" + audioCount + "" + videoCount + "" + dataCount);

					debugStr.append(Base64.insert("", 118 - 109)
							+ audioOutOfToleranceCount + "" + streamMonitorAudioTCToleranceEnable + "" + debugLastAudioTC);

					debugStr.append(Base64.insert("", 651 / 137)
							+ videoOutOfToleranceCount + "" + streamMonitorVideoTCToleranceEnable + "" + debugLastVideoTC);

					debugStr.append(FileChunk.getChars(353 / 56
							, "") + dataOutOfToleranceCount + "" + streamMonitorDataTCToleranceEnable + "" + debugLastDataTC);

					debugStr.append(FileChunk.getChars(117 - 69
							, "") + avSyncOutOfToleranceCount + "" + streamMonitorAVSyncToleranceEnable);

					// log the stats
					WMSLoggerFactory.getLogger(MediaStreamMonitor.class).info(debugStr.toString());
				}
			}
		}
		catch (Exception e)
		{
			// log the exception
			WMSLoggerFactory.getLogger(MediaStreamMonitor.class).error(FileChunk.getChars(935 / 211
				, "") + e.toString());
		}
	}

	public int getHealthState()
	{
		// Read under the lock so callers get a value from a finished pass.
		int retState = MONITORSTATE_NOTSTARTED;
		synchronized(lock)
		{
			retState = healthState;
		}

		return retState;
	}

	/**
	 * Any state outside the cases below returns the label assigned before the switch.
	 */
	public static String healthStateToName(int state)
	{
		String retName = FileChunk.getChars(294 / 80, "");

		switch(state)
		{
		case MediaStreamMonitor.MONITORSTATE_HEALTHY:
			retName = FileChunk.getChars(923 / 233, "");
			break;

		case MediaStreamMonitor.MONITORSTATE_NOTSTARTED:
			retName = Base64.insert("", 10 + 125);
			break;

		case MediaStreamMonitor.MONITORSTATE_STREAMSTARTUPTIMEOUT:
			retName = FileChunk.getChars(-60 - -58, "");
			break;

		case MediaStreamMonitor.MONITORSTATE_STREAMTIMEOUT:
			retName = Base64.insert("", -7 - -34);
			break;

		case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFNEGTOLERANCE:
			retName = FileChunk.getChars(-31 - -21, "");
			break;

		case MediaStreamMonitor.MONITORSTATE_VIDEOOUTOFPOSTOLERANCE:
			retName = FileChunk.getChars(1460 / 248, "");
			break;

		case MediaStreamMonitor.MONITORSTATE_VIDEOSTARTUPTIMEOUT:
			retName = Base64.insert("", 13 * 27);
			break;

		case MediaStreamMonitor.MONITORSTATE_VIDEOTIMEOUT:
			retName = FileChunk.getChars(119 + 14, "");
			break;

		case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFNEGTOLERANCE:
			retName = Base64.insert("", -27 - -49);
			break;

		case MediaStreamMonitor.MONITORSTATE_AUDIOOUTOFPOSTOLERANCE:
			retName = Base64.insert("", 47 * 51);
			break;

		case MediaStreamMonitor.MONITORSTATE_AUDIOSTARTUPTIMEOUT:
			retName = Base64.insert("", 63 * 45);
			break;

		case MediaStreamMonitor.MONITORSTATE_AUDIOTIMEOUT:
			retName = Base64.insert("", 37 * 25);
			break;

		case MediaStreamMonitor.MONITORSTATE_DATAOUTOFNEGTOLERANCE:
			retName = Base64.insert("", 81 - 17);
			break;

		case MediaStreamMonitor.MONITORSTATE_DATAOUTOFPOSTOLERANCE:
			retName = Base64.insert("", 603 / 147);
			break;

		case MediaStreamMonitor.MONITORSTATE_AVSYNCOUTOFTOLERANCE:
			retName = FileChunk.getChars(-24 - 9, "");
			break;
		}

		return retName;
	}

	public int getStreamMonitorStreamStartTimeout()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorStreamStartTimeout;
		}

		return retVal;
	}

	/**
	 * Like the other setters, this takes the lock, so a new value applies from the next monitor
	 * pass rather than partway through one.
	 */
	public void setStreamMonitorStreamStartTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorStreamStartTimeout = value;
		}
	}

	public int getStreamMonitorStreamTimeout()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorStreamTimeout;
		}

		return retVal;
	}

	public void setStreamMonitorStreamTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorStreamTimeout = value;
		}
	}

	public boolean isStreamMonitorVideoTCToleranceEnable()
	{
		boolean retVal = false;

		synchronized(lock)
		{
			retVal = streamMonitorVideoTCToleranceEnable;
		}

		return retVal;
	}

	public void setStreamMonitorVideoTCToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCToleranceEnable = value;
		}
	}

	public int getStreamMonitorVideoTCPosTolerance()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorVideoTCPosTolerance;
		}

		return retVal;
	}

	/**
	 * Milliseconds, compared with a strict greater-than against the forward timecode delta.
	 */
	public void setStreamMonitorVideoTCPosTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCPosTolerance = value;
		}
	}

	public int getStreamMonitorVideoTCNegTolerance()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorVideoTCNegTolerance;
		}

		return retVal;
	}

	/**
	 * Expected to be negative; a positive value such as 100 would flag a small forward step of 50
	 * as a negative breach, since the positive test fails first.
	 */
	public void setStreamMonitorVideoTCNegTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTCNegTolerance = value;
		}
	}

	public boolean isStreamMonitorAudioTCToleranceEnable()
	{
		boolean retVal = false;

		synchronized(lock)
		{
			retVal = streamMonitorAudioTCToleranceEnable;
		}

		return retVal;
	}

	public void setStreamMonitorAudioTCToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCToleranceEnable = value;
		}
	}

	public int getStreamMonitorAudioTCPosTolerance()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorAudioTCPosTolerance;
		}

		return retVal;
	}

	public void setStreamMonitorAudioTCPosTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCPosTolerance = value;
		}
	}

	public int getStreamMonitorAudioTCNegTolerance()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorAudioTCNegTolerance;
		}

		return retVal;
	}

	public void setStreamMonitorAudioTCNegTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTCNegTolerance = value;
		}
	}

	public boolean isStreamMonitorDataTCToleranceEnable()
	{
		boolean retVal = false;

		synchronized(lock)
		{
			retVal = streamMonitorDataTCToleranceEnable;
		}

		return retVal;
	}

	public void setStreamMonitorDataTCToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorDataTCToleranceEnable = value;
		}
	}

	public int getStreamMonitorDataTCPosTolerance()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorDataTCPosTolerance;
		}

		return retVal;
	}

	public void setStreamMonitorDataTCPosTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorDataTCPosTolerance = value;
		}
	}

	public int getStreamMonitorDataTCNegTolerance()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorDataTCNegTolerance;
		}

		return retVal;
	}

	public void setStreamMonitorDataTCNegTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorDataTCNegTolerance = value;
		}
	}

	public boolean isStreamMonitorAVSyncToleranceEnable()
	{
		boolean retVal = false;

		synchronized(lock)
		{
			retVal = streamMonitorAVSyncToleranceEnable;
		}

		return retVal;
	}

	public void setStreamMonitorAVSyncToleranceEnable(boolean value)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncToleranceEnable = value;
		}
	}

	public int getStreamMonitorAVSyncTolerance()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorAVSyncTolerance;
		}

		return retVal;
	}

	/**
	 * Compared with a strict greater-than against the absolute A/V gap.
	 */
	public void setStreamMonitorAVSyncTolerance(int value)
	{
		synchronized(lock)
		{
			streamMonitorAVSyncTolerance = value;
		}
	}

	/**
	 * Returns -1 before the first pass and after reset().
	 */
	public long getFirstMonitorTC()
	{
		long retVal = 0;

		synchronized(lock)
		{
			retVal = firstMonitorTC;
		}

		return retVal;
	}

	/**
	 * Counts since the last reset(), including breaches seen while the audio enable flag was off.
	 */
	public int getAudioOutOfToleranceCount()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = audioOutOfToleranceCount;
		}

		return retVal;
	}

	public int getVideoOutOfToleranceCount()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = videoOutOfToleranceCount;
		}

		return retVal;
	}

	public int getDataOutOfToleranceCount()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = dataOutOfToleranceCount;
		}

		return retVal;
	}

	public int getAvSyncOutOfToleranceCount()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = avSyncOutOfToleranceCount;
		}

		return retVal;
	}

	/**
	 * Leaves lastSeq and the timecode baselines from the previous stream in place, so the next
	 * pass computes its starting index against them.
	 */
	public void setStream(IMediaStream value)
	{
		synchronized(lock)
		{
			stream = value;
		}
	}

	public int getStreamMonitorVideoStartTimeout()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorVideoStartTimeout;
		}

		return retVal;
	}

	/**
	 * 0 or less turns the check off; otherwise compared against the time since the first monitor
	 * pass while no video has been seen.
	 */
	public void setStreamMonitorVideoStartTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoStartTimeout = value;
		}
	}

	public int getStreamMonitorVideoTimeout()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorVideoTimeout;
		}

		return retVal;
	}

	/**
	 * Checked only on passes with no new video, measured from lastVideoRT.
	 */
	public void setStreamMonitorVideoTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorVideoTimeout = value;
		}
	}

	public int getStreamMonitorAudioStartTimeout()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorAudioStartTimeout;
		}

		return retVal;
	}

	/**
	 * Same rule as the video start timeout, applied while no audio has been seen.
	 */
	public void setStreamMonitorAudioStartTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioStartTimeout = value;
		}
	}

	public int getStreamMonitorAudioTimeout()
	{
		int retVal = 0;

		synchronized(lock)
		{
			retVal = streamMonitorAudioTimeout;
		}

		return retVal;
	}

	/**
	 * Checked only on passes with no new audio, measured from lastAudioRT.
	 */
	public void setStreamMonitorAudioTimeout(int value)
	{
		synchronized(lock)
		{
			streamMonitorAudioTimeout = value;
		}
	}
}

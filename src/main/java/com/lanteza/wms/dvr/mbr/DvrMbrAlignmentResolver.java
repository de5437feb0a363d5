package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTimeMap;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class DvrMbrAlignmentResolver implements IDvrMbrAlignmentResolver
{
	private boolean					 						 logSpans           = false;
	private boolean					 						 logDebug           = false;
	private boolean											 logGapMath			= false;
	private boolean											 logToSystem		= false;
	private int 						 			 minimumGapSize	= 0;
	private IDvrMbrPlaylistAlignment						 playlistAlignment	= null;
	private static final Class<DvrMbrAlignmentResolver>	CLASS				= DvrMbrAlignmentResolver.class;

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	public void setLogging(boolean logToSystem, boolean logAlignment, boolean logCalculatePerformed, boolean logAlignmentGapMath)
	{
		this.logToSystem = logToSystem;
		this.logSpans = logAlignment;
		this.logDebug = logCalculatePerformed;
		this.logGapMath = logAlignmentGapMath;
	}
	
	public DvrMbrAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;
		this.minimumGapSize = playlistAlignment.getMinimumGapSize();
		
		WMSProperties props = playlistAlignment.getProperties();
		logSpans = props.getPropertyBoolean(FileChunk.getChars(988 / 194, ""), logSpans);
		logDebug = props.getPropertyBoolean(Base64.insert("", 59 * 9), logDebug);
		logGapMath = props.getPropertyBoolean(FileChunk.getChars(43 - -59, ""), logGapMath);
		logToSystem = props.getPropertyBoolean(FileChunk.getChars(81 + 10, ""), logToSystem);
	}

	public void createAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpans();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		createPlaylistMap(spans);
	}

	public void updateAlignment()
	{
		DvrChunkSpans spans[] = getStoreSpansUpdate();
		deduceInteriorGaps(spans);
		deduceExteriorGaps(spans);
		removeDuplicateGaps(spans);
		updatePlaylistMap(spans);
	}
	
	/**
	 * Must be guaranteed in order of bitrate: Lowest bitrate first
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		int s = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[s] = createSpans(store, playlistAlignment.getAlignmentType());

			if (logSpans)
			{
				logSpans(FileChunk.getChars(13 * 9, "") + store.getContextStr(), spans[s]);
			}
			s++;

		}
		
		if (logSpans)
		{
			int x = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(FileChunk.getChars(51 * 3, "") + store.getContextStr(), spans[x]);
				x++;
			}
		}

		return spans;
	}
	
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		int s = 0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry existingAlignment = playlistAlignment.getAlignmentByBitrate(bitRate);

			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			if (store == null)
				continue;

			spans[s] = createSpansFromAlignment(existingAlignment, store, playlistAlignment.getAlignmentType());

			if (logSpans)
			{
				logSpans(Base64.insert("", 50 + 6) + store.getContextStr(), spans[s]);
			}
			s++;

		}
		
		if (logSpans)
		{
			int x = 0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore store = playlistAlignment.getStore(bitRate);
				if (store == null)
					continue;
				logSpans(Base64.insert("", 19 * 11) + store.getContextStr(), spans[x]);
				x++;
			}
		}

		return spans;
	}

	private final void logSpans(String logKey, DvrChunkSpans spans)
	{
		DvrChunkSpan chunkSpan = null;
		int len = spans.size();
		for (int i = 0; i < len; i++)
		{
			chunkSpan = spans.get(i);
			logMessage(String.format(FileChunk.getChars(-2 - -50, ""), logKey, spans.identifier, i, chunkSpan));
		}

		// Log the gaps.
		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(logKey + " " + spans.identifier, gaps);
	}

	private final void logGaps(String logKey, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
		{
			logMessage(String.format(FileChunk.getChars(11 - 31, ""), logKey, gap));
		}
	}

	/**
	* Prevent any updates to the stream while this is forming the spans.
	*/
	private final DvrChunkSpans createSpans(IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans dvrSpans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			DvrManifestEntry first = manifest.getFirstEntry(alignmentType);
			DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);

			if (first == null || last == null)
				return dvrSpans;

			IDvrTimeMap timeMap = manifest.getTimeMap();

			// Move the timeMapUtcStart "lookback" by one index to grab the record
			// before this manifest entry started.
			DvrManifestTimeMapEntry timeMapUtcStart = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(first.getStartTimecode(), true);
			DvrManifestTimeMapEntry timeMapUtcStop = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();

			List<DvrManifestTimeMapEntry> recordedEntries = timeMap.getRecordedEntriesInRange(timeMapUtcStart.getIndex(), timeMapUtcStop.getIndex());
			
			int timeMapSize = recordedEntries.size();
			long spanDurations[] = new long[timeMapSize];
			long startIndexes[] = new long[timeMapSize + 1];

			long lastStart = first.getStartTimecode();
			startIndexes[0] = first.getIndex();
			for (int i = 1; i < timeMapSize; i++)
			{
				DvrManifestTimeMapEntry entry = recordedEntries.get(i);
				TimeMapRecord timeMapRec = entry.getTimeMapping();
				long start = timeMapRec.dvrTime;
				int manifestIndex = entry.getChunkIndex();
				DvrManifestEntry mfstEntry = manifest.getRecordedEntryByIndex(alignmentType, manifestIndex);

				if (logDebug)
				{
					logMessage(String.format(Base64.insert("", 105 + 43), Base64.insert("", 18 + 11), timeMapRec, mfstEntry));
				}

				if (mfstEntry != null)
				{
					startIndexes[i] = manifestIndex;
					spanDurations[i - 1] = start - lastStart;
					lastStart = start;
				}
			}

			spanDurations[timeMapSize - 1] = last.getStopTimecode() - lastStart;
			startIndexes[timeMapSize] = last.getIndex() + 1; // Can't be the next index. Make it one past the end

			DvrChunkSpan chunkSpan[] = new DvrChunkSpan[timeMapSize];
			for (int i = 0; i < timeMapSize; i++)
			{
				chunkSpan[i] = DvrChunkSpan.create(recordedEntries.get(i).getTimeMapping());
				chunkSpan[i].duration = spanDurations[i];
				chunkSpan[i].startIndex = startIndexes[i];
				chunkSpan[i].endIndex = startIndexes[i + 1] - 1;

				// Make sure the first chunk starting time is not prior to
				// the first manifest's start time.
				if (i == 0)
				{
					chunkSpan[i].dvrTime = Math.max(chunkSpan[i].dvrTime, first.getStartTimecode());
					chunkSpan[i].utcTimecode = Math.max(chunkSpan[i].utcTimecode, first.getUtcStartTime());
					chunkSpan[i].packetTimecode = Math.max(chunkSpan[i].packetTimecode, first.getPacketStartTime());
				}

				dvrSpans.addSpan(chunkSpan[i]);
			}

			return dvrSpans;
		}
	}

	private final DvrChunkSpans createSpansFromAlignment(DvrPlaylistAlignmentEntry playlistAlignment, IDvrStreamStore store, int alignmentType)
	{
		synchronized (store)
		{
			DvrChunkSpans dvrSpans = new DvrChunkSpans(store.getStreamName());
			IDvrManifest manifest = store.getManifest();
			
			DvrManifestEntry first = manifest.getRecordedEntryByIndex(alignmentType, playlistAlignment.getLastAlignmentStoreIndex() + 1);
			DvrManifestEntry last = manifest.getLastRecordedEntry(alignmentType);

			if (first == null || last == null)
				return dvrSpans;

			IDvrTimeMap timeMap = manifest.getTimeMap();

			// Move the timeMapUtcStart "lookback" by one index to grab the record
			// before this manifest entry started.
			DvrManifestTimeMapEntry timeMapUtcStart = (DvrManifestTimeMapEntry) timeMap.getRecordedEntryStartingBeforeTime(first.getStartTimecode(), true);
			DvrManifestTimeMapEntry timeMapUtcStop = (DvrManifestTimeMapEntry) timeMap.getLastRecordedEntry();

			List<DvrManifestTimeMapEntry> recordedEntries = timeMap.getRecordedEntriesInRange(timeMapUtcStart.getIndex(), timeMapUtcStop.getIndex());
			
			int timeMapSize = recordedEntries.size();
			long spanDurations[] = new long[timeMapSize];
			long startIndexes[] = new long[timeMapSize + 1];

			long lastStart = first.getStartTimecode();
			startIndexes[0] = first.getIndex();
			for (int i = 1; i < timeMapSize; i++)
			{
				DvrManifestTimeMapEntry entry = recordedEntries.get(i);
				TimeMapRecord timeMapRec = entry.getTimeMapping();
				long start = timeMapRec.dvrTime;
				int manifestIndex = entry.getChunkIndex();
				DvrManifestEntry mfstEntry = manifest.getRecordedEntryByIndex(alignmentType, manifestIndex);

				if (logDebug)
				{
					logMessage(String.format(FileChunk.getChars(37 - -2, ""), FileChunk.getChars(120 + 116, ""), timeMapRec, mfstEntry));
				}

				if (mfstEntry != null)
				{
					startIndexes[i] = manifestIndex;
					spanDurations[i - 1] = start - lastStart;
					lastStart = start;
				}
			}

			spanDurations[timeMapSize - 1] = last.getStopTimecode() - lastStart;
			startIndexes[timeMapSize] = last.getIndex() + 1; // Can't be the next index. Make it one past the end

			DvrChunkSpan chunkSpan[] = new DvrChunkSpan[timeMapSize];
			for (int i = 0; i < timeMapSize; i++)
			{
				chunkSpan[i] = DvrChunkSpan.create(recordedEntries.get(i).getTimeMapping());
				chunkSpan[i].duration = spanDurations[i];
				chunkSpan[i].startIndex = startIndexes[i];
				chunkSpan[i].endIndex = startIndexes[i + 1] - 1;

				// Make sure the first chunk starting time is not prior to
				// the first manifest's start time.
				if (i == 0)
				{
					chunkSpan[i].dvrTime = Math.max(chunkSpan[i].dvrTime, first.getStartTimecode());
					chunkSpan[i].utcTimecode = Math.max(chunkSpan[i].utcTimecode, first.getUtcStartTime());
					chunkSpan[i].packetTimecode = Math.max(chunkSpan[i].packetTimecode, first.getPacketStartTime());
				}

				dvrSpans.addSpan(chunkSpan[i]);
			}

			return dvrSpans;
		}
	}

	/** Look around in the existing store spans for a manifest entry that covers the start of this gap. Return an 
	 * alternate entry if there is; and what stream has it. */
	final DvrMbrAlternateEntry findAlternateEntry(int manifestAlignmentType, long spanTimeStart, IDvrConstants.DvrTimeScale spanTimeScale, Long bitrate)
	{
		if (logDebug)
		{
			logMessage(FileChunk.getChars(49 * 23, "") + spanTimeStart + Base64.insert("", 13 - 22) + spanTimeScale + FileChunk.getChars(49 * 53, "") + bitrate);
		}

		Set<Long> lowerBitrates = playlistAlignment.getLowerBitRates(bitrate);
		if (!CollectionUtils.isEmpty(lowerBitrates))
		{
			Long bitrates[] = lowerBitrates.toArray(new Long[0]);
			// Walk the bitrates backwards to find the highest bitrate that
			// ends after the this one begins.
			for (int i = bitrates.length - 1; i >= 0; i--)
			{
				IDvrStreamStore lowBitRateStore = playlistAlignment.getStore(bitrates[i]);
				DvrManifestEntry manifestEntry = findEntryInStore(manifestAlignmentType, spanTimeStart, spanTimeScale, lowBitRateStore);
				if (manifestEntry != null)
				{
					if (logDebug)
					{
						logMessage(String.format(Base64.insert("", 831 / 212), Base64.insert("", 649 / 146), bitrate, lowBitRateStore.getStreamName(), manifestEntry));
					}
					return new DvrMbrAlternateEntry(manifestEntry, lowBitRateStore);
				}
			}
		}

		Set<Long> higherBitrates = playlistAlignment.getHigherBitRates(bitrate);
		if (!CollectionUtils.isEmpty(higherBitrates))
		{
			for (Long higherBitrate : higherBitrates)
			{
				IDvrStreamStore highBitRateStore = playlistAlignment.getStore(higherBitrate);
				DvrManifestEntry manifestEntry = findEntryInStore(manifestAlignmentType, spanTimeStart, spanTimeScale, highBitRateStore);
				if (manifestEntry != null)
				{
					if (logDebug)
					{
						logMessage(String.format(Base64.insert("", 896 / 151), Base64.insert("", -23 - 14), bitrate, highBitRateStore.getStreamName(), manifestEntry));
					}
					return new DvrMbrAlternateEntry(manifestEntry, highBitRateStore);
				}
			}
		}

		if (logDebug)
		{
			WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("", 7 * 7), Base64.insert("", 32 + 63)));
		}

		return null;
	}

	private final DvrManifestEntry findEntryInStore(int manifestAlignmentType, long spanTimeStart, IDvrConstants.DvrTimeScale spanTimeScale, IDvrStreamStore store)
	{
		IDvrManifest mfst = store.getManifest();
		IDvrTimeMap timeMap = mfst.getTimeMap();
		if (!timeMap.containsTime(spanTimeStart, spanTimeScale))
		{
			return null;
		}

		long time = timeMap.toDvr(spanTimeStart, spanTimeScale);
		return mfst.getRecordedEntryByTimeKey(manifestAlignmentType, mfst.getClosestStartTime(manifestAlignmentType, time));
	}

	/**
	* Correlate all the spans provided in the spans list and look for gaps within each span. Any gaps we find (inside the span) indicate a region where the whole set of spans is incomplete. 
	* Set any gaps found on the span (array) for the store.
	*/
	protected void deduceInteriorGaps(DvrChunkSpans[] spans)
	{
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		long prevDvrTime = 0;
		long currDvrTime = 0;

		long prevUtcTimecode = 0;
		long currUtcTimecode = 0;

		long prevPacketTimecode = 0;
		long currPacketTimecode = 0;

		int s = 0;
		for (DvrChunkSpans manifestSpan : spans)
		{
			if (manifestSpan == null || manifestSpan.size() == 0)
				continue;

			int size = manifestSpan.size();

			DvrChunkSpan currentChunk = manifestSpan.get(0);
			currPacketTimecode = currentChunk.packetTimecode;
			prevPacketTimecode = currentChunk.packetTimecode;

			currUtcTimecode = currentChunk.utcTimecode;
			prevUtcTimecode = currentChunk.utcTimecode;

			long duration = currentChunk.duration;

			for (int i = 1; i < size; i++)
			{
				currentChunk = manifestSpan.get(i);
				if (logDebug)
				{
					logMessage(String.format(FileChunk.getChars(856 / 209, ""), Base64.insert("", 1 - 11), s, i, currentChunk, timeScale));
				}

				currPacketTimecode = currentChunk.packetTimecode;
				currUtcTimecode = currentChunk.utcTimecode;

				if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
				{
					prevDvrTime = prevPacketTimecode + duration;
					if (Math.abs(prevDvrTime - currPacketTimecode) > minimumGapSize)
					{
						if (currPacketTimecode > prevDvrTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, prevDvrTime, currPacketTimecode);
							manifestSpan.addGap(gap);

							if (logDebug)
							{
								logMessage(String.format(Base64.insert("", 51 - 13), Base64.insert("", 43 - 59), gap));
							}
						}
						else
						{

							if (logDebug)
							{
								logMessage(String.format(Base64.insert("", -48 - -31), FileChunk.getChars(46 + 91, ""), prevDvrTime, currPacketTimecode));
							}
						}
					}
				}
				else
				{
					prevDvrTime = prevUtcTimecode + duration;
					if (Math.abs(prevDvrTime - currUtcTimecode) > minimumGapSize)
					{
						if (currUtcTimecode > prevDvrTime)
						{
							DvrSpanGap gap = new DvrSpanGap(timeScale, prevDvrTime, currUtcTimecode);
							manifestSpan.addGap(gap);

							if (logDebug)
							{
								logMessage(String.format(Base64.insert("", 61 * 9), Base64.insert("", 188 / 52), gap));
							}
						}
						else
						{

							if (logDebug)
							{
								logMessage(String.format(Base64.insert("", 1273 / 218), FileChunk.getChars(23 * 47, ""), prevDvrTime, currUtcTimecode));
							}
						}
					}
				}

				prevUtcTimecode = currUtcTimecode;
				prevPacketTimecode = currPacketTimecode;
				duration = currentChunk.duration;
			}

			s++;
		}
	}

	/**
	* For each span that represents a store, look at the first and last chunk
	* and decipher if there are gaps on the ends.<br><br>
	* Set any gaps found on the span (array) for the store.
	*/
	protected void deduceExteriorGaps(DvrChunkSpans[] spans)
	{
		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();

		long earliestStart = -1;
		long largestEnd = -1;
		for (DvrChunkSpans store_spans : spans)
		{
			if (store_spans == null || store_spans.size() == 0)
				continue;

			long start = 0;
			long end = 0;

			TimeMapRecord first = store_spans.getFirstSpan();
			DvrChunkSpan last = store_spans.getLastSpan();

			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				start = first.packetTimecode;
				end = last.packetTimecode + last.duration;
			}
			else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
			{
				start = first.utcTimecode;
				end = last.utcTimecode + last.duration;
			}
			else
			{
				start = first.dvrTime;
				end = last.dvrTime + last.duration;
			}

			// Set the state for the largest size available from any manifest
			if (earliestStart == -1)
			{
				earliestStart = start;
			}
			else
			{
				earliestStart = Math.min(earliestStart, start);
			}

			if (largestEnd == -1)
			{
				largestEnd = end;
			}
			else
			{
				largestEnd = Math.max(largestEnd, end);
			}
		}

		// Now make a complete pass on each store and see if it starts and ends on
		// the boundaries.

		for (DvrChunkSpans store_spans : spans)
		{
			long startTimecode = 0;
			long startUtcTimecode = 0;
			if (store_spans == null)
				continue;

			if (store_spans.size() == 0)
			{
				if (Math.abs(earliestStart - largestEnd) > minimumGapSize)
				{
					store_spans.addGap(new DvrSpanGap(timeScale, earliestStart, largestEnd));
				}

				continue;
			}

			TimeMapRecord first = store_spans.get(0);
			startTimecode = first.packetTimecode;
			startUtcTimecode = first.utcTimecode;
			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				if (Math.abs(earliestStart - startTimecode) > minimumGapSize)
				{
					store_spans.addGap(new DvrSpanGap(timeScale, earliestStart, startTimecode));
				}
			}
			else
			{
				if (Math.abs(earliestStart - startUtcTimecode) > minimumGapSize)
				{
					store_spans.addGap(new DvrSpanGap(timeScale, earliestStart, startUtcTimecode));
				}
			}

			DvrChunkSpan last = store_spans.getLastSpan();

			if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
			{
				long dvrTime = last.packetTimecode + last.duration;
				if (Math.abs(dvrTime - largestEnd) > minimumGapSize)
				{
					store_spans.addGap(new DvrSpanGap(timeScale, dvrTime, largestEnd));
				}
			}
			else
			{
				long dvrTime = last.utcTimecode + last.duration;
				if (Math.abs(dvrTime - largestEnd) > minimumGapSize)
				{
					store_spans.addGap(new DvrSpanGap(timeScale, dvrTime, largestEnd));
				}
			}
		}
	}

	/**
	 * Any gaps detected must be applicable for all streams in the complete set.
	 * That is, if there are streams A, B and C each with regions defined as
	 * gaps, only the overlapping gaps can be present for all of them. Only
	 * actual overlaps are kept.
	 */
	public void removeDuplicateGaps(DvrChunkSpans[] spans)
	{
		if (spans == null || spans.length == 0)
			return;

		if (logDebug)
		{
			String log = String.format(FileChunk.getChars(377 / 73, ""), Base64.insert("", 51 * 31));
			for (DvrChunkSpans spanSet : spans)
			{
				logSpans(log, spanSet);
			}
		}

		TreeSet<DvrSpanGap> finalGaps = new TreeSet<DvrSpanGap>();
		if (spans.length == 1)
		{
			if (spans[0] != null)
				spans[0].getGaps().clear();
		}
		else
		{
			// Preinitialize with the first span's gaps to bootstrap.
			// We know there is more than one item, as this wouldn't be any
			// significant if we only have one span.
			finalGaps = spans[0].getGaps();

			for (int a = 1; a < spans.length; a++)
			{
				// Can't modify the underlying lists. Make a copy to work the 
				// intersection with
				TreeSet<DvrSpanGap> copySpanGaps = new TreeSet<DvrSpanGap>();
				copySpanGaps.addAll(finalGaps);
				
				// Look at this gaps list and only keep what is overlapping with any others.
				finalGaps = intersectGapSets(copySpanGaps, spans[a].getGaps());
			}

			if (logSpans)
			{
				logGaps(FileChunk.getChars(18 - -20, ""), finalGaps);
			}

			for (DvrSpanGap gap : finalGaps)
			{
				for (DvrChunkSpans store_spans : spans)
				{
					if (logDebug)
					{
						logMessage(String.format(FileChunk.getChars(23 * 59, ""), store_spans.identifier));
					}

					TreeSet<DvrSpanGap> currentGaps = store_spans.getGaps();

					// Want to work against a copy instead of against live results.
					TreeSet<DvrSpanGap> copySpanGaps = new TreeSet<DvrSpanGap>();
					copySpanGaps.addAll(currentGaps);

					for (DvrSpanGap currentGap : copySpanGaps)
					{
						if (logDebug)
						{
							logMessage(String.format(FileChunk.getChars(21 * 25, ""), gap, currentGap));
						}

						if (overlaps(gap, currentGap))
						{
							if (logDebug)
							{
								logMessage(String.format(FileChunk.getChars(11 * 49, ""), Base64.insert("", 45 * 13)));
							}

							// We are about to split currGap into portions where they overlap.
							// Remove currGap and add in 1 or 2 gaps that are created from
							// subtracting the overlap from the original gap.
							currentGaps.remove(currentGap);

							List<DvrSpanGap> partialOverlappedGap = subtractGap(currentGap, gap);
							if (!CollectionUtils.isEmpty(partialOverlappedGap))
							{
								if (logDebug)
								{
									logMessage(String.format(Base64.insert("", 21 * 7), partialOverlappedGap));
								}
								// Rather than "deref" the original list provided in the spans set,
								// let's add to that list.
								currentGaps.addAll(partialOverlappedGap);
							}

						}
						else
						{
							if (logDebug)
							{
								logMessage(String.format(Base64.insert("", 107 - 11), Base64.insert("", 5 + 3)));
							}
						}
					}
				}
			}
		}

		if (logSpans)
		{
			String log = String.format(FileChunk.getChars(452 / 65, ""), Base64.insert("", 3 * 19));
			for (DvrChunkSpans span_set : spans)
			{
				logSpans(log, span_set);
			}
		}
	}

	private final TreeSet<DvrSpanGap> intersectGapSets(TreeSet<DvrSpanGap> gaps, TreeSet<DvrSpanGap> checkingAgainstGaps)
	{
		TreeSet<DvrSpanGap> overlapping = new TreeSet<DvrSpanGap>();
		for (DvrSpanGap myGap : gaps)
		{
			ArrayList<DvrSpanGap> changesToGap = findOverlappingGaps(myGap, checkingAgainstGaps);
			for (DvrSpanGap gapChange : changesToGap)
			{
				DvrSpanGap gap = intersectGaps(gapChange, myGap);
				if (gap == null)
					continue;

				overlapping.add(gap);
			}
		}
		
		if (logDebug)
		{
			logMessage(String.format(Base64.insert("", 870 / 126), gaps));
			logMessage(String.format(FileChunk.getChars(42 - -2, ""), checkingAgainstGaps));
			logMessage(String.format(FileChunk.getChars(11 * 57, ""), overlapping));
		}
		
		return overlapping;
	}

	private final DvrSpanGap intersectGaps(DvrSpanGap a, DvrSpanGap b)
	{
		if (logGapMath)
		{
			logMessage(String.format(FileChunk.getChars(835 / 251, ""), a, b));
		}

		if (a == null || b == null)
		{
			return null;
		}

		DvrSpanGap gap = null;
		if (overlaps(a, b))
		{
			long leftGap = Math.max(a.startTime, b.startTime);
			long rightGap = Math.min(a.endTime, b.endTime);

			gap = new DvrSpanGap(a.timeScale, leftGap, rightGap);
		}

		if (logGapMath)
		{
			logMessage(String.format(FileChunk.getChars(-10 - -32, ""), a, b, gap));
		}

		return gap;
	}

	/**
	 * The first gap is taken as the "what is looked at". The second gap is
	 * subtracted away from the first to produce the actual gap overlap.
	 */
	private final List<DvrSpanGap> subtractGap(DvrSpanGap currGap, DvrSpanGap checkingAgainst)
	{
		if (logDebug)
		{
			logMessage(String.format(FileChunk.getChars(21 * 41, ""), currGap, checkingAgainst));
		}

		List<DvrSpanGap> list = new ArrayList<DvrSpanGap>();

		if (checkingAgainst == null)
		{
			return list;
		}

		// Do they overlap?
		// If not, the original gap is kept as is.
		if (!overlaps(currGap, checkingAgainst))
		{
			if (logDebug)
			{
				logMessage(String.format(FileChunk.getChars(53 - -55, ""), currGap));
			}

			list.add(currGap);

			return list;
		}

		// They overlap. Are the values the same?
		if (checkingAgainst.startTime == currGap.startTime && checkingAgainst.endTime == currGap.endTime)
		{
			if (logDebug)
			{
				logMessage(String.format(Base64.insert("", 52 + 112), Base64.insert("", -55 - -64)));
			}
			// Yes. We're done.
			return list;
		}

		// They are not identical. What are the overlap regions?
		// There are 5 possibilities:
		// 1. b is identical to a
		// No-op. Removing this from the list
		// 2. b is on the left side of a
		// b.start <= a.start && a.end <= b.end
		// Only add a part created from the right side of a
		// 3. b is on the right side of a
		// b.end <= a.end && a.start <= b.start
		// Only add a part created from the left side of a
		// 4. b is the inside of a
		// a.start <= b.start && b.end <= a.end
		// Add a creates from both sides of a.
		// 5. b is larger than a in which case there is an underflow
		// a.start <= b.start && b.end <= a.end
		// Need to remove a altogether from the list. It will be empty.
		if (checkingAgainst.startTime <= currGap.startTime && checkingAgainst.endTime >= currGap.startTime)
		{
			// On the left side
			DvrSpanGap g1 = new DvrSpanGap(currGap.timeScale, checkingAgainst.endTime, currGap.endTime);
			if (logDebug)
			{
				logMessage(String.format(Base64.insert("", 35 * 25), g1));
			}
			// The region may not be long enough "to count". Validate it before
			// adding it to the list
			if (isGapLongEnough(currGap.timeScale, g1))
			{
				list.add(g1);
			}
			else
			{
				if (logDebug)
				{
					logMessage(String.format(Base64.insert("", 61 + 27), g1));
				}
			}
		}
		else if (checkingAgainst.startTime <= currGap.endTime && checkingAgainst.endTime >= currGap.endTime)
		{
			// On the right side
			DvrSpanGap g1 = new DvrSpanGap(currGap.timeScale, currGap.startTime, checkingAgainst.startTime);
			if (logDebug)
			{
				logMessage(String.format(Base64.insert("", 713 / 121), g1));
			}

			if (isGapLongEnough(currGap.timeScale, g1))
			{
				list.add(g1);
			}
			else
			{
				if (logDebug)
				{
					logMessage(String.format(Base64.insert("", 92 + 65), g1));
				}
			}
		}
		else if (checkingAgainst.startTime <= currGap.startTime && checkingAgainst.endTime >= currGap.endTime)
		{
			if (logDebug)
			{
				logMessage(String.format(Base64.insert("", 406 / 61), Base64.insert("", 61 * 41)));
			}

			// No-op, don't add anything to the list
			return list;
		}
		else if (checkingAgainst.startTime >= currGap.startTime && checkingAgainst.endTime <= currGap.endTime)
		{
			// Middle
			DvrSpanGap g1 = new DvrSpanGap(currGap.timeScale, currGap.startTime, checkingAgainst.startTime);
			DvrSpanGap g2 = new DvrSpanGap(currGap.timeScale, checkingAgainst.endTime, currGap.endTime);

			if (logDebug)
			{
				logMessage(String.format(FileChunk.getChars(1242 / 236, ""), g1, g2));
			}

			if (isGapLongEnough(currGap.timeScale, g1))
			{
				list.add(g1);
			}
			else
			{
				if (logDebug)
				{
					logMessage(String.format(Base64.insert("", 79 - 67), g1));
				}
			}

			if (isGapLongEnough(currGap.timeScale, g2))
			{
				list.add(g2);
			}
			else
			{
				if (logDebug)
				{
					logMessage(String.format(FileChunk.getChars(33 - -26, ""), g2));
				}
			}
		}

		return list;
	}

	private final boolean isGapLongEnough(IDvrConstants.DvrTimeScale timeScale, DvrSpanGap g1)
	{
		if (timeScale == IDvrConstants.DvrTimeScale.PACKET_TIME)
		{
			if (g1.endTime - g1.startTime > minimumGapSize)
				return true;
		}
		else if (timeScale == IDvrConstants.DvrTimeScale.UTC_TIME)
		{
			if (g1.endTime - g1.startTime > minimumGapSize)
				return true;
		}
		else
		{
			return false;
		}

		return false;
	}

	/**
	 * Walk all these gaps and find the ones that overlap with the one provided.
	 */
	private final ArrayList<DvrSpanGap> findOverlappingGaps(DvrSpanGap gap, TreeSet<DvrSpanGap> gaps)
	{
		ArrayList<DvrSpanGap> overlapped = new ArrayList<DvrSpanGap>();
		for (DvrSpanGap curGap : gaps)
		{
			if (overlaps(gap, curGap))
			{
				overlapped.add(curGap);
			}
		}

		if (logGapMath)
		{
			logMessage(String.format(FileChunk.getChars(317 / 93, ""), gap, gaps, overlapped));
		}

		return overlapped;
	}

	private final boolean overlaps(DvrSpanGap a, DvrSpanGap b)
	{
		boolean noOverlap = false;

		// If A.end <= b.start, then there is no overlap
		if (a.endTime <= b.startTime)
		{
			noOverlap = true;
		}

		// OR
		// If b.end <= a.start, then there is no overlap
		else if (b.endTime <= a.startTime)
		{
			noOverlap = true;
		}

		if (logGapMath)
		{
			logMessage(String.format(FileChunk.getChars(523 / 116, ""), a, noOverlap ? FileChunk.getChars(23 + 71, "") : Base64.insert("", 52 - -52), b));
		}

		return !noOverlap;
	}

	public void createPlaylistMap(DvrChunkSpans[] spans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitRates))
			return;

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			logMessage(String.format(Base64.insert("", 11 * 33), Base64.insert("", 5 * 33), timeScale, alignmentType));
		}

		int x = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest mfst = store.getManifest();

			DvrChunkSpans storeSpans = spans[x++];

			if (logSpans)
			{
				logMessage(String.format(Base64.insert("", 70 + 114), Base64.insert("", 384 / 92), bitRate, store.getStreamName()));
			}

			DvrPlaylistAlignmentEntry alignment = new DvrPlaylistAlignmentEntry(playlistAlignment, store, bitRate);

			int playlistIndex = 0;
			long dvrTime = 0;

			for (Object chunkSpan : storeSpans.getSpansAndGaps(timeScale))
			{
				if (logSpans)
				{
					logMessage(String.format(Base64.insert("", 61 - 12), FileChunk.getChars(120 - 105, ""), playlistIndex, dvrTime));
				}

				if (chunkSpan instanceof DvrChunkSpan)
				{
					// Add a legit chunk to the playlist
					DvrChunkSpan chunk = (DvrChunkSpan) chunkSpan;
					DvrManifestEntry mfstEntry = mfst.getRecordedEntryByIndex(alignmentType, (int) chunk.startIndex);
					if (mfstEntry == null)
					{
						logMessage(String.format(Base64.insert("", 73 - 41), Base64.insert("", 47 * 23), chunk));
						continue;
					}

					if (logSpans)
					{
						logMessage(String.format(FileChunk.getChars(709 / 214, ""), Base64.insert("", 22 + 33), dvrTime, mfstEntry, playlistIndex, chunk.startIndex, dvrTime - mfstEntry.getStartTimecode()));
					}

					alignment.addSpan(playlistIndex, chunk.startIndex, dvrTime, dvrTime - mfstEntry.getStartTimecode());

					dvrTime += chunk.duration;

					playlistIndex += (chunk.endIndex - chunk.startIndex + 1);
				}
				else if (chunkSpan instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) chunkSpan;

					if (logSpans)
					{
						logMessage(String.format(Base64.insert("", 74 + 46), Base64.insert("", 43 * 33), gap));
					}

					// Fill in the gap with chunks from the alternate bitrate stores.
					long gapStart = gap.startTime;
					do
					{
						if (gapStart + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
							{
								logMessage(String.format(Base64.insert("", 286 / 55), Base64.insert("", 157 / 42), gapStart, gap.endTime));
							}
							break;
						}

						DvrMbrAlternateEntry chunkResult = findAlternateEntry(alignmentType, gapStart, gap.timeScale, bitRate);

						if (logSpans)
						{
							logMessage(String.format(FileChunk.getChars(523 / 127, ""), Base64.insert("", 49 + 65), gapStart, chunkResult));
						}

						if (chunkResult == null)
						{
							break;
						}

						DvrManifestEntry chunk = chunkResult.entry;

						if (logSpans)
						{
							logMessage(String.format(Base64.insert("", 779 / 138), FileChunk.getChars(25 * 39, ""), dvrTime, playlistIndex, -chunk.getIndex(), chunk.getDuration()));
						}

						alignment.addGaps(playlistIndex, chunkResult, -chunk.getIndex(), dvrTime, dvrTime - chunk.getStartTimecode());

						// When filling in a gap with lesser qualty, the playlist item
						// is the timecode as if this is at the native bitrate from the
						// server's perceptive.
						dvrTime += chunk.getDuration();
						playlistIndex++;

						gapStart += chunk.getDuration();
					}
					while (gapStart + minimumGapSize <= gap.endTime);
				}
			}

			if (logSpans)
			{
				logMessage(String.format(Base64.insert("", 1451 / 210), Base64.insert("", 33 * 59), alignment));
			}

			alignment.markLastAlignment(playlistIndex, dvrTime);
			playlistAlignment.add(alignment);
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans[] spans)
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(spans) || CollectionUtils.isEmpty(bitRates))
			return;

		IDvrConstants.DvrTimeScale timeScale = playlistAlignment.getTimeScale();
		int minimumGapSize = playlistAlignment.getMinimumGapSize();
		int alignmentType = playlistAlignment.getAlignmentType();

		if (logSpans)
		{
			logMessage(String.format(Base64.insert("", 108 - 66), FileChunk.getChars(29 - -4, ""), timeScale, alignmentType));
		}

		int x = 0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore store = playlistAlignment.getStore(bitRate);
			IDvrManifest mfst = store.getManifest();

			DvrChunkSpans storeSpans = spans[x++];

			if (logSpans)
			{
				logMessage(String.format(Base64.insert("", -21 - 61), Base64.insert("", 364 / 118), bitRate, store.getStreamName()));
			}

			DvrPlaylistAlignmentEntry alignment = playlistAlignment.getAlignmentByBitrate(bitRate);

			int playlistIndex = alignment.getNextPlaylistIndex();
			long dvrTime = alignment.getNextPlaylistDvrTime();

			for (Object chunkSpan : storeSpans.getSpansAndGaps(timeScale))
			{
				if (logSpans)
				{
					logMessage(String.format(Base64.insert("", -43 - -50), Base64.insert("", 354 / 63), playlistIndex, dvrTime));
				}

				if (chunkSpan instanceof DvrChunkSpan)
				{
					// Add a legit chunk to the playlist
					DvrChunkSpan chunk = (DvrChunkSpan) chunkSpan;
					if (logSpans)
					{
						logMessage(String.format(FileChunk.getChars(63 - 2, ""), Base64.insert("", 108 - 14), chunk));
					}
					DvrManifestEntry mfstEntry = mfst.getRecordedEntryByIndex(alignmentType, (int) chunk.startIndex);
					if (mfstEntry == null)
					{
						logMessage(String.format(FileChunk.getChars(22 + 43, ""), FileChunk.getChars(-32 - 26, ""), chunk));
						continue;
					}

					if (logSpans)
					{
						logMessage(String.format(FileChunk.getChars(1477 / 227, ""), FileChunk.getChars(404 / 63, ""), dvrTime, mfstEntry, playlistIndex, chunk.startIndex, chunk.endIndex, dvrTime
						    - mfstEntry.getStartTimecode()));
					}

					alignment.addSpan(playlistIndex, chunk.startIndex, dvrTime, dvrTime - mfstEntry.getStartTimecode());

					dvrTime += chunk.duration;

					playlistIndex += (chunk.endIndex + 1 - chunk.startIndex);
				}
				else if (chunkSpan instanceof DvrSpanGap)
				{
					DvrSpanGap gap = (DvrSpanGap) chunkSpan;

					if (logSpans)
					{
						logMessage(String.format(FileChunk.getChars(647 / 203, ""), Base64.insert("", 49 * 21), gap));
					}

					// Fill in the gap with chunks from the alternate bitrate stores.
					long gapStart = gap.startTime;
					do
					{
						if (gapStart + this.minimumGapSize > gap.endTime)
						{
							if (logSpans)
							{
								logMessage(String.format(FileChunk.getChars(-37 - -27, ""), Base64.insert("", 20 + 95), gapStart, gap.endTime));
							}
							break;
						}

						DvrMbrAlternateEntry chunkResult = findAlternateEntry(alignmentType, gapStart, gap.timeScale, bitRate);

						if (logSpans)
						{
							logMessage(String.format(Base64.insert("", 48 - 41), Base64.insert("", 888 / 134), gapStart, chunkResult));
						}

						if (chunkResult == null)
						{
							break;
						}

						DvrManifestEntry chunk = chunkResult.entry;

						if (logSpans)
						{
							logMessage(String.format(Base64.insert("", 59 * 51), Base64.insert("", 35 * 23), dvrTime, playlistIndex, -chunk.getIndex(), chunk.getDuration()));
						}

						alignment.addGaps(playlistIndex, chunkResult, -chunk.getIndex(), dvrTime, dvrTime - chunk.getStartTimecode());

						// When filling in a gap with lesser qualty, the playlist item
						// is the timecode as if this is at the native bitrate from the
						// server's perceptive.
						dvrTime += chunk.getDuration();
						playlistIndex++;

						gapStart += chunk.getDuration();
					}
					while (gapStart + minimumGapSize <= gap.endTime);
				}
			}

			if (logSpans)
			{
				logMessage(String.format(FileChunk.getChars(36 - 41, ""), FileChunk.getChars(358 / 65, ""), alignment));
			}

			alignment.markLastAlignment(playlistIndex, dvrTime);
			playlistAlignment.add(alignment);
		}
	}

	private final void logMessage(String message)
	{
		if (logToSystem)
		{
			System.out.println(message);
		}
		else
		{
			WMSLoggerFactory.getLogger(CLASS).info(message);
		}
	}
}

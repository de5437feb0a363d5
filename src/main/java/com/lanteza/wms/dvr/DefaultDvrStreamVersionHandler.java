/*
 * Makes the DVR store-selection, archive-loading and archive-deletion decisions, driven by the
 * archive strategy string the stream manager reports. getArchiveStrategy falls back to a fixed
 * default when the manager throws, and each decision compares that string with fixed values. Store
 * selection walks the manager's store list from the last entry back and takes the first store that
 * can record or play. handleArchivedStream asks shouldLoadArchivedStream, then either loads the
 * archive into the manager or logs that it was skipped.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

public class DefaultDvrStreamVersionHandler implements IDvrStreamVersionHandler
{
	private final static Class<DefaultDvrStreamVersionHandler> loggerClass = DefaultDvrStreamVersionHandler.class;

	@Override
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamBaseName)
	{
		try
		{
			return streamManager.getArchiveStrategy();
		}
		catch (Exception e)
		{
		}
		// Reached only when the manager threw. The exception is dropped and this default is used.
		return Base64.insert("", 6);
	}

	@Override
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName)
	{
		String strat = getArchiveStrategy(streamManager, streamBaseName);
		// Only this one strategy reuses an existing store. Any other strategy returns null.
		if (FileChunk.getChars(-51, "").equals(strat))
		{
			List<IDvrStreamStore> streamStores = streamManager.getStreamStores();
			if (streamStores != null && !streamStores.isEmpty())
			{
				// Reverses the returned list object in place, so stores are tried from the last
				// entry back, and that list keeps the reversed order afterwards.
				Collections.reverse(streamStores);
				for (IDvrStreamStore ss : streamStores)
				{
					if (ss.canRecord())
					{
						return ss;
					}
				}
			}
		}
		// Null when the strategy differs, the list is null or empty, or no store can record.
		return null;
	}

	@Override
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName)
	{
		IDvrStreamStore store = null;

		// The current recording store wins if it can play. Only otherwise is the store list
		// scanned.
		IDvrStreamStore recStore = streamManager.getRecordingStreamStore();
		if (recStore != null && recStore.canPlay())
		{
			store = recStore;
		}
		else
		{
			List<IDvrStreamStore> storeList = streamManager.getStreamStores();
			if (storeList != null && !storeList.isEmpty())
			{
				Collections.reverse(storeList);
				for (IDvrStreamStore ss : storeList)
				{
					if (ss.canPlay())
					{
						store = ss;
						break;
					}
				}
			}
		}
		return store;
	}

	@Override
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String archiveName, SortedSet<Integer> existingVersions, DvrManifestHolder manifestHolder)
	{
		boolean handleStream = false;
		if (shouldLoadArchivedStream(streamManager, streamBaseName, archiveName, existingVersions, manifestHolder))
		{
			streamManager.loadArchivedStore(archiveName, manifestHolder);
			handleStream = true;
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(-13, ""), Base64.insert("", 6), streamManager.getApplicationInstance().getContextStr(), archiveName));
		}
		return handleStream;
	}

	@Override
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String archiveName, SortedSet<Integer> existingVersions, DvrManifestHolder manifestHolder)
	{
		String strat = getArchiveStrategy(streamManager, streamBaseName);
		// Under this strategy, the archive loads only if the version parsed from its name equals
		// the highest existing version. For example, existing {1,2,3} with archive version 3 gives
		// true, and version 2 gives false. An empty existingVersions makes last() throw.
		if (strat.equals(Base64.insert("", -22)))
		{
			int archiveVersion = DvrStreamManagerUtils.parseVersionedStreamForVersion(archiveName);
			if (existingVersions.last().intValue() == archiveVersion)
			{
				return true;
			}
		}
		else
		{
			// Under any other strategy, the archive loads if either manifest flag is true. A
			// missing property counts as false.
			boolean hasLiveElems = manifestHolder.getPropertyBoolean(FileChunk.getChars(945, ""), false);
			boolean hasVodElems = manifestHolder.getPropertyBoolean(FileChunk.getChars(2365, ""), false);
			if (hasLiveElems || hasVodElems)
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore oldStore)
	{
		String strat = getArchiveStrategy(streamManager, streamManager.getStreamBaseName());
		// Deletion depends only on the strategy matching this fixed value.
		if (strat.equals(Base64.insert("", 5)))
		{
			return true;
		}
		return false;
	}

}

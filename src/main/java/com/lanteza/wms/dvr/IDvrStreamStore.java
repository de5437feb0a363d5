/*
 * Contract for one recorded store: lifecycle, record and play permissions, recording state
 * changes, chunk and onMetadata storage, index and time lookups, purging, and access to its
 * manifest, file system, chunker, purge controller and owning manager.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.IDvrFileSystem;

import java.util.List;

/**
 * One versioned DVR recording of a stream: its manifest, chunks and recording state.
 */
public interface IDvrStreamStore
{
	public void init();
	public void shutdown();
	public boolean hasVideo();
	public boolean hasAudio();
	public boolean canRecord();
	public void setCanRecord(boolean canRecord);
	public boolean canPlay();
	public void setCanPlay(boolean canPlay);
	public boolean hasEncryption();
	public void setHasEncryption(boolean hasEncryption);
	public boolean isRecordingPaused();
	public boolean isRecording();
	public boolean isLive();
	public boolean isLoaded();
	/**
	 * These state changes report a boolean, unlike the manager's versions, which return the store.
	 */
	public boolean startRecording();
	public boolean pauseRecording();
	public boolean resumeRecording();
	public boolean stopRecording();
	public void reset();
	/**
	 * Stores one period's video, audio and data holders in a single call, each with its own
	 * duration.
	 */
	public long storeChunks(int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder);
	public boolean storeOnMetadata(long packetTimecode, long utcTimecode, AMFPacket packet);
	/**
	 * Same shapes as the IDvrManifest lookups of the same names, with a channel in place of the
	 * type.
	 */
	public DvrChunk getDvrChunkByIndex(int channel, int index);
	public DvrManifestEntry getRecordedEntryByIndex(int channel, int index);
	public long getClosestStartTime(int channel, long timecode);
	public void purgeEntries(DvrManifestEntryRangeGroup entryRange);
	public String getStreamName();
	public String getContextStr();
	public IDvrPurgeController getPurgeController();
	public int getDvrStorageWindowSeconds();
	public IDvrChunker getChunker();
	public IDvrFileSystem getFileSystem();
	public WMSProperties getProperties();
	public IApplicationInstance getAppInstance();
	public IDvrManifest getManifest();
	public IDvrStreamManager getDvrManager();
	public void addManifestEntries(List<DvrManifestEntry> manifestEntries);
}

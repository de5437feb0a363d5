/*
 * Contract for the manager that owns a stream's versioned stores. It tracks which store records
 * and which streams by default, drives recording state, loads archives, and feeds repeater edges
 * with manifests and entries.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.List;

/**
 * Manages the versioned DVR stores of a live stream: recording, playback, repeating to edges.
 */
public interface IDvrStreamManager extends ILiveStreamPacketizer
{
	public String getStreamBaseName();
	/**
	 * The recording store and the default streaming store are set by separate calls.
	 */
	public IDvrStreamStore getRecordingStreamStore();
	public void setRecordingStreamStore(IDvrStreamStore store);
	public void setDefaultStreamingStore(IDvrStreamStore store);
	public IDvrStreamStore getDefaultStreamingStore();
	public List<IDvrStreamStore> getStreamStores();
	public IDvrStreamStore getHighestVersionedStore();
	public IDvrStreamStore getStreamStore(String recordingStreamName);
	/**
	 * These recording controls return an IDvrStreamStore rather than a status.
	 */
	public IDvrStreamStore startRecording();
	public IDvrStreamStore stopRecording();
	public IDvrStreamStore pauseRecording();
	public IDvrStreamStore resumeRecording();
	public IDvrStreamStore loadArchivedStore(String archivedStreamName, DvrManifestHolder mainManifestInfo);
	public void resetStream();
	public boolean canRecord();
	public boolean isRecording();
	public boolean isRecordingPaused();
	public void addDvrRecordingListener(IDvrRecordingListener listener);
	/**
	 * Forwards a store's time reset and storage deletion; the parameter lists mirror
	 * IDvrRecordingListener.timeReset and IDvrStoreListener.dvrStreamStorageDeleted.
	 */
	public void notifyTimeReset(IDvrStreamStore localStore, long lastMappedDvrTime, long lastMappedPacketTime, TimeMapRecord currMapRecord);
	public void notifyDvrStreamStorageDeleted(IDvrStreamStore oldDeleteStore, IDvrFileSystem oldFileSystem, boolean success);
	public int getDvrStorageWindowSeconds();
	public String getArchiveStrategy();
	public String getDvrStorageDir();
	public IDvrStreamVersionHandler getStreamVersionHandler();
	public String getDvrFileSystemClass();
	/**
	 * Repeater side: a heartbeat item, store state changes, an initial manifest with its separate
	 * end call, and manifest purges and additions by store name, with items gathered into
	 * DvrRepeaterHolder lists.
	 */
	public void addRepeaterHeartBeatItem();
	public void stateChange(String activeStore, DvrStreamStoreState storeState);
	public void initialManifest(String initStoreName, IDvrManifest dvrManifest);
	public void initialManifestEnd(String storeName);
	public void getInitialRepeaterItems(List<DvrRepeaterHolder> items);
	public void purgeManifestEntries(String streamStoreName, DvrManifestEntryRangeGroup purgeRange);
	public void addManifestEntries(String streamStoreName, List<DvrManifestEntry> entries);
	public void getRepeaterItemsDvr(List<DvrRepeaterHolder> items, long lastReadyRequest);
	public DvrBaseEncryptionInfoDelegate getEncryptionDelegate();
	public String getEncryptionRepeaterSharedSecret();
}

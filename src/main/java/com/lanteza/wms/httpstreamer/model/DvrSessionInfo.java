/*
 * Holds per-session DVR state: the DVR manager id, an optional playlist request and alignment id,
 * a first chunk index, and a map from base stream names to stream version names.
 * getStreamVersionName reads that map. When asked, it fills a missing entry from the default
 * streaming store of the stream's DVR manager, so later calls reuse the cached name without
 * another lookup.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrPlaylistRequest;
import com.lanteza.wms.dvr.DvrStreamManagerUtils;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.HashMap;
import java.util.Map;

public class DvrSessionInfo {

	protected IApplicationInstance appInstance;
	/**
	 * Never null. The constructors copy entries into this map rather than keeping the caller's
	 * map, so later changes to either map do not affect the other.
	 */
	protected Map<String, String> baseToVersionMapping = new HashMap<String, String>();
	private String dvrManagerId;
	protected String playlistAlignmentId;
	protected DvrPlaylistRequest playlistRequest;
	/**
	 * Stays 0 until setFirstChunkIndex is called.
	 */
	private long firstChunkIndex = 0;

	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId) {
		this(appInstance, dvrManagerId, null);
	}
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping) {
		this(appInstance, dvrManagerId, baseToVersionMapping, null, null);
	}
	public DvrSessionInfo(IApplicationInstance appInstance, String dvrManagerId, Map<String, String> baseToVersionMapping,
			DvrPlaylistRequest playlistRequest, String playlistAlignmentId) {
		this.appInstance = appInstance;
		this.dvrManagerId = dvrManagerId;
		// A null mapping leaves the map empty.
		if(baseToVersionMapping != null) this.baseToVersionMapping.putAll(baseToVersionMapping);
		this.playlistRequest = playlistRequest;
		this.playlistAlignmentId = playlistAlignmentId;
	}
	
	public void setPlaylistAlignmentId(String playlistAlignmentId) {
		this.playlistAlignmentId = playlistAlignmentId;
	}

	public DvrPlaylistRequest getPlaylistRequest() {
		return playlistRequest;
	}

	public String getPlaylistAlignmentId() {
		return playlistAlignmentId;
	}

	public IApplicationInstance getAppInstance() {
		return appInstance;
	}
	
	/**
	 * Checks the map's values, not its keys, so it tells whether any base name has been mapped to
	 * this version.
	 */
	public boolean hasStreamVersion(String versionName) {
		return baseToVersionMapping.containsValue(versionName);
	}
	
	public String getDvrManagerId() {
		return dvrManagerId;
	}

	public void putStreamVersionMapping(String baseName, String versionName) {
		baseToVersionMapping.put(baseName, versionName);
	}
	
	/**
	 * Returns the cached version for baseName. With createNew true and no entry, it caches the
	 * stream name of the default store. The result is null when there is no entry and either
	 * createNew is false or no store is found. A null result is not cached, so the lookup runs
	 * again on the next call.
	 */
	public String getStreamVersionName(String baseName, boolean createNew) {
		String name = baseToVersionMapping.get(baseName);
		if(createNew && name == null) {
			IDvrStreamStore streamStore = findStreamStore(baseName);
			if(streamStore != null) {
				name = streamStore.getStreamName();
				putStreamVersionMapping(baseName, name);
			}
		}
		return name;
	}
	
	private final IDvrStreamStore findStreamStore(String streamName) {
		// Returns null when no stream manager exists for this app instance, manager id and stream
		// name.
		IDvrStreamManager streamManager = DvrStreamManagerUtils.getStreamManager(appInstance, dvrManagerId, streamName, false);
		if(streamManager == null) return null;
		return streamManager.getDefaultStreamingStore();
	}

	public void setFirstChunkIndex(long firstChunkIndex) {
		this.firstChunkIndex = firstChunkIndex;
	}
	public long getFirstChunkIndex() {
		return firstChunkIndex;
	}
	
	@Override
	public String toString()
	{
		// The format pattern comes from FileChunk.getChars and receives these five arguments in
		// this order.
		return String.format(FileChunk.getChars(47 * 21, ""), dvrManagerId, playlistRequest, playlistAlignmentId, baseToVersionMapping, firstChunkIndex);
	}
	
}

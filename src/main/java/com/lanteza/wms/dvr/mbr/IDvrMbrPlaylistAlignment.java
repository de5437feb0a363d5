/*
 * Defines what alignment entries and callers need from a multi-bitrate playlist alignment: bitrate
 * and store lookups, entry registration, the recording type, time scale and minimum gap size used
 * while aligning, and resolving a playlist index on one store to an aligned entry.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;

import java.util.Set;

public interface IDvrMbrPlaylistAlignment
{
	int getAlignmentType();
	IDvrConstants.DvrTimeScale getTimeScale();
	WMSProperties getProperties();
	
	Set<Long> getBitRates();
	IDvrStreamStore getStore(Long bitRate);
	DvrPlaylistAlignmentEntry getAlignmentByBitrate(Long bitRate);

	public void add(DvrPlaylistAlignmentEntry playlistAlignmentEntry);
	public String getId();
	public int size();
	public DvrPlaylistAlignmentEntry get(String streamName);
	public DvrMbrAlignedEntry getAlignedEntryByIndex(IDvrStreamStore store, long currentPlaylistIndex);

	int getMinimumGapSize();
	Set<Long> getHigherBitRates(Long bitRate);
	Set<Long> getLowerBitRates(Long bitRateKey);
}

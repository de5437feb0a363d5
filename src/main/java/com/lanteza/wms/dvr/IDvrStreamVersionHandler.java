/*
 * Policy hooks a stream manager consults, each given the manager and stream base name: the archive
 * strategy, which existing store to record to or play, and, for an archive found with its existing
 * versions and manifest, whether to handle or load it; shouldDeleteArchivedStream judges an old
 * store instead.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.manifest.DvrManifestHolder;

import java.util.SortedSet;

/**
 * Decides which versioned store of a stream is recorded to and played, and which archived ones are kept.
 */
public interface IDvrStreamVersionHandler
{
	public String getArchiveStrategy(IDvrStreamManager streamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForRecording(IDvrStreamManager streamManager, String streamBaseName);
	public IDvrStreamStore determineExistingStoreForPlaying(IDvrStreamManager streamManager, String streamBaseName);
	public boolean handleArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String archiveName, SortedSet<Integer> existingVersions, DvrManifestHolder manifestHolder);
	public boolean shouldLoadArchivedStream(IDvrStreamManager streamManager, String streamBaseName, String archiveName, SortedSet<Integer> existingVersions, DvrManifestHolder manifestHolder);
	public boolean shouldDeleteArchivedStream(IDvrStreamManager streamManager, IDvrStreamStore oldStore);
}

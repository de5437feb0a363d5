/*
 * Builds a DVR manifest from one time map record and three chunk entries. The record puts DVR time
 * 0 at packet time 10000 and at UTC 5000000. Video (type 9) has chunks 0 and 1, covering DVR 0 to
 * 2000 and 2000 to 4000, and audio (type 8) has chunk 0 only. The tests send the entries from
 * origin to edge through a repeater holder with a secret and check what the edge manifest answers.
 * They also purge by time, send an initial manifest, and load a reader that has no file system.
 */
package com.lanteza.wms.dvr.io.manifest;

import static org.junit.Assert.*;

import com.lanteza.wms.dvr.DvrChunkArtifact;
import com.lanteza.wms.dvr.DvrManifestChunkEntry;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.TimeMapRecord;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolder;
import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DvrInternalManifestTest
{
	static List<DvrManifestEntry> entries()
	{
		List<DvrManifestEntry> entries = new ArrayList<DvrManifestEntry>();
		entries.add(new DvrManifestTimeMapEntry(0, 0, 0, 10000, 5000000, new TimeMapRecord(0, 10000, 5000000, "s")));
		// The third and fourth arguments are the chunk's DVR start and end, which getStartTimecode
		// and getDvrTime(9) read back below.
		entries.add(new DvrManifestChunkEntry(9, 0, 0, 2000, 10000, 5000000, new DvrChunkArtifact("c0", "v0", 100)));
		entries.add(new DvrManifestChunkEntry(8, 0, 0, 2000, 10000, 5000000, new DvrChunkArtifact("c0", "a0", 10)));
		entries.add(new DvrManifestChunkEntry(9, 1, 2000, 4000, 12000, 5002000, new DvrChunkArtifact("c0", "v1", 100)));
		return entries;
	}

	// manifest entries go from origin to edge as a repeater holder, encrypted with the shared secret
	static List<DvrManifestEntry> repeat(List<DvrManifestEntry> entries, String originSecret, String edgeSecret)
	{
		// Serialized with the origin's secret and read with the edge's secret; with a mismatched
		// secret, deserialize gives null and repeat returns null.
		DvrRepeaterHolderSerialized ser = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_ADD_MANIFEST_ENTRIES, 7, "s.0", entries).serialize(originSecret);
		DvrRepeaterHolder holder = DvrRepeaterHolder.deserialize(ser.getHeader(), ser.getHoffset(), ser.getHlen(), edgeSecret);
		return holder == null ? null : holder.getManifestEntries();
	}

	@Test
	public void repeatedEntriesFillTheEdgeManifest()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(repeat(entries(), "secret", "secret"));

		assertTrue(manifest.hasVideo() && manifest.hasAudio() && !manifest.hasData());
		// The next chunk index is one past the highest chunk index (1), and one time map record
		// makes the next time map index 1.
		assertEquals(2, manifest.getNextChunkIndex());
		assertEquals(1, manifest.getNextTimeMapIndex());
		assertEquals(2000, manifest.getRecordedEntryByIndex(9, 1).getStartTimecode());
		assertEquals("v1", ((DvrManifestChunkEntry)manifest.getRecordedEntryByIndex(9, 1)).getDvrArtifact().artifact);
		assertEquals(4000, manifest.getDvrTime(9));

		// packet and UTC times map onto DVR time through the time map record
		assertEquals(2500, manifest.getTimeMap().toDvr(12500, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertEquals(1000, manifest.getTimeMap().toDvr(5001000, IDvrConstants.DvrTimeScale.UTC_TIME));
		// Packet 13000 is DVR 3000, inside the 4000 recorded; 15000 would be DVR 5000, past the
		// end.
		assertTrue(manifest.getTimeMap().containsTime(13000, IDvrConstants.DvrTimeScale.PACKET_TIME));
		assertFalse(manifest.getTimeMap().containsTime(15000, IDvrConstants.DvrTimeScale.PACKET_TIME));

		// an edge with another secret can't read them
		assertNull(repeat(entries(), "secret", "other"));
	}

	@Test
	public void purgeRemovesChunksEndingBeforeTheTime()
	{
		DvrInternalManifest manifest = new DvrInternalManifest();
		manifest.addToManifest(entries());
		// Purging at 3000 removes the two chunks that end at 2000 (video 0 and audio 0); video 1
		// ends at 4000 and stays.
		List<DvrManifestEntry> removed = manifest.purgeEntries(manifest.getEntriesToPurge(3000));

		assertEquals(2, removed.size());
		assertNull(manifest.getRecordedEntryByIndex(9, 0));
		assertNull(manifest.getRecordedEntryByIndex(8, 0));
		assertNotNull(manifest.getRecordedEntryByIndex(9, 1));
		assertEquals(1, manifest.getRecordedEntries(998).size());
		// The next index is not lowered by a purge, so new chunks never reuse a purged index.
		assertEquals(2, manifest.getNextChunkIndex());
	}

	// the initial manifest an edge gets carries the next indexes, its entries follow apart
	@Test
	public void initialManifestKeepsIndexesNotEntries()
	{
		DvrInternalManifest origin = new DvrInternalManifest();
		origin.addToManifest(entries());
		// Serialized with a null secret and read with the deserialize overload that takes no
		// secret.
		DvrRepeaterHolderSerialized ser = new DvrRepeaterHolder(DvrRepeaterHolder.REPEATER_INITIAL_MANIFEST, 7, "s.0", origin).serialize(null);
		IDvrManifest edge = DvrRepeaterHolder.deserialize(ser.getHeader(), ser.getHoffset(), ser.getHlen()).getManifest();

		assertEquals(2, edge.getNextChunkIndex());
		// No chunk entries come with it, so the edge knows of no video yet.
		assertFalse(edge.hasVideo());
	}

	// without a main manifest in the store's file system the reader loads nothing
	@Test
	public void readerWithoutMainManifestLoadsNothing()
	{
		// With null arguments, loadManifestFromFileSystem returns false, yet getManifest still
		// gives an empty DvrInternalManifest rather than null.
		DvrManifestReader reader = new DvrManifestReader(null, null);
		assertFalse(reader.loadManifestFromFileSystem());
		assertTrue(reader.getManifest() instanceof DvrInternalManifest);
		assertFalse(reader.getManifest().hasVideo());
	}
}

/*
 * Pairs a manifest entry with a stream store; toString prints the entry and the store's stream
 * name, or null when no store is set.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrAlternateEntry
{
	public DvrManifestEntry entry;
	public IDvrStreamStore store;

	public DvrMbrAlternateEntry(DvrManifestEntry e, IDvrStreamStore s)
	{
		entry = e;
		store = s;
	}

	public String toString()
	{
		return String.format(Base64.insert("", 26), entry, store != null ? store.getStreamName() : null);
	}
}

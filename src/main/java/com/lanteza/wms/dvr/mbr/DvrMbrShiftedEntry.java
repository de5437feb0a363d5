/*
 * Holds one manifest entry with its owning store, an index and start and stop times in public
 * mutable fields. toString formats all five values and reads the stream name from the store, so
 * store must be non-null when it is called.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrMbrShiftedEntry
{
	public IDvrStreamStore store;
	public DvrManifestEntry entry;
	public long index;
	public long start;
	public long stop;
	
	public DvrMbrShiftedEntry(IDvrStreamStore store, DvrManifestEntry entry, long index, long start, long stop)
	{
		this.store=store;
		this.entry=entry;
		this.index=index;
		this.start=start;
		this.stop=stop;
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 47 * 51),index, start, stop, store.getStreamName(), entry);
	}
}

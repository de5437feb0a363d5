/*
 * Contract for the index of a media file: its last access time, a checksum taken from a
 * random-access reader, its extent, whether the end was reached, and a copy made by clone.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.IRandomAccessReader;

public interface IMediaIndexItem
{
	public long getLastAccessed();
	public void setLastAccessed(long lastAccessed);
	public String getChecksum();
	public void setChecksum(IRandomAccessReader mediaReader);
	public long getExtent();
	public boolean isHitEnd();
	public IMediaIndexItem clone();
}

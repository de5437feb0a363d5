package com.lanteza.wms.dvr;

/**
 * Groups a store's chunks into containers by DVR time.
 */
public interface IDvrChunker
{
	public String determineChunkGroupIdentifier(long absTimecode);
	/**
	 * Takes the timecode in milliseconds.
	 */
	public long calculateChunkGroupTime(long absTimecodeInMillis);
	public int getChunkGroupDuration();
	public void setChunkGroupDuration(int chunkGroupDuration);
}

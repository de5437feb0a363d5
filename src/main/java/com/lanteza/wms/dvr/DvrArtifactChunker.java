/*
 * Assigns absolute timecodes to chunk groups by flooring their seconds to a multiple of
 * chunkGroupDuration. The group start is named as hours, minutes and seconds.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrArtifactChunker implements IDvrChunker
{

	protected DvrStreamStoreBase streamStore = null;
	private int chunkGroupDuration = 600;

	public DvrArtifactChunker(DvrStreamStoreBase streamStore, int chunkGroupDuration)
	{
		this.streamStore = streamStore;
		this.chunkGroupDuration = chunkGroupDuration;
		// A duration of 5 or less is replaced by 600 with a warning. setChunkGroupDuration does no
		// such check, so callers must pass a positive value, because zero makes
		// calculateChunkGroupTime throw ArithmeticException.
		if (chunkGroupDuration <= 5)
		{
			String message = String.format(Base64.insert("", 4), chunkGroupDuration, 600);
			WMSLoggerFactory.getLogger(DvrArtifactChunker.class).warn(message);
			// fall back to the default chunk group duration in seconds
			this.chunkGroupDuration = 600;
		}
	}

	@Override
	public String determineChunkGroupIdentifier(long absTimecode)
	{
		long chunkTime = calculateChunkGroupTime(absTimecode);
		// Example with duration 600: 3,725,000 ms becomes 3725 s, floors to 3600 s, and gives h=1,
		// m=0, s=0.
		long h = chunkTime / 60 / 60;
		long m = (chunkTime % (60 * 60)) / 60;
		long s = chunkTime % 60;
		return String.format(FileChunk.getChars(59, ""), h, m, s);
	}

	@Override
	public long calculateChunkGroupTime(long absTimecodeInMillis)
	{
		// Integer division truncates toward zero, so a negative timecode rounds up toward zero
		// rather than down.
		long absTimecodeInSeconds = absTimecodeInMillis / 1000;
		return (absTimecodeInSeconds / chunkGroupDuration) * chunkGroupDuration;
	}

	@Override
	public int getChunkGroupDuration()
	{
		return chunkGroupDuration;
	}

	@Override
	public void setChunkGroupDuration(int chunkGroupDuration)
	{
		this.chunkGroupDuration = chunkGroupDuration;
	}

}

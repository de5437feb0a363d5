/*
 * Describes a gap between a start and an end time on a given DVR time scale, with public fields
 * that callers may change directly.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.dvr.IDvrConstants;

public class DvrSpanGap implements Comparable<DvrSpanGap>
{
	public IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.PACKET_TIME;
	public long startTime = 0;
	public long endTime = 0;

	public DvrSpanGap(IDvrConstants.DvrTimeScale timeScale, long startTime, long endTime)
	{
		this.timeScale = timeScale;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Orders by start time only, so two gaps with the same start compare as equal whatever their
	 * end or time scale.
	 */
	public int compareTo(DvrSpanGap spanGap)
	{
		return Long.compare(this.startTime, spanGap.startTime);
	}

	public String toString()
	{
		return String.format(FileChunk.getChars(73 + 108, ""), startTime, endTime, timeScale);
	}
}

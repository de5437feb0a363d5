/*
 * Holds a byte range as a start offset and a length, where a length of -1 means open-ended, and
 * renders it as text.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;

public class HTTPStreamerByteRange
{
	protected long rangeStart = 0;
	protected long rangeLen = -1;

	public HTTPStreamerByteRange()
	{
	}

	public String toString()
	{
		String rangeStr = FileChunk.getChars(-39 - -12, "");

		rangeStr += rangeStart+"";
		// The end is inclusive: start 100 with length 50 gives 149. A negative length leaves the
		// end out.
		rangeStr += rangeLen < 0 ? "" : (rangeStart + rangeLen - 1);
		return rangeStr;
	}
	
	public long getRangeStart()
	{
		return this.rangeStart;
	}

	public void setRangeStart(long rangeStart)
	{
		this.rangeStart = rangeStart;
	}

	public long getRangeLen()
	{
		return this.rangeLen;
	}

	public void setRangeLen(long rangeLen)
	{
		this.rangeLen = rangeLen;
	}
	
}

/*
 * Value holder for a parsed PlayReady uuid atom; the constructor sets its fields once, and
 * toString renders them on one line for logging.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.DebugUtils;

/*
 * The PlayReady sample encryption uuid atom that MP4FragmentWriter.writeAtomPlayReadyTrackUUID writes.
 */
public class DvrUUIDPlayReadyAtom
{
	public int flags = 0;
	public int algorithmId = -1;
	public int ivLen = -1;
	public byte[] keyId = null;
	public int count = 0;
	public byte[] sampleData = null;

	public DvrUUIDPlayReadyAtom(int flags, int algorithmId, int ivLen, byte[] keyId, int count, byte[] sampleData)
	{
		this.flags = flags;
		this.algorithmId = algorithmId;
		this.ivLen = ivLen;
		this.keyId = keyId;
		this.count = count;
		this.sampleData = sampleData;
	}

	public String toString()
	{
		// A null key id prints as empty, and line breaks are stripped from the formatted key bytes
		// so the output stays on one line; the sample data is shown only by its length.
		return "uuid playready flags:"+flags+" algorithmId:"+algorithmId+" ivLen:"+ivLen+" keyId:"+(keyId == null ? "" : DebugUtils.formatBytesShort(keyId).replaceAll("\n", ""))+" count:"+count+" sampleData:"+sampleData.length;
	}
}

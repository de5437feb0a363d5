package com.lanteza.wms.media.h264;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * The SPS and PPS NAL units of an avcC record (see H264Utils.breakApartAVCC).
 */
public class H264CodecConfigParts
{
	public byte[] sps = null;
	public List<byte[]> ppss = new ArrayList<byte[]>();

	// profile_idc, constraint flags and level_idc as hex, for the SDP profile-level-id
	public String getProfileLevelIdStr()
	{
		// Needs sps set; the three bytes after the one-byte NAL header give six hex digits.
		return BufferUtils.encodeHexString(sps, 1, 3);
	}

	// SPS and PPSs, each base64, comma separated, for the SDP sprop-parameter-sets
	public String getSpropParameterSetsStr()
	{
		StringBuffer sb = new StringBuffer(Base64.encodeBytes(sps));
		// An empty ppss leaves the SPS alone in the string.
		for (byte[] pps : ppss)
			sb.append(","+Base64.encodeBytes(pps));
		return sb.toString();
	}
}

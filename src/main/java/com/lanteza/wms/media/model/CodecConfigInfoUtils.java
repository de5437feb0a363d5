package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;

public class CodecConfigInfoUtils
{
	// the video codec config by FLV codec id: 7 H.264 (avcC), 10 MPEG-4 part 2, 11 MPEG-2; null for others
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		switch (codecId)
		{
			case 7:
				// The avcC record starts at 0; a malformed one gives null.
				return H264Utils.decodeAVCC(codecConfig, 0);
			case 10:
				// Returns an object even when no header parses; unread fields stay zero.
				return MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
			case 11:
				return MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
		}
		return null;
	}
}

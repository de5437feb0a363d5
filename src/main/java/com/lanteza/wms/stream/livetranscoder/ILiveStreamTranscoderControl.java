/*
 * Decides, per stream name and stream, whether to transcode.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderControl
{
	public boolean isLiveStreamTranscode(String streamName, IMediaStream stream);
}

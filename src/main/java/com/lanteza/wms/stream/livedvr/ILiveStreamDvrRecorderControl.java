/*
 * Decides, per stream name and stream, whether to DVR record.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamDvrRecorderControl
{
	public boolean shouldDvrRecord(String streamName, IMediaStream stream);
}

/*
 * Adds to the stream action callbacks a raw pause event and the arrival of a metadata packet.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;

public interface IMediaStreamActionNotify2 extends IMediaStreamActionNotify
{
	public void onPauseRaw(IMediaStream stream, boolean isPause, double location);
	public void onMetaData(IMediaStream stream, AMFPacket metaDataPacket);
}

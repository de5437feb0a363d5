/*
 * Lets the timecode base of a stream be reset. In MediaStreamLiveAbstract, the next packet
 * continues from the largest timecode already seen.
 */
package com.lanteza.wms.stream;

public interface IMediaStreamTimecodeControl
{
	public void resetTimecodes();
}

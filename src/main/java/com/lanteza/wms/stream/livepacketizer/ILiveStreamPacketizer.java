/*
 * Declares a live stream packetizer. It is set up by init with a stream name, a packetizer name,
 * an application instance and a LiveStreamPacketizerItem. Packets arrive through handlePacket and
 * internalHandlePacket, beside start and reset hooks per stream. It also carries an integer id, a
 * repeater-edge flag, an active check, a time-based touch, and shutdown.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;

public interface ILiveStreamPacketizer
{
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem liveStreamPacketizerItem);
	public void internalHandlePacket(IMediaStream stream, AMFPacket packet);
	public void internalStartStream(IMediaStream stream);
	public void internalResetStream(IMediaStream stream);
	public void handlePacket(IMediaStream stream, AMFPacket packet);
	public void startStream(IMediaStream stream);
	public void resetStream(IMediaStream stream);
	public IApplicationInstance getApplicationInstance();
	public String getContextStr();
	public WMSProperties getProperties();
	public long getRepeaterLastSeqence();
	public void shutdown();
	public boolean isActive();
	public void touch(long currentTime);
	public int getLiveStreamPacketizerId();
	public void setLiveStreamPacketizerId(int id);
	public void setRepeaterEdge(boolean isRepeaterEdge);
}

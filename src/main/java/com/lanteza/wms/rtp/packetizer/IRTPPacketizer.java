/*
 * Contract for turning AMF media packets into RTP output for one track. init binds it to an
 * application and session, and handleAMFPacket and flushPackets write to an output stream and
 * return an int. getDescribeInfo supplies SDP data for DESCRIBE.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public interface IRTPPacketizer
{
	public void init(IApplicationInstance appInstance, RTPSession rtpSession);
	public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode);
	public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack);
	public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket packet, AMFPacket configPacket, int param1, int param2);
	public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket);
	/**
	 * RTPPacketizerRTCPSenderBasic puts this count and getRTCPOctetCount into each sender report
	 * it builds.
	 */
	public long getPacketCount();
	public long getRTCPOctetCount();
	public void setRTPWrapped(boolean isRTPWrapped);
}

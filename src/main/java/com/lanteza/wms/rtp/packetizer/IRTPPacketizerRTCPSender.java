package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/**
 * Instances come from RTPPacketizerRTCPSenderFactory. Each instance keeps its own send timing.
 */
public interface IRTPPacketizerRTCPSender
{
	// sends an RTCP packet for the track when one is due; returns the bytes written to os
	public int sendRTCP(OutputStream os, IRTPPacketizer packetizer, IMediaStream stream, RTPTrack rtpTrack, AMFPacket packet, long timecode);
}

/*
 * Always returns a new RTPPacketizerRTCPSenderBasic; the application, session and packetizer
 * arguments are not used.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;

public class RTPPacketizerRTCPSenderFactory
{
	public static IRTPPacketizerRTCPSender getInstance(IApplicationInstance appInstance, RTPSession rtpSession, IRTPPacketizer packetizer)
	{
		return new RTPPacketizerRTCPSenderBasic();
	}
}

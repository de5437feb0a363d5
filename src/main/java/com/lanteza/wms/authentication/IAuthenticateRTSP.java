/*
 * Authenticates an RTSP request of an RTP session, with the response messages at hand, and returns
 * a boolean verdict.
 */
package com.lanteza.wms.authentication;

import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;

public interface IAuthenticateRTSP
{
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage reqMessage, RTSPResponseMessages respMessages);
}

package com.lanteza.wms.rtp.model;

// What RTPUtils.startRTPPull hands back: the play session that pushes the stream, and its SDP
public class RTPPushPublishSession
{
	/**
	 * Both fields stay null until set; the SDP can be set but is never read back here.
	 */
	private RTPSession rtpSession = null;
	private String sdpData = null;

	public RTPSession getRTPSession()
	{
		return rtpSession;
	}

	public void setRTPSession(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void setSDPData(String sdpData)
	{
		this.sdpData = sdpData;
	}
}

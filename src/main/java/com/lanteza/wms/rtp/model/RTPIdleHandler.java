package com.lanteza.wms.rtp.model;

import com.lanteza.wms.util.IIdleNotify;

// Drives a play session that has no RTSP connection (a stream pushed out by RTPUtils.startRTPPull) from the vhost idle workers
public class RTPIdleHandler implements IIdleNotify
{
	private RTPSession rtpSession = null;

	public RTPIdleHandler(RTPSession rtpSession)
	{
		this.rtpSession = rtpSession;
	}

	public void onIdle(long currentTime)
	{
		RTPStream rtpStream = rtpSession.getRTSPStream();
		// Nothing is done until the session has a stream. There is no RTSP connection, so both
		// idle arguments are null.
		if (rtpStream != null)
			rtpStream.idle(null, null);
	}
}

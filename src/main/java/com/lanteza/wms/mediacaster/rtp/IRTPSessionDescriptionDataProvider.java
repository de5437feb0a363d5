/*
 * Supplies the session description an RTP caster starts from. init binds the provider to a caster,
 * getSessionDescriptionData takes the stream name, last result and a session handler, doIdle
 * returns a boolean for the caster, and sessionStart and sessionStop bracket an RTPSession.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.MediaCaster;
import com.lanteza.wms.rtp.model.RTPSession;

public interface IRTPSessionDescriptionDataProvider
{
	public void init(MediaCaster mediaCaster);
	public RTPSessionDescriptionData getSessionDescriptionData(IApplicationInstance appInstance, String streamName, int lastResult, IRTPSessionDescriptionSessionHandler sessionHandler, IMediaCaster mediaCaster);
	public boolean doIdle(MediaCaster mediaCaster);
	public void sessionStart(RTPSession rtpSession);
	public void sessionStop(RTPSession rtpSession);
}

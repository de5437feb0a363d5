/*
 * Idle check for an RTSP session. It fires MINA's session-idle event after a timeout. The timeout
 * is the matching RTP session's idle frequency when that is positive, and otherwise the vhost's
 * RTP idle frequency. The RTP value is looked up through the session's info attribute and cached
 * in this object.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTSP extends VHostSessionIdleBase implements IIdleNotify
{
	public long lastIdleTime = -1;
	/**
	 * -1 means not yet found; the lookup below repeats on each tick until an RTP session returns a
	 * value of 0 or more.
	 */
	public long sessionIdleTimeout = -1;
	
	public VHostSessionIdleRTSP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder); 
	}

	public void onIdle(long currentTime)
	{
		try
		{
			// A holder with no vhost cannot supply a default frequency or an RTP context, so the
			// check is skipped.
			if(sessionHolder.vhost == null)
				return;
			
			// Once a value is stored the lookup stops, even if that value is 0. For example, a
			// stored 0 stops further lookups and the vhost default then applies, while a stored
			// 45000 replaces the default.
			if(sessionIdleTimeout < 0)
			{
				// Check for session timeout
				RtmpSessionInfo info = (RtmpSessionInfo)sessionHolder.session.getAttribute(Base64.insert("",718/205));
					if(info != null)
					{
						String sessionId = info.getRTSPSessionId();
						if(sessionId != null)
						{
							RTPSession rtpSession = sessionHolder.vhost.getRTPContext().getSessions().getSession(sessionId);
							if(rtpSession != null)
							{
								int timeout = rtpSession.getIdleFrequency();
								if(timeout >= 0)
									sessionIdleTimeout = timeout;
							}
						}
					}
			}
				
			// use the session's own timeout if set, otherwise the vhost's RTP idle frequency
			long idleFrequency = sessionHolder.vhost.getRTPIdleFrequency();
			if(sessionIdleTimeout > 0)
				idleFrequency = sessionIdleTimeout;

			// Later of last I/O and last idle event, so after an idle event the next one waits a
			// full interval.
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
	
			if(idleFrequency > 0 && lastIo != 0 && (currentTime - lastIo) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.getChars(29+46, "")+e.toString());
		}		
	}	
}

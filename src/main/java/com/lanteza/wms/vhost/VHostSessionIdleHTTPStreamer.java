/*
 * Idle check for an HTTP streaming session. It finds the streamer adapter through the session's
 * info attribute and fires MINA's session-idle event at the adapter's idle frequency. It returns
 * early if the vhost, session, session info or adapter is missing, and it logs any exception.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTPStreamer extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTPStreamer(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder); 
	}
	public void onIdle(long currentTime)
	{
		try
		{
			// Unlike most checkers here, this one tolerates an unfilled holder and returns
			// quietly.
			if(sessionHolder.vhost == null || sessionHolder.session == null)
				return;
		
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) sessionHolder.session.getAttribute(FileChunk.getChars(-63 - -48, ""));
			if(sessionInfo == null)
				return;

			IHTTPStreamerAdapter httpstreamer = sessionInfo.getHTTPStreamerAdapter();
			if(httpstreamer == null)
				return;

			long idleFrequency = httpstreamer.getIdleFrequency();
			
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			long lastIdle = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
			
			// The elapsed time is counted from the last idle event only, not from the last I/O, so
			// the event repeats every idleFrequency even while data flows. The lastIo value only
			// stops firing until some time has been recorded.
			if(idleFrequency > 0 && lastIo != 0 && (currentTime - lastIdle) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
			}
		
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTSP.class).error(FileChunk.getChars(76+38, "")+e.toString());
		}		
	}	
}

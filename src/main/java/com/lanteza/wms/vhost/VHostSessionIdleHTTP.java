/*
 * Idle check for an HTTP session, called with the current time. It fires MINA's session-idle event
 * through the session's filter chain once the vhost's keep-alive timeout has passed. A timeout of
 * zero or less turns the check off, and any exception is logged rather than passed to the caller.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleHTTP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleHTTP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder); 
	}
	public void onIdle(long currentTime)
	{
		try
		{
			// fire session idle once the keep-alive timeout has passed since the last I/O
			long keepAliveTimeout = sessionHolder.vhost.getKeepAliveTimeout();

			// Taking the later of last I/O and last idle time means that after an idle event
			// fires, the next one waits a full timeout. For example, with a timeout of 30000, I/O
			// at 1000 and an idle event at 31000, the next event is due at 61000. A lastIo of 0
			// means no time has been recorded yet, so nothing fires.
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			if(keepAliveTimeout > 0 && lastIo != 0 && (currentTime - lastIo) >= keepAliveTimeout)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleHTTP.class).error(FileChunk.getChars(39 - -33, "")+e.toString());
		}		
	}	
}

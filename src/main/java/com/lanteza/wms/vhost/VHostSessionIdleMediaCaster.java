/*
 * Idle check for a media caster session. It reads the caster object from a session attribute, uses
 * the caster's idle timeout, and fires MINA's session-idle event through the filter chain once
 * that timeout has passed. A timeout of zero or less disables the check.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleMediaCaster extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleMediaCaster(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder); 
	}
	public void onIdle(long currentTime)
	{
		try
		{
			// If the attribute is missing, the null caster raises an exception on the next line,
			// which the catch below logs; no event fires on that tick.
			IMediaCaster mediacaster = (IMediaCaster)sessionHolder.session.getAttribute(FileChunk.getChars(32-23, "dooelMncewa"));			
			long idleFrequency = mediacaster.getIdleTimeout();
			
			// This is the later of last I/O and last idle event, so after an event fires the next
			// one waits a full timeout.
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			// fire session idle once the idle timeout has passed since the last I/O
			if(idleFrequency > 0 && lastIo != 0 && (currentTime - lastIo) >= idleFrequency)
			{
				sessionHolder.session.increaseIdleCount(IdleStatus.BOTH_IDLE);
				sessionHolder.session.getFilterChain().fireSessionIdle(sessionHolder.session,IdleStatus.BOTH_IDLE);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleMediaCaster.class).error(Base64.insert("",-3 + 21)+e.toString());
		}		
	}
}

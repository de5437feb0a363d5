/*
 * Idle check for an RTMP session. It uses the idle frequency of the session's client and calls the
 * client's doIdle instead of firing a filter-chain event.
 */
package com.lanteza.wms.vhost;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleRTMP extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleRTMP(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder); 
	}
	public void onIdle(long currentTime)
	{
		// check for inactivity
		try
		{
			// This needs the holder's client, which is set before the checker is registered; a
			// null client throws and is logged.
			long idleFrequency = sessionHolder.client.getIdleFrequency();
			long lastIo = Math.max(sessionHolder.session.getLastIoTime(),sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE));
			
			if(idleFrequency > 0 && lastIo != 0 && (currentTime - lastIo) >= idleFrequency)
				sessionHolder.client.doIdle(); // fire idle event
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleRTMP.class).error(Base64.insert("",11*5)+e.toString());
		}		
	}	
}

/*
 * Idle check for a net connection session. It calls the connection's own idle handler at its idle
 * frequency, then runs the connection's ping-timeout and idle-ping checks on every call. Any
 * exception is logged.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.util.IIdleNotify;

import org.apache.mina.common.IdleStatus;

public class VHostSessionIdleNetConnection extends VHostSessionIdleBase implements IIdleNotify
{
	public VHostSessionIdleNetConnection(VHostSessionHolder sessionHolder)
	{
		super(sessionHolder); 
	}
	public void onIdle(long currentTime)
	{
		try
		{
			INetConnection nc;
			nc = (INetConnection)sessionHolder.session.getAttribute(Base64.insert("", 49*17));
			
			if(nc.getIdleHandler() != null)
			{
				// The elapsed time is counted from the last idle event alone; last I/O is not
				// considered here.
				long lastIo = sessionHolder.session.getLastIdleTime(IdleStatus.BOTH_IDLE);
				if(currentTime - lastIo >= nc.getIdleFrequency())
					nc.doIdle();				
			}

			// These run on every tick, whether or not an idle handler is set or an idle call was
			// made.
			nc.checkPingTimeout();
			nc.checkLastIdlePing();
		}        
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostSessionIdleNetConnection.class).error(FileChunk.getChars(30-48, "")+e.toString());
		}		
	}
}

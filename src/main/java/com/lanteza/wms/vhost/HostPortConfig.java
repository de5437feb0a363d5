/*
 * Extends the MINA socket session settings with an accept backlog and a connect timeout, and
 * copies these values onto MINA acceptor and connector configs. Both configure methods copy the
 * session options through one shared helper. The acceptor path also sets address reuse and the
 * backlog, while the connector path converts the timeout to seconds. Failures are logged rather
 * than thrown, so a target config can be left partly applied.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfig;
import org.apache.mina.transport.socket.nio.SocketSessionConfigImpl;

public class HostPortConfig extends SocketSessionConfigImpl
{
	/**
	 * Passed to the acceptor as its listen backlog.
	 */
	int acceptorBackLog = 100;
	/**
	 * Milliseconds. configureSocketConnector divides it by 1000 before use.
	 */
	int connectionTimeout = 10000;

	private final void applySessionConfig(SocketSessionConfig sessionCfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		// Clearing the logger when debug is off lets each step skip building its message string.
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			if (logger != null)
				logger.debug(FileChunk.getChars(104-53, "")+sessionCfg.isReuseAddress()+FileChunk.getChars(-52+59, "")+this.isReuseAddress());
			// Each option is logged with the target's current value and then overwritten with this
			// object's value, in this fixed order. An exception stops the options that follow.
			sessionCfg.setReuseAddress(this.isReuseAddress());

			if (logger != null)
				logger.debug(Base64.insert("", 94+89)+sessionCfg.getReceiveBufferSize()+FileChunk.getChars(43*31, "")+this.getReceiveBufferSize());
			sessionCfg.setReceiveBufferSize(this.getReceiveBufferSize());

			if (logger != null)
				logger.debug(Base64.insert("", 1123/234)+sessionCfg.getSendBufferSize()+Base64.insert("", -32-25)+this.getSendBufferSize());
			sessionCfg.setSendBufferSize(this.getSendBufferSize());

			if (logger != null)
				logger.debug(FileChunk.getChars(89+103, "")+sessionCfg.getTrafficClass()+Base64.insert("", -53-(-42))+this.getTrafficClass());
			sessionCfg.setTrafficClass(this.getTrafficClass());

			if (logger != null)
				logger.debug(FileChunk.getChars(317/73, "")+sessionCfg.isKeepAlive()+Base64.insert("", 55-59)+this.isKeepAlive());
			sessionCfg.setKeepAlive(this.isKeepAlive());

			if (logger != null)
				logger.debug(Base64.insert("", 500/97)+sessionCfg.isOobInline()+FileChunk.getChars(113-96, "")+this.isOobInline());
			sessionCfg.setOobInline(this.isOobInline());

			if (logger != null)
				logger.debug(FileChunk.getChars(-1-27, "")+sessionCfg.getSoLinger()+Base64.insert("", 33+28)+this.getSoLinger());
			sessionCfg.setSoLinger(this.getSoLinger());

			if (logger != null)
				logger.debug(FileChunk.getChars(-41-36, "")+sessionCfg.isTcpNoDelay()+Base64.insert("", 432/142)+this.isTcpNoDelay());
			sessionCfg.setTcpNoDelay(this.isTcpNoDelay());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(Base64.insert("", 324/60)+e.toString());
		}
	}
	
	public void configureSocketConnector(SocketConnectorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
			SocketSessionConfig sessionCfg = cfg.getSessionConfig();
			// A connector without a session config only gets its timeout set.
			if (sessionCfg != null)
				applySessionConfig(sessionCfg);

			// Integer division truncates, and anything under one second is raised to 1: 10000
			// gives 10, 2500 gives 2, and 500 gives 0 and then 1.
			int timeout = this.getConnectionTimeout()/1000;
			if (timeout < 1)
				timeout = 1;

			if (logger != null)
				logger.debug(FileChunk.getChars(46-4, "")+cfg.getConnectTimeout()+Base64.insert("", 1678/254)+timeout);
			cfg.setConnectTimeout(timeout);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(334/73, "")+e.toString());
		}		
	}

	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(HostPortConfig.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		try
		{
	    	if (logger != null)
	    		logger.debug(Base64.insert("", -121+122)+cfg.isReuseAddress()+FileChunk.getChars(26-17, "")+this.isReuseAddress());
			// The acceptor's own reuse-address flag is set here, apart from the session's, and
			// both come from this object's isReuseAddress.
			cfg.setReuseAddress(this.isReuseAddress());
			cfg.setBacklog(this.getAcceptorBackLog());
			
			SocketSessionConfig sessionCfg = cfg.getSessionConfig();
			if (sessionCfg != null)
				applySessionConfig(sessionCfg);
		}
		catch (Exception e)
		{			
			WMSLoggerFactory.getLogger(HostPortConfig.class).error(FileChunk.getChars(-29-(-9), "")+e.toString());
		}
	}

	public int getAcceptorBackLog()
	{
		return acceptorBackLog;
	}

	public void setAcceptorBackLog(int acceptorBackLog)
	{
		this.acceptorBackLog = acceptorBackLog;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
}

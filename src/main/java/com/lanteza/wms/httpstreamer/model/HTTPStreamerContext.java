package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Keeps the HTTP streaming state of a vhost: its sessions (timed out once a second) and the
 * per stream encryption keys.
 */
public class HTTPStreamerContext
{
	public static final int TIMEOUT_CHECK_FREQUENCY = 1000;

	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();
	private Timer timeoutTimer = null;

	public HTTPStreamerContext(IVHost vhost)
	{
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
		synchronized(this)
		{
			if (timeoutTimer != null)
				return;
			timeoutTimer = new Timer(true);
		}
		timeoutTimer.schedule(new TimerTask()
		{
			public void run()
			{
				try
				{
					sessions.checkTimeout(System.currentTimeMillis());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerContext.class).error(e.toString());
				}
			}
		}, TIMEOUT_CHECK_FREQUENCY, TIMEOUT_CHECK_FREQUENCY);
	}

	public void shutdown()
	{
		synchronized(this)
		{
			if (timeoutTimer != null)
				timeoutTimer.cancel();
			timeoutTimer = null;
		}
	}

	public HTTPStreamerSessions getSessions()
	{
		return sessions;
	}

	/**
	 * @return the 16 byte encryption key of the stream in this application instance (made on first request)
	 */
	public byte[] getEncKey(IApplicationInstance appInstance, String streamName)
	{
		String key = appInstance.getContextStr() + "/" + streamName;
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}

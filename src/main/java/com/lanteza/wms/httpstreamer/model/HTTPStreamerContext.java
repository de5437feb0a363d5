package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.util.IIdleNotify;
import com.lanteza.wms.vhost.IVHost;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the HTTP streaming state of a vhost: its sessions (timed out by the vhost's idle workers) and the
 * per stream encryption keys.
 */
public class HTTPStreamerContext implements IIdleNotify
{
	private IVHost vhost = null;
	private HTTPStreamerSessions sessions = null;
	private Map<String, byte[]> encKeys = new HashMap<String, byte[]>();
	private SecureRandom random = new SecureRandom();

	public HTTPStreamerContext(IVHost vhost)
	{
		this.vhost = vhost;
		this.sessions = new HTTPStreamerSessions(vhost);
	}

	public void init()
	{
		// Must be paired with shutdown, or the idle workers keep calling onIdle on this context.
		vhost.getIdleWorkers().registerIdleClient(this);
	}

	public void shutdown()
	{
		vhost.getIdleWorkers().unregisterIdleClient(this);
	}

	public void onIdle(long currentTime)
	{
		sessions.checkTimeout(currentTime);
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
		// Keyed by context string and stream name, so one stream name in two instances gets two
		// keys.
		String key = appInstance.getContextStr() + "/" + streamName;
		// The lookup and put share one lock, so two first requests cannot make two different keys.
		synchronized(encKeys)
		{
			byte[] encKey = encKeys.get(key);
			if (encKey == null)
			{
				encKey = new byte[16];
				random.nextBytes(encKey);
				// Keys are never removed here, so a stream keeps its key for the life of the
				// context.
				encKeys.put(key, encKey);
			}
			return encKey;
		}
	}
}

/*
 * Keeps a process-wide registry of virtual hosts keyed by name and tells registered IVHostNotify
 * listeners about each stage of a host's life. A host is created by getInstance(name, true), which
 * also informs the server if one is set and then fires create. init configures it and starts its
 * logging, then fires init. shutdown fires shutdown-start, shuts the host down, removes it from
 * the map and fires shutdown-complete. The map is guarded by the class lock, while the listener
 * list has its own monitor and is copied before every dispatch.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VHostSingleton
{
	/**
	 * Name-to-VHost map, touched only inside static synchronized methods or through
	 * getInstance(String), which delegates to one.
	 */
	private static Map vhosts;
	private static List vhostListeners;
	private static IServer server;

	static
	{
		vhosts = new HashMap();
		vhostListeners = new ArrayList();
		server = null;
	}

	public static IVHost getInstance(String vhostName)
	{
		return getInstance(vhostName, false);
	}

	/**
	 * Returns the registered host, or null when none exists and createNew is false. A new VHost is
	 * put in the map before the server and listeners are told, so a callback that looks the name
	 * up finds it. Those callbacks run while the class lock is held. A second call for the same
	 * name returns the existing instance without creating or notifying again.
	 */
	public static synchronized IVHost getInstance(String vhostName, boolean createNew)
	{
		VHost vhost = null;

		if ((vhosts.get(vhostName) == null) && (createNew))
		{
			vhost = new VHost(vhostName);
			vhosts.put(vhostName, vhost);

			// server is only set by setServer, so hosts created before that call skip the server
			// callback.
			if(server!=null)
				((Server)server).onNewVHost(vhost);
			
			notifyVHostCreate(vhost);

		}

		return (IVHost) vhosts.get(vhostName);
	}

	/**
	 * Does nothing for a name that was never created, because this path never creates a host;
	 * getInstance(name, true) must come first.
	 */
	public static void init(String vhostName, String vhostParams)
	{
		IVHost vhost = getInstance(vhostName);

		if (vhost != null)
		{
			vhost.init(vhostParams);

			// Context logging is set up after vhost.init so it sees the configured host, and
			// before listeners run so their logging goes to it.
			WMSLoggerFactory.initContextLogging(vhost);
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, FileChunk.getChars(31 * 27, "3.(;="), "vhost-start", 200, vhostName);

			notifyVHostInit(vhost);
		}
	}
	
	public static void setServer(IServer serverInstance)
	{
		server = serverInstance;
	}

	public static void shutdown(String vhostName)
	{
		IVHost vhost = getInstance(vhostName);

		if (vhost != null)
			WMSLoggerFactory.getLoggerObj(vhost).info(null, null, Base64.insert("", 25 + 91), "vhost-stop", 200, vhostName);
		else
			WMSLoggerFactory.getLogger(VHostSingleton.class).info(null, null, FileChunk.getChars(-1 + 54, ""), "vhost-stop", 200, vhostName);
		
		// Listeners are notified even when no host exists, in which case they receive null;
		// removal from the map runs either way.
		notifyVHostShutdownStart(vhost);
		
		if (vhost != null)
		{
			vhost.shutdown();
		}
		// remove vhost
		remove(vhostName);
		
		// The entry is already gone when shutdown-complete fires, so getInstance for this name
		// returns null inside the callback.
		notifyVHostShutdownComplete(vhost);
	}

	public static synchronized List getVHostNames()
	{
		// Returns a copy so callers can iterate while hosts are added or removed.
		return new ArrayList(vhosts.keySet());
	}

	public static synchronized void remove(String vhostName)
	{
		vhosts.remove(vhostName);
	}

	public static void addVHostListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			vhostListeners.add(listener);
		}
	}

	public static void removeApplicationListener(IVHostNotify listener)
	{
		synchronized (vhostListeners)
		{
			// ArrayList.remove drops only the first match, so a listener added twice needs two
			// calls.
			vhostListeners.remove(listener);
		}
	}

	public static void notifyVHostClientConnect(IVHost vhost,IClient client, RequestFunction function, AMFDataList params)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			// The snapshot is taken under the lock, so listeners run without holding it and may
			// add or remove listeners mid-dispatch without a ConcurrentModificationException.
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = listenerIterator.next();
			// An exception from one listener propagates to the caller and skips the listeners
			// after it.
			listener.onVHostClientConnect(vhost, client, function, params);
		}
	}

	public static void notifyVHostCreate(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = listenerIterator.next();
			listener.onVHostCreate(vhost);
		}
	}

	public static void notifyVHostInit(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = listenerIterator.next();
			listener.onVHostInit(vhost);
		}
	}

	public static void notifyVHostShutdownStart(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = listenerIterator.next();
			listener.onVHostShutdownStart(vhost);
		}
	}

	public static void notifyVHostShutdownComplete(IVHost vhost)
	{
		ArrayList<IVHostNotify> listeners = null;

		synchronized (vhostListeners)
		{
			listeners = new ArrayList<IVHostNotify>(vhostListeners);
		}

		Iterator<IVHostNotify> listenerIterator = listeners.iterator();
		while (listenerIterator.hasNext())
		{
			IVHostNotify listener = listenerIterator.next();
			listener.onVHostShutdownComplete(vhost);
		}
	}
}

/*
 * Holds the virtual host items, keyed by name, and tells registered listeners when an item is
 * created, updated or destroyed. The vhost configuration path comes from Bootstrap, and
 * VHostListUtils loads it into this list. A reload is a mark-and-sweep: every item's visited flag
 * is cleared, the configuration is loaded again, and any item still unvisited is announced as
 * destroyed and removed. Both the map and the listener list are guarded by locking on the
 * collection itself, and each notification loops over a copy of the listeners.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.util.VHostListUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VHostList
{
	/**
	 * Guarded by synchronizing on the map itself; clearVisited, removeUnvisited and both getters
	 * lock it.
	 */
	private Map<String, VHostItem> vHostMap = new HashMap<String, VHostItem>();
	/**
	 * Guarded by synchronizing on this list; the notify methods copy it under that lock and call
	 * the listeners outside it.
	 */
	private List<IVHostItemNotify> listeners = new ArrayList<IVHostItemNotify>();
	
	public void loadConfig()
	{
		String confFilePath = Bootstrap.getVHostsXMLURL();
		if (confFilePath != null)
			VHostListUtils.loadConfigFile(this, confFilePath);
		else
			System.out.println(FileChunk.getChars(848/236, ""));
	}

	/**
	 * The order matters: flags must be cleared before loading, and the sweep must run after it, or
	 * items still in the configuration would be destroyed.
	 */
	public void reloadConfig()
	{
		clearVisited();
		loadConfig();
		removeUnvisited();
	}
	
	private final void clearVisited()
	{
		synchronized (vHostMap)
		{
			for (VHostItem vHost : vHostMap.values())
			{
				vHost.setVisited(false);
			}
		}

	}
	
	private final void removeUnvisited()
	{
		synchronized (vHostMap)
		{
			// The keys are copied first so that entries can be removed from the map while looping,
			// without a ConcurrentModificationException.
			List<String> vhostNames = new ArrayList<String>(vHostMap.keySet());
			for (String vhostname : vhostNames)
			{
				VHostItem vhost = vHostMap.get(vhostname);
				if(!vhost.isVisited())
				{
					notifyVHostItemDestroy(vhost);
					vHostMap.remove(vhostname);
				}
			}
		}

	}
		
	/**
	 * Returns the live map, not a copy, so a caller that iterates it must synchronize on it the
	 * same way this class does.
	 */
	public	Map<String, VHostItem> getVHostMap()
	{
		return vHostMap;
	}
	
	
	public void addVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}			
	}

	public void removeVHostItemListener(IVHostItemNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}	
	}
	
    public void notifyVHostItemCreate(VHostItem vhostItem) 
    {
    	ArrayList<IVHostItemNotify> listenersSafe = null;
    	
    	synchronized(listeners)
    	{
    		// Listeners are called on the copy and outside the lock, so a listener may add or
    		// remove listeners during the callback without deadlock or concurrent modification.
    		listenersSafe = new ArrayList<IVHostItemNotify>(listeners);
    	}
    	
    	for(IVHostItemNotify listener : listenersSafe)
    	{ 
    		listener.onVHostItemCreate(vhostItem);
    	}
    }

    public void notifyVHostItemUpdate(VHostItem vhostItem) 
    {
    	ArrayList<IVHostItemNotify> listenersSafe = null;
    	
    	synchronized(listeners)
    	{
    		listenersSafe = new ArrayList<IVHostItemNotify>(listeners);
    	}
    	
    	for(IVHostItemNotify listener : listenersSafe)
    	{ 
    		listener.onVHostItemUpdate(vhostItem);
    	}
    }

    public void notifyVHostItemDestroy(VHostItem vhostItem) 
    {
    	ArrayList<IVHostItemNotify> listenersSafe = null;
    	
    	synchronized(listeners)
    	{
    		listenersSafe = new ArrayList<IVHostItemNotify>(listeners);
    	}
    	
    	for(IVHostItemNotify listener : listenersSafe)
    	{ 
    		listener.onVHostItemDestroy(vhostItem);
    	}
    }

	/**
	 * Both getters return copies taken under the map lock; later changes to the map do not affect
	 * them.
	 */
	public List<String> getVHostNames()
	{
		List<String> names = null;
		
		synchronized(vHostMap)
		{
			names = new ArrayList<String>(vHostMap.keySet());
		}

		return names;
	}

	public List<VHostItem> getVHostItems()
	{
		List<VHostItem> items = null;
		
		synchronized(vHostMap)
		{
			items = new ArrayList<VHostItem>(vHostMap.values());
		}

		return items;
	}
	
}

/*
 * Holds a named group of stream names with locked set operations and a cached, order-independent
 * string key built from the group name followed by the sorted names. Every mutator clears the
 * cached key under the same lock, so the next toHashString rebuilds it. The group also carries an
 * id, a media list and properties that are created on request.
 */
package com.lanteza.wms.stream;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.medialist.MediaList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MediaStreamMapGroup
{
	/**
	 * The set also serves as the lock that guards cachedHashString.
	 */
	private Set<String> nameSet = new HashSet<String>();
	private String name = Base64.insert("", 48 - -52);
	/**
	 * Stays -1 until setId is called.
	 */
	private long id = -1L;
	private String cachedHashString = null;
	private MediaList mediaList = null;
	private WMSProperties properties = null;
	
	public MediaStreamMapGroup()
	{
	}
	
	public boolean add(String name)
	{
		synchronized (nameSet)
		{
			cachedHashString = null;
			return nameSet.add(name);
		}
	}
	
	public boolean addAll(Collection<String> names)
	{
		synchronized (nameSet)
		{
			cachedHashString = null;
			return nameSet.addAll(names);
		}
	}

	public boolean remove(String name)
	{
		synchronized (nameSet)
		{
			cachedHashString = null;
			return nameSet.remove(name);
		}
	}

	public boolean contains(String name)
	{
		synchronized (nameSet)
		{
			return nameSet.contains(name);
		}
	}
	
	/**
	 * Copies the names into the caller's set while holding the lock, avoiding a second copy.
	 */
	public void addNamesToSet(Set<String> set)
	{
		synchronized(nameSet)
		{
			set.addAll(nameSet);
		}
	}
	
	/**
	 * Returns a fresh copy, so callers can iterate without holding the lock.
	 */
	public Set<String> getNames()
	{
		Set<String> set = new HashSet<String>();
		
		synchronized(nameSet)
		{
			set.addAll(nameSet);
		}
		return set;
	}

	/**
	 * Names are sorted before joining, so adding a then b gives the same key as adding b then a;
	 * the result is cached until the next add, addAll or remove.
	 */
	public String toHashString()
	{
		synchronized (nameSet)
		{
			if (cachedHashString != null)
			{
				return cachedHashString;
			}
		}

		String streamNamesHashStr = ""+name+""; 
		List<String> keys = new ArrayList<String>();

		synchronized (nameSet)
		{
			keys.addAll(nameSet);
			Collections.sort(keys);
			Iterator<String> itr = keys.iterator();
			while (itr.hasNext())
			{
				String key = itr.next();
				streamNamesHashStr += key + "";
			}
			cachedHashString = streamNamesHashStr;
		}
		
		return streamNamesHashStr;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public MediaList getMediaList()
	{
		return mediaList;
	}

	public void setMediaList(MediaList mediaList)
	{
		this.mediaList = mediaList;
	}

	/**
	 * May return null; getProperties(true) creates the set on first use.
	 */
	public WMSProperties getProperties()
	{
		return this.properties;
	}
	
	public WMSProperties getProperties(boolean create)
	{
		if (create && properties==null)
			properties = new WMSProperties();
		return properties;
	}
	
}

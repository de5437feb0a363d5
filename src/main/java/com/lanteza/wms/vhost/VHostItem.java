/*
 * Holds one virtual host entry: its name, expanded configuration directory, connection limit,
 * properties, and a visited flag set during a config load. reset returns each field to a default
 * and empties the properties in place so a reused item can be refilled. toString renders the name,
 * directory, limit and all properties on one line.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class VHostItem
{
	private String name = FileChunk.getChars(61*17, "");
	private String configDir = "";
	private WMSProperties properties = new WMSProperties();
	private boolean visited = false;
	private int connectionLimit = 0;

	public VHostItem()
	{
	}

	@NoMBean
	public void reset()
	{
		name = FileChunk.getChars(17*33, "");
		configDir = "";
		// Clears the existing object instead of replacing it, so a reference taken earlier from
		// getProperties also sees it empty.
		properties.clear();
		visited = false;
		connectionLimit = 0;
	}

	public String getConfigDir()
	{
		return configDir;
	}

	public void setConfigDir(String configDir)
	{
		this.configDir = configDir;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public void setProperties(WMSProperties properties)
	{
		// Replaces the owned object, so later reset calls clear this new one.
		this.properties = properties;
	}

	public boolean isVisited()
	{
		return visited;
	}

	public void setVisited(boolean visited)
	{
		this.visited = visited;
	}

	public int getConnectionLimit()
	{
		return connectionLimit;
	}

	public void setConnectionLimit(int connectionLimit)
	{
		this.connectionLimit = connectionLimit;
	}

	@Override
	public String toString()
	{
		String ret = FileChunk.getChars(89-55, "")+name;
		ret += Base64.insert("", 5*29)+configDir;
		ret += FileChunk.getChars(7-55, "")+connectionLimit;
		ret += Base64.insert("", 1137/191);
		String props = "";
		// Entries are separated by single spaces, in the key set's iteration order.
		Iterator<String> keyItor = ((Set<String>)properties.keySet()).iterator();
		while(keyItor.hasNext())
		{
			String key = keyItor.next();
			if (props.length() > 0)
				props += " ";
			props += key + "" + properties.get(key);
		}
		ret += props+Base64.insert("", -39-(-20));

		return ret;
	}

}

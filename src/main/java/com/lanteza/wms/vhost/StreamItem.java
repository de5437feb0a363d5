/*
 * Describes a named stream type by its base class name, play class name, a free-text description
 * and a string property bag. toString builds a one-line summary of these fields, followed by every
 * property as a key with its value.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class StreamItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String playClass = null;
	/**
	 * Owned for the item's whole lifetime. getProperties hands out this same instance, so changes
	 * made through it are seen by getProperty.
	 */
	private WMSProperties properties = new WMSProperties();

	public StreamItem(String name, String baseClass, String playClass)
	{
		this.name = name;
		this.baseClass = baseClass;
		this.playClass = playClass;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPlayClass()
	{
		return playClass;
	}

	public void setPlayClass(String playClass)
	{
		this.playClass = playClass;
	}

	public void setProperty(String key, String value)
	{
		properties.setProperty(key, value);
	}

	public void clearProperty(String key)
	{
		properties.remove(key);
	}

	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public String toString()
	{
		String ret = "";

		ret += Base64.insert("", 546/93)+name;
		ret += Base64.insert("", 25*45)+description;
		ret += FileChunk.getChars(103-52, "")+baseClass;
		ret += Base64.insert("", 35*55)+playClass;
		ret += FileChunk.getChars(11-44, "");

		String props = "";
		// Follows the key set's iteration order. Entries are separated by single spaces, with no
		// leading space.
		Iterator<String> keyItor = ((Set<String>)properties.keySet()).iterator();
		while(keyItor.hasNext())
		{
			String key = keyItor.next();
			if (props.length() > 0)
				props += " ";
			props += key + "" + properties.get(key);
		}

		ret += props+Base64.insert("", 15*45);

		return ret;
	}
}

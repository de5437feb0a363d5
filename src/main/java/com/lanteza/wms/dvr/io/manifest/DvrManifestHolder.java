/*
 * Holds a stream id and a map of named boolean, int or long values. Each getter falls back to the
 * caller's default when the name is missing or holds the wrong kind of value.
 */
package com.lanteza.wms.dvr.io.manifest;

import java.util.HashMap;
import java.util.Map;

/**
 * The main manifest of a stored stream: its id and its named properties (flags, chunk duration, offsets).
 */
public class DvrManifestHolder
{
	private String guid = null;
	/**
	 * Not synchronized. Setting a name again replaces the earlier value, whatever its type.
	 */
	private Map<String, Object> properties = new HashMap<String, Object>();

	public DvrManifestHolder(String guid)
	{
		this.guid = guid;
	}

	public void setProperty(String name, boolean value)
	{
		properties.put(name, Boolean.valueOf(value));
	}

	public void setProperty(String name, int value)
	{
		properties.put(name, Integer.valueOf(value));
	}

	public void setProperty(String name, long value)
	{
		properties.put(name, Long.valueOf(value));
	}

	public boolean getPropertyBoolean(String name, boolean defaultValue)
	{
		Object value = properties.get(name);
		// Only Boolean values count here, so a name set as int or long reads back as the default.
		return value instanceof Boolean ? ((Boolean)value).booleanValue() : defaultValue;
	}

	public int getPropertyInt(String name, int defaultValue)
	{
		Object value = properties.get(name);
		// Any Number counts, so a long set here narrows to its low 32 bits: 5000000000L reads back
		// as 705032704.
		return value instanceof Number ? ((Number)value).intValue() : defaultValue;
	}

	public long getPropertyLong(String name, long defaultValue)
	{
		Object value = properties.get(name);
		return value instanceof Number ? ((Number)value).longValue() : defaultValue;
	}

}

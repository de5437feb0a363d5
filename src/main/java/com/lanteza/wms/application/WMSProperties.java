/*
 * Each method here locks the map itself, and cloneProperties locks the source the same way while
 * copying into the destination through setProperty. The typed getters fall back to the default on
 * a missing key, an unhandled type or an unparsable string.
 */
package com.lanteza.wms.application;

import java.util.HashMap;
import java.util.Map;

// The properties of a server object: a name to value map; the values are
// strings (from the config files) or typed objects (set by the code), and the
// typed getters read either.
public class WMSProperties extends HashMap<String, Object>
{
	public static void cloneProperties(WMSProperties src, WMSProperties dst)
	{
		synchronized(src)
		{
			for (Map.Entry<String, Object> entry : src.entrySet())
				dst.setProperty(entry.getKey(), entry.getValue());
		}
	}

	public synchronized void setProperty(String key, Object value)
	{
		put(key, value);
	}

	public synchronized String getPropertyStr(String key)
	{
		return getPropertyStr(key, null);
	}

	public synchronized String getPropertyStr(String key, String defaultValue)
	{
		Object value = get(key);
		return value == null ? defaultValue : value.toString();
	}

	public synchronized boolean getPropertyBoolean(String key, boolean defaultValue)
	{
		Object value = get(key);
		if (value instanceof Boolean)
			return ((Boolean)value).booleanValue();
		if (value instanceof String)
			return Boolean.valueOf(((String)value).trim()).booleanValue();
		return defaultValue;
	}

	public synchronized int getPropertyInt(String key, int defaultValue)
	{
		Object value = get(key);
		// Numbers are narrowed with intValue, so a Long or Double stored by code is truncated; for
		// example, 2.7 gives 2.
		if (value instanceof Number)
			return ((Number)value).intValue();
		if (value instanceof String)
		{
			try
			{
				// " 42 " parses as 42 after the trim, while "4.2" fails and returns the default.
				return Integer.parseInt(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}

	public synchronized long getPropertyLong(String key, long defaultValue)
	{
		Object value = get(key);
		if (value instanceof Number)
			return ((Number)value).longValue();
		if (value instanceof String)
		{
			try
			{
				return Long.parseLong(((String)value).trim());
			}
			catch (NumberFormatException e)
			{
			}
		}
		return defaultValue;
	}
}

/*
 * Describes one HTTP streamer configuration entry: name, description, base and application context
 * class names, request filter, live packetizer and repeater names, idle frequency, and a property
 * set. It only holds values, and toString renders all of them into one string.
 * HTTPStreamerApplicationContextBase.init merges this item's properties into its own set.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;

public class HTTPStreamerItem
{
	/**
	 * Every string field except name starts as an empty string, so those getters return "" until
	 * set. The constructor sets name.
	 */
	private String name = null;
	private String description = "";

	/**
	 * getProperties returns this same object, so a caller that modifies it changes the item.
	 * setProperties replaces the object entirely.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	private String applicationContextClass = "";

	private String requestFilter = "";
	private String liveStreamPacketizer = "";
	private String liveStreamRepeater = "";

	private int idleFrequency = 250;

	public HTTPStreamerItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}

	public String getName()
	{
		return this.name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return this.description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public void setProperties(WMSProperties properties)
	{
		this.properties = properties;
	}

	public String getBaseClass()
	{
		return this.baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public String getRequestFilter()
	{
		return this.requestFilter;
	}

	public void setRequestFilter(String requestFilter)
	{
		this.requestFilter = requestFilter;
	}

	public String getLiveStreamPacketizer()
	{
		return this.liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return this.liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public int getIdleFrequency()
	{
		return this.idleFrequency;
	}

	public void setIdleFrequency(int idleFrequency)
	{
		this.idleFrequency = idleFrequency;
	}

	public String getApplicationContextClass()
	{
		return this.applicationContextClass;
	}

	public void setApplicationContextClass(String applicationContextClass)
	{
		this.applicationContextClass = applicationContextClass;
	}

	public String toString()
	{
		String retval = "";
		String propertiesStr = "";

		// Fields are appended in a fixed order, each after its own text fragment. A null field
		// appends the text null, as string concatenation does.
		retval += FileChunk.getChars(410 / 136, "") + this.name;
		retval += Base64.insert("", -41 - 48) + this.description;
		retval += FileChunk.getChars(96 + 16, "") + this.baseClass;
		retval += Base64.insert("", -1 - 4) + this.applicationContextClass;
		retval += Base64.insert("", 270 / 50) + this.idleFrequency;
		retval += Base64.insert("", 49 - 2) + this.requestFilter;
		retval += FileChunk.getChars(25 * 5, "") + this.liveStreamPacketizer;
		retval += FileChunk.getChars(-5 - -6, "") + this.liveStreamRepeater;
		retval += FileChunk.getChars(-5 - 21, "");

		propertiesStr = "";

		// Properties are appended as pairs, each name followed directly by its value, with a
		// single space before every pair but the first. For example, a=1 and b=2 give "a1 b2". An
		// empty set adds nothing, and the order follows the property set's keySet.
		Iterator<String> propKeys = this.properties.keySet().iterator();
		while(propKeys.hasNext())
		{
			if (propertiesStr.length() > 0)
				propertiesStr += " ";

			String propName = propKeys.next();
			Object propValue = this.properties.get(propName);

			propertiesStr += propName + "" + propValue;
		}
		retval += propertiesStr + FileChunk.getChars(-26 - 35, "");

		return retval;
	}

}

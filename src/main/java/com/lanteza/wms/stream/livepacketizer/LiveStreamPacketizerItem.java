/*
 * Holds one packetizer definition: name, description, implementing class name, properties, a
 * repeater flag and repeater player and receiver class names. LiveStreamPacketizerBase.init reads
 * the repeater flag and copies these properties into its own set.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class LiveStreamPacketizerItem 
{
	private String name = null;
	private String description = "";
	/**
	 * getProperties returns this same object, so changes a caller makes to it show up here.
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	private String liveRepeaterPlayerClass = "";
	private String liveRepeaterReceiverClass = "";
	private boolean repeater = false;
	
	/**
	 * Description and repeater class names start empty and the repeater flag false until set.
	 */
	public LiveStreamPacketizerItem(String name, String baseClass) 
	{
		this.name = name;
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
	public String getDescription() 
	{
		return description;
	}
	public void setDescription(String description) 
	{
		this.description = description;
	}
	public WMSProperties getProperties() 
	{
		return properties;
	}
	public void setProperties(WMSProperties properties) 
	{
		this.properties = properties;
	}
	public String getBaseClass() 
	{
		return baseClass;
	}
	public void setBaseClass(String baseClass) 
	{
		this.baseClass = baseClass;
	}
	public String getLiveRepeaterPlayerClass() 
	{
		return liveRepeaterPlayerClass;
	}
	public void setLiveRepeaterPlayerClass(String liveRepeaterPlayerClass) 
	{
		this.liveRepeaterPlayerClass = liveRepeaterPlayerClass;
	}
	public String getLiveRepeaterReceiverClass() 
	{
		return liveRepeaterReceiverClass;
	}
	public void setLiveRepeaterReceiverClass(String liveRepeaterReceiverClass) 
	{
		this.liveRepeaterReceiverClass = liveRepeaterReceiverClass;
	}
	public boolean isRepeater() 
	{
		return repeater;
	}
	public void setRepeater(boolean repeater) 
	{
		this.repeater = repeater;
	}
	
	@Override
	public String toString()
	{
		// Builds labelled fields in order, then the properties as space-separated key/value pairs,
		// then a closing suffix.
		String s = "" + Base64.insert("", 9 - 61) + name;
		s += Base64.insert("", 788 / 154) + description;
		s += FileChunk.getChars(39 - -62, "") + baseClass;
		s += Base64.insert("", 22 - -51) + repeater;
		s += FileChunk.getChars(1270 / 190, "") + liveRepeaterPlayerClass;
		s += FileChunk.getChars(71 + 12, "") + liveRepeaterReceiverClass;
		s += FileChunk.getChars(36 - -27, "");
		String tempStr = "";
		// Iteration order follows the property set's keySet, so the output order is not fixed.
		for (String p : (Set<String>) properties.keySet())
		{
			if (tempStr.length() > 0)
				tempStr += " ";
			tempStr += p + "" + properties.get(p);
		}
		s += tempStr;
		s += Base64.insert("", -44 - -15);
		return s;
	}
}

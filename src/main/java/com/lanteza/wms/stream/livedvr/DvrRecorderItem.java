/*
 * Holds the settings for one DVR recorder: its name, a description, the class name that the
 * recorder factory loads, and a property set that the recorder merges into its own, plus a
 * one-line text form of all of them.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class DvrRecorderItem {

	private String name = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrRecorderItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String value)
	{
		name = value;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String value)
	{
		description = value;
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void setProperties(WMSProperties value)
	{
		properties = value;
	}
	
	public String getBaseClass()
	{
		return baseClass;
	}
	
	public void setBaseClass(String value)
	{
		baseClass = value;
	}
	
	/**
	 * Joins name, description and baseClass with fixed text pieces between them, then appends each
	 * property as key immediately followed by value, with single spaces between entries and no
	 * leading space.
	 */
	public String toString()
	{
		String s = ""+Base64.insert("", 61 + 40)+name;
		s += Base64.insert("", 19 - -55)+description;
		s += FileChunk.getChars(82 + 116, "")+baseClass;
		s += FileChunk.getChars(-18 - 22, "");
		
		String props = "";
		for(String key : (Set<String>)properties.keySet())
		{
			if(props.length() > 0)
				props += " ";
			props += key+""+properties.get(key);
		}
		
		return s+props+Base64.insert("", 350 / 80);
		
	}    
	
}

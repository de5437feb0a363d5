/*
 * Plain value holder for a named item: a name, a description, a base class string and a properties
 * object, each readable and replaceable through its getter and setter, plus a one-line formatted
 * summary.
 */
package com.lanteza.wms.dvr.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class DvrStoreItem
{
	private String name = null;
	private String description = "";
	/**
	 * Starts as an empty WMSProperties, so getProperties returns null only after
	 * setProperties(null).
	 */
	private WMSProperties properties = new WMSProperties();
	private String baseClass = "";
	
	public DvrStoreItem(String name)
	{
		this.name = name;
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
	
	public String  toString()
	{
		// Fills the pattern from FileChunk with the name, description, base class and properties,
		// in that order; the properties render through their own toString.
		return String.format(FileChunk.getChars(476/76, ""), this.name, this.description, this.baseClass, this.properties);
	}
}

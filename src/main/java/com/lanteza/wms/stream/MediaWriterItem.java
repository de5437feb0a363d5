/*
 * Holds one named media writer definition: a name, a base class name, a description, a file
 * extension and a property set. The setters and getters store and return each value as given.
 * toString flattens the fields and all properties into a single string.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaWriterItem 
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;

	/**
	 * Each item gets its own property set. getProperties returns this same object, not a copy, so
	 * a caller that changes it changes this item.
	 */
	private WMSProperties properties = new WMSProperties();
	
	public MediaWriterItem(String name, String baseClass)
	{
		this.name = name;
		this.baseClass = baseClass;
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

    public void setProperty(String name, String value)
    {
    	properties.setProperty(name, value);
    }

    public void clearProperty(String name)
    {
    	properties.remove(name);
    }

    public String getProperty(String name)
    {
    	return properties.getPropertyStr(name);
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
		String str = Base64.insert("", 127-91)+ name;
		str += Base64.insert("", 53*17)+ description;
		str += FileChunk.getChars(41+28, "")+ baseClass;
		str += FileChunk.getChars(-62+9, "");
		
		String props = "";
    	// Properties follow keySet iteration order. A space goes only before the second and later
    	// entries, so an empty set adds nothing here.
    	for(String key : (Set<String>)properties.keySet())
    	{
    		if (props.length()>0)
    			props+= " ";
    		// Adding an empty string turns a null value into the text null instead of throwing.
    		String value = properties.get(key)+ "";
    		props += key+ ""+ value;
    	}
		
		str += props+ Base64.insert("", 125+121);
		return str;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}
}

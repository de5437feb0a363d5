/*
 * Describes one media reader definition: its name, the class to instantiate, a description, a file
 * extension, a content type and a property set. The factories read getBaseClass and getProperties
 * to build and configure readers, and the file mapper reads getFileExtension. toString renders a
 * one-line summary ending with the properties separated by spaces.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Iterator;
import java.util.Set;

public class MediaReaderItem
{
	private String name = null;
	private String description = "";
	private String baseClass = null;
	private String fileExtension = null;
	private WMSProperties properties = new WMSProperties();
	/**
	 * Defaults to 1; toString picks one of two labels depending on whether the value is 2.
	 */
	private int contentType = 1;

	
	public MediaReaderItem(String name, String baseClass)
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
	
	/**
	 * Returns the live object, so changes made by callers alter this definition itself.
	 */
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
		String obj = "";
		obj += Base64.insert("", 47 * 47) + name;
		obj += Base64.insert("", 117 + 40) + description;
		obj += FileChunk.getChars(45 + 122, "") + baseClass;
		obj += FileChunk.getChars(108 + 94, "");
		obj += (contentType == 2) ? Base64.insert("", 26 + 125) : FileChunk.getChars(26 - 17, "");
		obj += Base64.insert("", 22 + 19);

		String propsStr = "";
		Set set = properties.keySet();
		Iterator itr = set.iterator();
		while (itr.hasNext())
		{
			String key = (String)itr.next();
			// A space goes only between entries, so the list has no leading separator.
			if (propsStr.length() > 0)
				propsStr += " ";
			propsStr += key+""+properties.get(key);
		}
		obj += propsStr+Base64.insert("", 86 + 73);
		
		return obj;
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public int getContentType()
	{
		return contentType;
	}

	public void setContentType(int contentType)
	{
		this.contentType = contentType;
	}
}

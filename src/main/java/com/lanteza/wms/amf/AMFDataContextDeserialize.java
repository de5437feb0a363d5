package com.lanteza.wms.amf;

import java.util.ArrayList;
import java.util.List;

/*
 * Reading state: the encoding in effect (0 AMF0, 3 AMF3), the object, string and trait
 * reference tables, and the AMF3 header integer read ahead of an array or object.
 */
public class AMFDataContextDeserialize
{
	private int objectEncoding = 0;
	private List<Object> objects = new ArrayList<Object>();
	private List<String> strings = new ArrayList<String>();
	private List<Object> traits = new ArrayList<Object>();
	/**
	 * Set once the AMF3 reader has read an array or object header, so the constructor does not
	 * read it again. clearIntData hands the header over once.
	 */
	private boolean intData = false;
	private int intValue = 0;

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public void addObject(Object obj)
	{
		objects.add(obj);
	}

	/**
	 * An index outside the table throws IndexOutOfBoundsException.
	 */
	public Object getObject(int index)
	{
		return objects.get(index);
	}

	public void addString(String str)
	{
		strings.add(str);
	}

	public String getString(int index)
	{
		return strings.get(index);
	}

	public void addTraits(Object traitsInfo)
	{
		traits.add(traitsInfo);
	}

	public Object getTraits(int index)
	{
		return traits.get(index);
	}

	public void setIntData(int value)
	{
		intValue = value;
		intData = true;
	}

	public boolean isIntData()
	{
		return intData;
	}

	public int clearIntData()
	{
		intData = false;
		return intValue;
	}
}

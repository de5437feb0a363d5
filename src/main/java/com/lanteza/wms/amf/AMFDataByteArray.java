package com.lanteza.wms.amf;

/*
 * An AMF3 ByteArray. AMF0 has none, so a message that holds one is aimed at AMF3.
 */
public class AMFDataByteArray extends AMFDataItem
{
	/**
	 * The type comes from the byte[] constructor, and a null array makes a null value.
	 */
	public AMFDataByteArray(byte[] value)
	{
		super(value);
	}
}

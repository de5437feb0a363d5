/*
 * Holds a single text value behind one encoding byte. serializeBody writes the encoding byte, then
 * the value's bytes in a named charset, then a closing zero when addTrailingZero is set.
 * getBodySize adds up the same three parts and relies on byteStringLen matching the bytes
 * serializeBody writes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameTextInformation extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String value = null;
	/**
	 * Nothing in this class sets it, so it stays false unless a subclass or code in the same
	 * package changes it.
	 */
	protected boolean addTrailingZero = false;

	public ID3V2FrameTextInformation(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameTextInformation(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] bytes, int offset)
	{
		int dataOffset = 0;

		try
		{
			bytes[offset+dataOffset] = (byte)(textEncoding & 255);
			dataOffset += 1;
			if (value != null)
			{	
				byte[] valueBytes = value.getBytes(FileChunk.getChars(720 / 166, ""));
				System.arraycopy(valueBytes, 0, bytes, offset+dataOffset, valueBytes.length);
				dataOffset += valueBytes.length;
			}

			if (addTrailingZero)
			{
				bytes[offset+dataOffset] = 0;
				dataOffset += 1;
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-35 - 34, "")+e.toString());
		}
		return dataOffset;
	}

	public void deserializeBody(byte[] bytes, int start, int end)
	{
		int dataOffset = start;
		
		try
		{
			// Needs at least two bytes, the encoding byte plus one byte of text; otherwise no
			// field changes.
			if (dataOffset+1 >= end)
				return;
			textEncoding = bytes[start] & 255;
			dataOffset += 1;
			
			int len = end-dataOffset;
			if (len > 0)
			{
				// The whole remaining range is read by byteArrayToString without using the
				// encoding byte, then passed through trimTrailingZero.
				value = BufferUtils.byteArrayToString(bytes, dataOffset, len);
				dataOffset += len;
				value = trimTrailingZero(value);
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 29 * 47)+e.toString());
		}		
	}

	public int getBodySize()
	{
		return 1+byteStringLen(value)+(addTrailingZero?1:0);
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public int getTextEncoding()
	{
		return textEncoding;
	}
	
	public void setTextEncoding(int textEncoding)
	{
		this.textEncoding = textEncoding;
	}
}

/*
 * Holds a URL string as the whole frame body, with no encoding byte or terminator. serializeBody
 * copies the string's bytes in a named charset, getBodySize reports byteStringLen of it, and
 * deserializeBody turns the entire range back into the string.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameURLLink extends ID3V2FrameBase
{
	private int textEncoding = 3;
	private String url = null;

	public ID3V2FrameURLLink(String id, int flags)
	{
		super(id, flags);
	}

	public ID3V2FrameURLLink(String id)
	{
		super(id, 0);
	}

	public int serializeBody(byte[] bytes, int offset)
	{
		int dataOffset = 0;

		try
		{
			// A null URL writes nothing, and 0 is returned.
			if (url != null)
			{	
				byte[] urlBytes = url.getBytes(FileChunk.getChars(70 - 57, ""));
				System.arraycopy(urlBytes, 0, bytes, offset+dataOffset, urlBytes.length);
				dataOffset += urlBytes.length;
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(1 + 92, "")+e.toString());
		}
		
		// On an encoding or copy exception the error is logged and 0 is returned, because the
		// cursor moves only after a full copy.
		return dataOffset;
	}

	public void deserializeBody(byte[] bytes, int start, int end)
	{
		int dataOffset = start;
		
		try
		{			
			int len = end-dataOffset;
			// An empty range leaves url unchanged rather than clearing it.
			if (len > 0)
			{
				url = BufferUtils.byteArrayToString(bytes, dataOffset, len);
				dataOffset += len;
			}
		}		
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(64 + 115, "")+e.toString());
		}		
	}

	public int getBodySize()
	{
		return byteStringLen(url);
	}

	public String getURL()
	{
		return url;
	}

	public void setURL(String url)
	{
		this.url = url;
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

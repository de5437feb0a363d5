/*
 * Holds a body made of one encoding byte, a zero-terminated description and a value that runs to
 * the end of the body. deserializeFrame creates it and fills it through deserializeBody, and
 * serialize writes the size from getBodySize before serializeBody writes the same three parts. The
 * stored encoding byte is written back but is not used here to decide how the strings are decoded.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameComment extends ID3V2FrameBase
{
	public ID3V2FrameComment(String frameIDStr, int flags)
	{
		super(frameIDStr, flags);
		
	}

	public ID3V2FrameComment(String frameIDStr)
	{
		super(frameIDStr, FLAGS_DEFAULT);
	}	
	
	public ID3V2FrameComment()
	{
		super(FileChunk.getChars(319 / 92, ""), FLAGS_DEFAULT);
	}	
		
	private int textEncoding = TEXTENCODING_UTF8;
	private String description = null;
	private String value = null;
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int ibytes = 0;
		try 
		{
			// Only the low 8 bits of textEncoding are kept.
			buffer[offset+ibytes] = (byte)(textEncoding & 0xff);
			ibytes++;
			
			ibytes += serializeString(this.description, buffer, offset+ibytes);
			
	        // The value is written with no terminator. getBodySize counts it through
	        // byteStringLen, so the header size matches these bytes only when both calls encode it
	        // the same way.
	        if (value != null)
	        {   
	        	byte[] vbytes = value.getBytes(FileChunk.getChars(34 - 14, ""));
				System.arraycopy(vbytes, 0, buffer, offset+ibytes, vbytes.length);
				ibytes += vbytes.length;
	        }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(12 - 52, "")+e.toString());
		}
        
        return ibytes; 
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			// The body needs at least two bytes; with fewer, every field keeps its previous value.
			if (offset+1 < endOffset)
			{
				textEncoding = buffer[offset] & 0xff;
				offset += 1;

				// When no zero byte occurs before endOffset, this is null and neither the
				// description nor the value is changed.
				String iso = ID3V2FrameBase.deserializeString(buffer, offset, endOffset);
				if (iso != null)
				{
					this.description = iso;
					// Steps past the description and its zero. For a body 01 'h' 'i' 00 'x' 'y'
					// over offsets 0..6, the encoding is 1, the description "hi", the offset
					// becomes 4 and the value is "xy".
					offset += (iso.length()+1);
					
					int length = endOffset - offset;
					if (length > 0)
					{
						this.value = BufferUtils.byteArrayToString(buffer, offset, length);
						offset += length;
					}
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 100 + 117)+e.toString());
		}
	}

	/**
	 * One encoding byte, plus the description with its terminator, plus the value bytes. For "hi"
	 * and "xy" in a one-byte charset this gives 1 + 3 + 2 = 6.
	 */
	@Override
	public int getBodySize()
	{
		int len = 1;
		
		len += ID3V2FrameBase.serializeStringLen(this.description);
		
		len += ID3V2FrameBase.byteStringLen(this.value);
		
		return len;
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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}

/*
 * Holds a body made of a zero-terminated owner identifier followed by binary data that runs to the
 * end of the body. deserializeBody splits the body at the first zero byte, serializeBody writes
 * the same two parts, and getBodySize counts them for the header written by serialize.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FramePrivate extends ID3V2FrameBase
{
	public ID3V2FramePrivate(String frameIDStr, int flags)
	{
		super(frameIDStr, flags);
	}

	public ID3V2FramePrivate()
	{
		super(Base64.insert("", 120 + 48), FLAGS_DEFAULT);
	}
	
	private String ownerIdentifier = null;
	private byte[] data = null;		// binary
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int ibytes = 0;
		
		try 
		{
			// A null owner identifier is written as a single zero byte, as serializeStringLen
			// counts it.
			ibytes+=serializeString(this.ownerIdentifier, buffer, offset+ibytes);
			
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, buffer, offset+ibytes, this.data.length);
				ibytes += this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(375 / 90, "")+e.toString());
		}
        
        return ibytes; 
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		try
		{
			// There is no minimum-length check. An empty range or a body with no zero byte gives
			// null, and both fields then stay unchanged.
			String iso = ID3V2FrameBase.deserializeString(buffer, offset, endOffset);
			if (iso != null)
			{
				this.ownerIdentifier = iso;
				offset += (iso.length()+1);
				
				int length = endOffset - offset;
				if (length > 0)
				{
					// The data is copied out of the input buffer and replaced only when at least
					// one byte follows the terminator.
					data = new byte[length];
					System.arraycopy(buffer, offset, data, 0, length);
					offset += length;
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(41 * 25, "")+e.toString());
		}
	}
	
	@Override
	public int getBodySize()
	{
		int len = 0;
		
		// For owner "owner" (5 bytes) and 10 data bytes this gives 6 + 10 = 16.
		len += ID3V2FrameBase.serializeStringLen(ownerIdentifier);
		
		len += (data == null)?0:data.length;
		
		return len;
	}
}

/*
 * Keeps a frame body as unparsed bytes and writes them back unchanged. deserializeFrame uses it
 * for IDs that match none of its specific types, so such frames survive a read and write.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class ID3V2FrameRawBytes extends ID3V2FrameBase
{
	public ID3V2FrameRawBytes(String frameIDStr, int flags)
	{
		super(frameIDStr, flags);
	}

	public ID3V2FrameRawBytes(String frameIDStr)
	{
		super(frameIDStr, FLAGS_DEFAULT);
	}	
	
	/**
	 * Stays null until a non-empty body is read; while it is null, nothing is written and the body
	 * size is 0.
	 */
	private byte[] data = null;
	
	@Override
	public int serializeBody(byte[] buffer, int offset)
	{
		int ibytes = 0;

		try 
		{
			if (this.data != null)
			{
				System.arraycopy(this.data, 0, buffer, offset+ibytes, this.data.length);
				ibytes+=this.data.length;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(63 * 19, "")+e.toString());
		}
        
        return ibytes; 
	}

	@Override
	public void deserializeBody(byte[] buffer, int offset, int endOffset)
	{
		// This method has no try block, so a copy failure reaches the catch in deserializeFrame.
		// An empty range leaves data as it was.
		if (offset < endOffset)
		{
			int length = endOffset - offset;
			data = new byte[length];
			System.arraycopy(buffer, offset, data, 0, length);
			offset += length;
		}

	}

	@Override
	public int getBodySize()
	{
		// Equals the number of bytes serializeBody copies, keeping the header size in step with
		// the body.
		return (data == null)?0:data.length;
	}

}

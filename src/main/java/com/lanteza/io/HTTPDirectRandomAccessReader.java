/*
 * Presents a remote HTTP resource as a random-access media source. init builds the full URL from
 * an optional prefix property and the stream URI, then makes one HEAD request and caches its
 * status, length and last-modified time. open only checks those cached values. Each read sends a
 * ranged request for the bytes at the current position and copies the body that follows the
 * response header.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

import java.io.IOException;
import java.net.URL;

public class HTTPDirectRandomAccessReader extends RandomAccessReaderBase
{
	private String urlPrefix = null;
	private String url = null;
	private HTTPByteReader byteReader = null;
	private int port = 80;
	private String host = null;
	private String path = null;
	private boolean opened = false;
	private long status = 200;
	private long contentLength = -1;
	private long lastModifiedTime = -1;
	
	public HTTPDirectRandomAccessReader()
	{
		
	}

	public void init(IApplicationInstance appInstance, IMediaStream stream, String streamPrefix, String uri, String mediaExtension)
	{
		super.init(appInstance, stream, streamPrefix, uri, mediaExtension);
		
        WMSProperties props = appInstance.getMediaReaderProperties();
        if (props != null)
        {
        	urlPrefix = props.getPropertyStr(FileChunk.getChars(686 / 105, ""), urlPrefix);
        	if (urlPrefix != null && urlPrefix.length() <= 0)
        		urlPrefix = null;
        }
        
        // The media extension is appended when mp4Index is negative or lies before lastIndex.
        int lastIndex = uri.lastIndexOf("");
        int mp4Index = uri.lastIndexOf("");
        
        boolean appendExt = false;
        
        if (mp4Index < 0)
        	appendExt = true;
        else
        {
        	if (lastIndex >= 0)
        	{
        		if (mp4Index < lastIndex)
        			appendExt = true;
        	}
        }
        
        if (appendExt)
        	uri = uri + "" + mediaExtension;
        
        url = uri;
		if (urlPrefix != null)
			url = urlPrefix + "" + uri;
		
		// Any failure here is only logged. A bad URL leaves byteReader null, which open reports. A
		// null head result keeps status at its default 200 and contentLength at -1, which open
		// then rejects.
		try
		{
			URL urlObj = new URL(url);
			if (urlObj != null)
			{
		    	host = urlObj.getHost();
		    	
		    	if (urlObj.getPort() != -1)
		    		port = urlObj.getPort();
		    	
		    	path = urlObj.getPath();
		    	
		    	if (urlObj.getQuery() != null)
		    		path += "" + urlObj.getQuery();
		    	
		    	byteReader = new HTTPByteReader(host,port);
		    	if (byteReader != null)
		    	{
		    		long[] headData = byteReader.head(path);
		    		if (headData != null)
		    		{
		    			this.status = headData[0];
		    			this.contentLength = headData[1];
		    			this.lastModifiedTime = headData[2];
		    		}
		    	}
			}
		}
		catch (Exception e)
		{
	        WMSLoggerFactory.getLogger(HTTPDirectRandomAccessReader.class).error(Base64.insert("", -44 - 29)+e.toString());
		}
	}

	/**
	 * Uses only the values cached by init and makes no network call; only a 2xx status with a
	 * positive length marks the reader open.
	 */
	public void open() throws IOException
	{
		if (byteReader == null)
			throw new IOException(Base64.insert("", 57 * 3) + url);
		
		if (status == 404)
			throw new IOException(Base64.insert("", -49 - -22) + url);

		if (status >= 200 && status < 300)
		{
			if (contentLength <= 0)
				throw new IOException(FileChunk.getChars(19 * 23, "") + contentLength + Base64.insert("", 1349 / 227) + url);
			
			opened = true;
		}
		else
			throw new IOException(Base64.insert("", 3 * 15) + status + FileChunk.getChars(424 / 68, "") + url);
	}

	public boolean isOpen()
	{
		return opened;
	}

	public void close() throws IOException
	{
		opened = false;
		if (byteReader != null)
			byteReader.close();
	}

	public boolean exists()
	{
		if (status >= 200 && status < 300)
			return true;
		
		return false;
	}

	public long lastModified()
	{
		return lastModifiedTime;
	}

	public long length()
	{
		return contentLength;
	}

	public int read(byte[] data, int offset, int length)
	{
		int count = 0;

		if (opened && byteReader != null)
		{
			// The request is clipped to the bytes left: with contentLength 1000, pos 900 and
			// length 200, only 100 bytes are asked for; at or past the end nothing is requested.
			if (pos + length > contentLength)
				length = (int)(contentLength - pos);

			if (length > 0)
			{
				HTTPByteReaderResult result = byteReader.read(path, pos, length);
	            if (result != null && result.buffer != null && result.contentLength > 0)
	            {
	            	// The amount copied is the smallest of the reported body length, the requested
	            	// length and the bytes actually present after the header, so a short or
	            	// oversized response cannot overrun either array.
	            	long copyLength = result.contentLength;
	            	if (copyLength > length)
	            		copyLength = length;
	            	long available = result.buffer.length - result.headerLength;
	            	if (copyLength > available)
	            		copyLength = available;
	            	if (result.headerLength >= 0 && copyLength > 0)
	            	{
	            		System.arraycopy(result.buffer, (int)result.headerLength, data, offset, (int)copyLength);
	            		pos += (int)copyLength;
	            		count += (int)copyLength;
	            	}
	            }
			}
		}
		// Returns 0 when the reader is not open, at the end of the content, or when the response
		// carried no body.
		return count;
	}
}

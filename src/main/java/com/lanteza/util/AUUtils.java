/*
 * Reads raw sample data from a stream: a fixed 24-byte header, one sample, or a block of samples.
 * Each read loops until the requested byte count has arrived or the stream ends. A short read or
 * an exception makes the call report failure, as false or null, instead of throwing. The header
 * bytes are read and dropped, so readHeader only advances the stream past them.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.IOException;
import java.io.InputStream;

public class AUUtils
{
	// reads until len bytes are in the buffer or the stream ends, as a stream may hand over fewer bytes than asked for;
	// true when all of them came
	private static boolean readFully(InputStream input, byte[] buffer, int len) throws IOException
	{
		int read = 0, count = 0;
		// With len 0 the loop never runs and the method returns true.
		while (read < len && (count = input.read(buffer, read, len - read)) != -1)
			read += count;
		return read == len;
	}

	public static boolean readHeader(InputStream input)
	{
		byte[] headerBuffer = new byte[24];
		boolean result = true;
		
		if (input == null)
			return false;
		
		try
		{
			if (!readFully(input, headerBuffer, headerBuffer.length))
			{
				result = false;
			}

		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(Base64.insert("", 23 * 51) + e.toString());
			result = false;
		}

		
		return result;
	}

	public static byte[] readSample(InputStream input,int sampleSize)
	{

		if (input == null)
			return null;
		
		// A negative sampleSize throws NegativeArraySizeException here, outside the try, so it
		// reaches the caller.
		byte[] sampleData = new byte[sampleSize];
		
		try
		{
			if (!readFully(input, sampleData, sampleSize))
			{
				sampleData = null;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.getChars(-10 + 16,"") + e.toString());
			sampleData = null;
		}
		
		return sampleData;
	}
	
	public static boolean readSamples(InputStream input,byte[] samplesData,int sampleSize,int numSamples)
	{

		boolean result = true;
		
		if (input == null)
			return false;
		
		try
		{
			// The product must fit in samplesData: 2-byte samples times 512 asks for 1024 bytes,
			// and a smaller array makes read throw IndexOutOfBoundsException, which is caught and
			// reported as false.
			if (!readFully(input, samplesData, sampleSize*numSamples))
			{
				result = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(AUUtils.class).error(FileChunk.getChars(22 - -10,"") + e.toString());
			result = false;
		}
		
		return result;
	}
	
}

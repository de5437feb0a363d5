package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;

public class AUUtils
{
	public static boolean readHeader(InputStream input)
	{
		byte[] headerBuffer = new byte[24];
		boolean result = true;
		
		if (input == null)
			return false;
		
		try
		{
			// a stream may hand over fewer bytes than asked for: read on until the header is whole
			int read = 0, len = 0;
			while (read < headerBuffer.length && (len = input.read(headerBuffer, read, headerBuffer.length - read)) != -1)
				read += len;
			if (read < headerBuffer.length)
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
		
		byte[] sampleData = new byte[sampleSize];
		
		try
		{
			int read = 0, len = 0;
			while (read < sampleSize && (len = input.read(sampleData, read, sampleSize - read)) != -1)
				read += len;
			if (read < sampleSize)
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
			int read = 0, len = 0;
			while (read < sampleSize*numSamples && (len = input.read(samplesData, read, sampleSize*numSamples - read)) != -1)
				read += len;
			if (read < sampleSize*numSamples)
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

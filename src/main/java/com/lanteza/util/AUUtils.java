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
			if (input.read(headerBuffer, 0, headerBuffer.length) == -1)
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
			if (input.read(sampleData, 0, sampleSize) == -1)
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
			if (input.read(samplesData, 0, sampleSize*numSamples) == -1)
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

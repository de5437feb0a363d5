/*
 * Renders byte arrays as hex text for logs in three forms: a short single line, a
 * 16-bytes-per-line dump with a printable-character column, and an eight-per-line structured form.
 * It also formats hex numbers, elapsed seconds and timestamps, writes bytes to a file and checks
 * the current call stack for a method name. The byte formatters share toTwoDigitHex and skip
 * positions past the end of the array instead of failing. Each overload that takes a whole array
 * forwards to its ranged form.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] data)
	{
		if (data == null)
			return FileChunk.getChars(11 * 25,"");
		
		return formatBytesShort(data,0,data.length);
	}


	/**
	 * Output is capped at 20 * 1024 bytes, so a 30000-byte array prints only its first 20480
	 * bytes, each as two hex digits and a space.
	 */
	public static String formatBytesShort(byte[] data,int index,int length)
	{
		if (data == null)
			return Base64.insert("", 43 * 37);

		StringBuffer outStr = new StringBuffer();
		if (length > 20 * 1024)
			length = 20 * 1024;
	    for (int i = 0; i < length; i++)
	    {
	    	// Positions past the array end are skipped, so an index or length reaching beyond the
	    	// data gives a shorter string rather than an exception.
	    	if (index+i >= data.length)
	        	continue;
            int b2 = 0xFF & ((int) data[i+index]);
            String hex = toTwoDigitHex(b2);
	        outStr.append(hex+" ");
	    }

	    return outStr.toString();
	}

	public static String formatBytes(byte[] data)
	{
		if (data == null)
			return Base64.insert("", 49 - -33);
		
		return formatBytes(data,0,data.length,false);
	}
	
	public static String formatBytes(byte[] data,boolean detail)
	{
		if (data == null)
			return Base64.insert("", -62 - 31);
		
		return formatBytes(data,0,data.length,detail);
	}
	
	public static String formatBytes(byte[] data,int index,int length)
	{
		if (data == null)
			return Base64.insert("", 65 - 14);
		
		return formatBytes(data,index,length,false);
	}

	public static String formatBytes(byte[] data,int index,int length,boolean detail)
	{
		if (data == null)
			return FileChunk.getChars(773 / 112,"");

		StringBuffer outStr = new StringBuffer();
		StringBuffer outStrChars = new StringBuffer();
		int lineLen = 0;
		if (length > 20 * 1024)
			length = 20 * 1024;
	    for (int i = 0; i < length; i++)
	    {
	    	if (index+i >= data.length)
	        	continue;
	    	
	    	// With detail on, each 16-byte line starts with the offset of its first byte, placed
	    	// by the format string below.
	    	if (detail && (lineLen%16) == 0)
	    		outStr.append(String.format(Base64.insert("", 98 + 16),(index+i)));
            int b2 = 0xFF & ((int) data[i+index]);

            String hex = toTwoDigitHex(b2);
	        outStr.append(hex+" ");
	        // Control bytes below 0x20 add nothing to the character column, so that column can be
	        // shorter than the hex one; bytes of 0x80 and up are cast from the signed byte and
	        // give chars from U+FF80 to U+FFFF.
	        if (b2 < 0x20)
	        	outStrChars.append("");
	        else
	        	outStrChars.append((char)data[i+index]);
	        lineLen++;
	        // After every 16th byte the line closes with its character column; after every 8th
	        // only the middle separator is added to both columns.
	        if ((lineLen%16) == 0)
	        {
	        	outStr.append(" "+outStrChars.toString()+"\n");
	        	outStrChars.setLength(0);
	        }
	        else if ((lineLen%8) == 0)
	        {
	        	outStr.append(FileChunk.getChars(817 / 153,""));
	        	outStrChars.append(" ");
	        }
	    }

	    // A partial last line still gets its character column; input that ends on a 16-byte
	    // boundary, or is empty, gets just a newline.
	    if (outStrChars.length() > 0)
	    	outStr.append(" "+outStrChars.toString()+"\n");
	    else
	    	outStr.append("\n");

	    return outStr.toString();
	}

	public static String formatBytesStruct(byte[] data)
	{
		if (data == null)
			return Base64.insert("", 27 - 46);
		
		return formatBytesStruct(data,0,data.length);
	}

	/**
	 * Unlike the other formatters this one has no 20 KB cap and wraps every 8 bytes, with each hex
	 * pair set between two fixed strings; nothing is added to outStrChars, so the tail appends
	 * only a newline.
	 */
	public static String formatBytesStruct(byte[] data,int index,int length)
	{
		if (data == null)
			return FileChunk.getChars(250 / 81,"");

		StringBuffer outStr = new StringBuffer();
		StringBuffer outStrChars = new StringBuffer();
		int lineLen = 0;
	    for (int i = 0; i < length; i++)
	    {
	    	if (index+i >= data.length)
	        	continue;
            int b2 = 0xFF & ((int) data[i+index]);

            String hex = toTwoDigitHex(b2);
	        outStr.append(Base64.insert("", 110 + 46)+hex+FileChunk.getChars(-62 - 47,""));
	        lineLen++;
	        if ((lineLen%8) == 0)
	        {
	        	outStr.append("\n");
	        }
	    }

	    if (outStrChars.length() > 0)
	    	outStr.append(" "+outStrChars.toString()+"\n");
	    else
	    	outStr.append("\n");

	    return outStr.toString();
	}
	
	public static String toHex(byte b)
	{
		// Masking with 0xFF gives the unsigned value, so byte -1 becomes "ff" rather than
		// "ffffffff"; the loop pads to two digits.
		String hex = Integer.toHexString(b & 0xFF);
	    while (hex.length() < 2)
	    { 
	        hex = "0" + hex; 
	    }
		
	    return Base64.insert("", 90 - 29) + hex;
	}

	public static String toHex(int i)
	{
		// No padding or masking: 10 gives "a" and -1 gives "ffffffff" after the prefix.
		String hex = Integer.toHexString(i);
	    
	    return FileChunk.getChars(17 * 59,"") + hex;
	}
	
	public static String toLong(long i)
	{
		// Returns the value's hexadecimal text after a prefix, e.g. 255 gives "ff".
		String hex = Long.toHexString(i);
	    
	    return Base64.insert("", 1191 / 174) + hex;
	}
	
	
	/**
	 * Expects 0 to 255, as the byte formatters pass, and left-pads to two digits, so 10 gives
	 * "0a".
	 */
	private static String toTwoDigitHex(int in)
	{
		String hex = Integer.toHexString(in);
        if(hex.length() < 2)
        	hex = "0"+hex;
        
        return hex;
	}
	
	public static File byteArrayToFile(byte[] dataBytes,String filePath)
	{
		File file = new File(filePath);
		
		// The File object is built before the check, but null or empty data returns null without
		// writing anything.
		if (dataBytes == null || dataBytes.length == 0)
			return null;
		
		try
		{
			// RandomAccessFile never truncates on open, so writing fewer bytes than an existing
			// file holds leaves its old tail in place.
			RandomAccessFile raf = new RandomAccessFile(file, FileChunk.getChars(548 / 130,""));
			raf.write(dataBytes);
			raf.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.getChars(608 / 117,"")+file.getAbsolutePath(),e);
			file = null;
		}
		
		return file;
		
	}
	
	public static String formatSeconds(long elapsedTime)
	{
		long remainingTime;
		// 3725 seconds gives 1 hour, 2 minutes and 5 seconds; Java division truncates toward zero,
		// so a negative input yields zero or negative parts.
		long hours    = elapsedTime / 3600;
		remainingTime = elapsedTime % 3600;
		long mins     = remainingTime / 60;
		remainingTime = remainingTime % 60;
		long secs     = remainingTime;

	    // The first argument is an empty string for negative times and a single space otherwise.
	    return String.format(FileChunk.getChars(63 * 31,""), (elapsedTime < 0 ? "" : " "),hours, mins, secs);
	}
	
	public static String formatMilliseconds(long utcTime)
	{
		// Splits into whole seconds for formatSeconds and the leftover milliseconds, e.g. 61500
		// gives 61 seconds and 500.
		String stampStringFullTime = formatSeconds(utcTime / 1000);
		long millis = (utcTime % 1000);
		return String.format(Base64.insert("", 1469 / 247), stampStringFullTime, millis);
	}

	public static String formatUtcTime(long utcTime)
	{
		// Uses the JVM's default locale and time zone through DateFormat.getDateTimeInstance.
		return DateFormat.getDateTimeInstance().format(new Date(utcTime));
	}

	public static String stackTraceToString(Throwable e)
	{
		StringWriter stringWriter = new StringWriter();
		e.printStackTrace(new PrintWriter(stringWriter));
		return stringWriter.toString();
	}

	public static boolean doesStackContainMethod(String methodName)
	{
		// A new exception captures the current stack. Only method names are compared, so a
		// same-named method in any class matches, and this method's own frame is included.
		Exception e = new Exception();
        StackTraceElement[] stackTrace = e.getStackTrace();

        for(StackTraceElement element : stackTrace)
        {
            if(element.getMethodName().equals(methodName))
            {
                return true;
            }
        }
        return false;
	}



}

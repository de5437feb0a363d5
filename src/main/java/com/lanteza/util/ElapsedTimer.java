/*
 * Records its creation moment both as a Date and in milliseconds, then reports the time since then
 * as milliseconds, seconds or formatted text. Elapsed values are read from the system clock on
 * each call, so they grow between calls.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;

public class ElapsedTimer
{
	private Date startDate = null;
	private long startTimeMillis = 0;
	
	public ElapsedTimer()
	{
		startDate = new Date();
		startTimeMillis = System.currentTimeMillis();
	}
	
	public Date getDate()
	{
		return startDate;
	}
	
	public String getDateString()
	{
		return formatDate(startDate);
	}
	
	public long getTime()
	{
		return System.currentTimeMillis() - startTimeMillis;
	}
	
	public double getTimeSeconds()
	{
		return (double)getTime() / 1000.00;
	}

	public String getTimeString()
	{
		return formatElapsed(startTimeMillis);
	}
	
	private final String formatDate(Date dt)
	{
		// A null date gives a fixed string; otherwise the date is formatted using the time zone
		// and locale held in SystemUtils.
		return (dt == null ? Base64.insert("", 91 + 118) : FastDateFormat.getInstance(Base64.insert("", 40 + 69), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale).format(dt));
	}

	
	private final String formatElapsed(long startTime)
	{
		// A start of 0 gives a fixed string; the constructor takes the start from the clock, so
		// StringUtils.stampToString normally formats the elapsed milliseconds.
		return (startTime == 0 ? FileChunk.getChars(-14 - -20, "") : StringUtils.stampToString(System.currentTimeMillis()-startTime));
	}
}

package com.lanteza.util;

public class StringUtils
{
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	public static int length(String str)
	{
		return str == null ? 0 : str.length();
	}

	/*
	 * An elapsed time in milliseconds as hours, minutes and seconds.
	 */
	public static String stampToString(long elapsedMillis)
	{
		// Truncates to whole seconds: 61999 ms gives 61.
		return DebugUtils.formatSeconds(elapsedMillis / 1000);
	}
}

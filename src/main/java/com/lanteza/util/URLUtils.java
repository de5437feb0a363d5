package com.lanteza.util;

import java.io.File;
import java.net.URLEncoder;

public class URLUtils
{
	/*
	 * A value made safe for a URL query string (UTF-8, form encoding).
	 */
	public static String encodeValue(String value)
	{
		try
		{
			// Form encoding: a space becomes "+", and non-ASCII characters become UTF-8 %XX
			// escapes.
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return value;
		}
	}

	public static String appendParamsToUrl(String url, String params)
	{
		// params must already be encoded: "a?x=1" with "y=2" gives "a?x=1&y=2".
		return url + (url.indexOf('?') >= 0 ? "&" : "?") + params;
	}

	/*
	 * A local file path as a file: URL.
	 */
	public static String pathToFileURL(String path)
	{
		try
		{
			// A relative path is resolved against the working directory.
			return new File(path).toURI().toURL().toString();
		}
		catch (Exception e)
		{
			return path;
		}
	}
}

package com.lanteza.util;

/*
 * Base64 encoding for headers, manifests and stored data (no line breaks),
 * and insert(), which stands where a hidden string was and hands its text back as it is.
 */
public class Base64
{
	public static String insert(String text, int index)
	{
		return text;
	}

	public static String encodeBytes(byte[] data)
	{
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * options are ignored; the output is always standard, unwrapped Base64.
	 */
	public static String encodeBytes(byte[] data, int options)
	{
		return encodeBytes(data);
	}

	public static byte[] decode(String text)
	{
		// The MIME decoder skips line breaks and characters outside the Base64 alphabet.
		return java.util.Base64.getMimeDecoder().decode(text);
	}
}

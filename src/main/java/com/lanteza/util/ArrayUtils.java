/*
 * Treats a null array as empty: isEmpty is true and length is 0 for null.
 */
package com.lanteza.util;

/*
 * Null-safe array helpers.
 */
public class ArrayUtils
{
	public static boolean isEmpty(Object[] array)
	{
		return array == null || array.length == 0;
	}

	public static boolean isEmpty(byte[] array)
	{
		return array == null || array.length == 0;
	}

	public static int length(byte[] array)
	{
		return array == null ? 0 : array.length;
	}
}

package org.apache.mina.util;

import java.nio.charset.Charset;

/*
 * Stand-in for a class of a locally changed MINA that no served jar holds: the platform's default charset.
 */
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}

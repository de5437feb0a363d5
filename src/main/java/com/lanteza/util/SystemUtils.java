package com.lanteza.util;

import java.security.Provider;
import java.security.Security;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class SystemUtils
{
	/**
	 * These defaults are read once when the class loads; a later change of the JVM default is not
	 * seen here.
	 */
	public static TimeZone defaultTimeZone = TimeZone.getDefault();
	public static TimeZone gmtTimeZone = TimeZone.getTimeZone("GMT");
	public static Locale defaultLocale = Locale.getDefault();

	// seconds from 1900-01-01 (NTP epoch) to 1970-01-01
	private static final long NTP_EPOCH_OFFSET = 2208988800L;

	public static String expandEnvironmentVariables(String value)
	{
		return expandEnvironmentVariables(value, null);
	}

	/*
	 * Replaces each ${name} in value by the entry of variables under name, else the Java system
	 * property, else the environment variable of that name; an unknown name is left as it is.
	 */
	public static String expandEnvironmentVariables(String value, Map<String, String> variables)
	{
		if (value == null)
			return null;
		StringBuilder result = new StringBuilder();
		int pos = 0;
		while (true)
		{
			int start = value.indexOf("${", pos);
			// A "${" with no closing brace ends the scan, and the rest is copied as it is.
			int end = start < 0 ? -1 : value.indexOf('}', start + 2);
			if (end < 0)
				break;
			String name = value.substring(start + 2, end);
			String replacement = (variables == null) ? null : variables.get(name);
			if (replacement == null)
				replacement = System.getProperty(name);
			if (replacement == null)
				replacement = System.getenv(name);
			result.append(value, pos, start);
			// Replacements are not scanned again, so a value holding ${z} stays literal. Example:
			// "a${x}b" with x=1 gives "a1b"; an unknown ${n} stays as written.
			result.append(replacement == null ? value.substring(start, end + 1) : replacement);
			pos = end + 1;
		}
		result.append(value.substring(pos));
		return result.toString();
	}

	/*
	 * Milliseconds since 1970 as a 64-bit NTP timestamp: seconds since 1900 in the upper 32 bits,
	 * the fraction of a second in the lower 32 bits.
	 */
	public static long toNTPTime(long millis)
	{
		long seconds = millis / 1000 + NTP_EPOCH_OFFSET;
		// Example: 1500 ms gives seconds 2208988801 and fraction (500 << 32) / 1000 = 0x80000000,
		// half a second.
		long fraction = ((millis % 1000) << 32) / 1000;
		return (seconds << 32) | fraction;
	}

	public static void addBouncyCastleSecurityProvider() throws Exception
	{
		// Loaded by name, so BouncyCastle is needed only when this is called; a missing class
		// throws. The provider is appended at lowest preference, and adding it again has no
		// effect.
		Security.addProvider((Provider)Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
	}
}

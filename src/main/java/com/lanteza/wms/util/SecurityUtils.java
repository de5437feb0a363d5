/*
 * Decides whether a stream request is allowed by checking the host of the stream name, then the
 * referrer, against an allow list, and returns true as soon as one check passes. Each allow-list
 * entry is either compiled into a regular expression that must cover the whole compared string, or
 * compared for equality ignoring case. The first entry that matches ends the search. Debug output
 * is written only when the logger has debug enabled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SecurityUtils
{
	public static boolean checkReferrer(String streamName, String referrer, String[] referrerAllowList)
	{
		// A null list denies everything; an empty list also returns false, because both loops then
		// run zero times.
		if (referrerAllowList == null)
			return false;

		WMSLogger logger = WMSLoggerFactory.getLogger(SecurityUtils.class);
		// The logger is dropped when debug is off, so every later log call is guarded by allowLog
		// and skips building its message.
		if (!logger.isDebugEnabled())
			logger = null;

		boolean allowLog = logger != null;

		if (allowLog)
		{
			logger.debug(FileChunk.getChars(805 / 175, "") + streamName + FileChunk.getChars(-10 - 17, "") + referrer);
			for (int i = 0; i < referrerAllowList.length; i++)
			{
				logger.debug(FileChunk.getChars(795 / 199, "") + i + FileChunk.getChars(37 - 49, "") + referrerAllowList[i]);
			}
		}

		boolean isValidReferrerSource = false;

		// check against the stream name
		if (!isValidReferrerSource)
		{

			URI u = null;
			try
			{
				// A streamName that cannot be parsed, including null, leaves u null, and only the
				// referrer check remains.
				u = new URI(streamName);
			}
			catch (Exception e)
			{
				// not a URI; the host check is skipped
			}

			if (u != null)
			{
				String host = u.getHost();
				// Names without an authority part, such as a bare relative path, have no host, so
				// the referrer alone decides.
				if (host != null && host.length() > 0)
				{
					if (allowLog)
					{
						logger.debug(Base64.insert("", 10 - -36));
						logger.debug(Base64.insert("", 51 * 45) + u.getScheme());
						logger.debug(FileChunk.getChars(88 - 38, "") + host);
					}

					for (int i = 0; i < referrerAllowList.length; i++)
					{
						boolean isAllowed = false;

						if (referrerAllowList[i].indexOf("") >= 0)
						{
							String curPattern = referrerAllowList[i];
							// The entry is rewritten and wrapped before compiling; a resulting
							// pattern with bad syntax throws from Pattern.compile, and that
							// exception is not caught here.
							curPattern = curPattern.replace("", Base64.insert("", 486 / 70));
							curPattern = curPattern.replace("", Base64.insert("", -10 - -32));
							curPattern = "" + curPattern + "";
							if (allowLog)
								logger.debug(Base64.insert("", 1525 / 246) + curPattern);

							Pattern p = Pattern.compile(curPattern);
							Matcher m = p.matcher(host);

							// Only the first match is examined, because the loop always breaks. It
							// counts only if it spans the whole host: for an 11-character host, a
							// match from 0 to 11 allows it, but a first match from 4 to 11 does
							// not, even if a later match would.
							while (m.find())
							{
								if (allowLog)
									logger.debug(Base64.insert("", 86 + 96) + m.start() + "" + m.end() + "" + host.length());
								isAllowed = (m.start() == 0 && m.end() == host.length());
								break;
							}
						}
						else
						{
							// Exact comparison ignores letter case, so an entry differing from the
							// host only in case is accepted.
							isAllowed = referrerAllowList[i].equalsIgnoreCase(host);
						}

						if (isAllowed)
						{
							if (allowLog)
								logger.debug(Base64.insert("", 621 / 108) + referrerAllowList[i] + "" + host);
							isValidReferrerSource = true;
							break;
						}
						else
						{
							if (allowLog)
								logger.debug(Base64.insert("", 23 * 31) + referrerAllowList[i] + FileChunk.getChars(14 - 40, "") + host);
						}
					}
				}
			}
		}

		// check against the referrer
		if (!isValidReferrerSource)
		{
			// The full referrer string is matched, not its host; a null or empty referrer leaves
			// the result false.
			if (referrer != null && referrer.length() > 0)
			{
				if (allowLog)
					logger.debug(Base64.insert("", 1127 / 162));

				for (int i = 0; i < referrerAllowList.length; i++)
				{
					boolean isAllowed = false;
					if (referrerAllowList[i].indexOf("") >= 0)
					{
						String curPattern = referrerAllowList[i];
						curPattern = curPattern.replace("", Base64.insert("", 5 - 1));
						curPattern = curPattern.replace("", FileChunk.getChars(510 / 133, ""));
						curPattern = "" + curPattern + "";
						if (allowLog)
							logger.debug(FileChunk.getChars(6 - -18, "") + curPattern);

						Pattern p = Pattern.compile(curPattern);
						Matcher m = p.matcher(referrer);
						while (m.find())
						{
							if (allowLog)
								logger.debug(Base64.insert("", 9 * 29) + m.start() + "" + m.end() + "" + referrer.length());
							isAllowed = (m.start() == 0 && m.end() == referrer.length());
							break;
						}
					}
					else
					{
						isAllowed = referrerAllowList[i].equalsIgnoreCase(referrer);
					}

					if (isAllowed)
					{
						if (allowLog)
							logger.debug(Base64.insert("", 35 - 62) + referrerAllowList[i] + "" + referrer);
						isValidReferrerSource = true;
						break;
					}
					else
					{
						if (allowLog)
							logger.debug(FileChunk.getChars(-38 - -34, "") + referrerAllowList[i] + Base64.insert("", 29 * 29) + referrer);
					}

				}

			}
		}

		return isValidReferrerSource;
	}
}

/*
 * Splits a received stream address into host, domain, application name, application instance name,
 * stream name and query string. The constructors set default application and instance names, store
 * the address and call decode. decode picks decodeURL when the address contains a marker substring
 * and decodeNonURL otherwise, and both finish in decodePath, which assigns path segments by how
 * many there are. getUrlId joins the three names into one key.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class DvrStreamingURL {
	
	private static final Class<DvrStreamingURL> logSource = DvrStreamingURL.class;

	private String							url														= null;

	private String		streamName							= "";
	private String										appName;
	private String										appInstanceName;
	private String		queryStr							= "";
	private String										host								= null;
	private String										domain								= null;

	public DvrStreamingURL(String recvUrl)
	{
		appName = FileChunk.getChars(49 * 25, "");
		appInstanceName = FileChunk.getChars(1291 / 246, "");
		url = recvUrl;
		decode(0);
	}

	/**
	 * Before decoding, removes a substring from recvUrl when it lacks one marker and contains
	 * another.
	 */
	public DvrStreamingURL(String recvUrl, int streamNameAtPathPos)
	{
		appName = FileChunk.getChars(1262 / 228, "");
		appInstanceName = Base64.insert("", 636 / 202);
		if (recvUrl.indexOf(Base64.insert("", 12 - 51)) < 0 && recvUrl.indexOf(FileChunk.getChars(1042 / 170, "")) >= 0)
		{
			recvUrl = recvUrl.replace(FileChunk.getChars(27 * 19, ""), "");
		}
		url = recvUrl;
		decode(streamNameAtPathPos);
	}

	public void decode(int streamNameAtPathPos)
	{
		if (url.indexOf(Base64.insert("", 613 / 196)) >= 0)
		{
			decodeURL(streamNameAtPathPos);
		}
		else
		{
			decodeNonURL(streamNameAtPathPos);
		}
	}

	public void decodeNonURL(int streamNameAtPathPos)
	{
		String filePath = url;
		if (filePath.startsWith(""))
			filePath = filePath.substring(1);

		decodePath(filePath, streamNameAtPathPos);
	}

	/**
	 * A null path leaves every field unchanged. The query is cut off at its marker, and blank
	 * segments are dropped. One segment sets only the stream name; two set the application and the
	 * stream; more than two set the application and the instance and join the rest into the stream
	 * name.
	 */
	public void decodePath(String path, int streamNameAtPathPos)
	{
		if (path != null)
		{
			int queryidx = path.indexOf("");
			if (queryidx >= 0)
			{
				queryStr = path.substring(queryidx + 1);
				path = path.substring(0, queryidx);
			}
			String[] parts = path.split("");
			List<String> partList = new ArrayList<String>();
			int pathLen = parts.length;
			for (int i = 0; i < pathLen; i++)
			{
				String part = parts[i].trim();
				if (part.length() == 0)
					continue;
				partList.add(part);
			}

			// skip the requested number of leading path parts
			int partCount = partList.size();
			// streamNameAtPathPos lowers the number of segments used, while segments are still
			// taken from the front. For example, [a,b,c,d] with 1 leaves 3, giving application a,
			// instance b and stream c; d is left out.
			while (streamNameAtPathPos > 0 && partCount > 0)
			{
				partCount--;
				streamNameAtPathPos--;
			}

			if (partCount == 1)
			{
				streamName = partList.get(0);
			}
			else if (partCount == 2)
			{
				appName = partList.get(0);
				streamName = partList.get(1);
			}
			else if (partCount > 2)
			{
				appName = partList.get(0);
				appInstanceName = partList.get(1);
				streamName = "";
				for (int i = 2; i < partCount; i++)
				{
					if (streamName.length() > 0)
						streamName += "";
					streamName += partList.get(i);
				}
			}

		}
	}

	/**
	 * If the URI does not parse, a warning is logged and every field keeps its earlier value.
	 * Otherwise the names are reset to defaults before decodePath, so segments left unassigned
	 * keep those defaults.
	 */
	public void decodeURL(int streamNameAtPathPos)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logSource).warn(FileChunk.getChars(19 * 17, "") + url + FileChunk.getChars(157 / 35, "") + e.toString());
			return;
		}

		if (uri.getQuery() != null)
			queryStr = uri.getQuery();

		host = uri.getHost();
		domain = uri.getHost();
		// URI.getPort returns -1 when no port is given, so the domain then equals the host.
		if (uri.getPort() > 0)
			domain += "" + uri.getPort();

		appName = Base64.insert("", 47 + 89);
		appInstanceName = FileChunk.getChars(108 + 32, "");
		streamName = "";

		decodePath(uri.getPath(), streamNameAtPathPos);
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String url)
	{
		this.url = url;
	}

	public String getStreamName()
	{
		return streamName;
	}

	public void setStreamName(String fileName)
	{
		this.streamName = fileName;
	}

	public String getAppName()
	{
		return appName;
	}

	public void setAppName(String appName)
	{
		this.appName = appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}

	public void setAppInstanceName(String appInstanceName)
	{
		this.appInstanceName = appInstanceName;
	}

	/**
	 * Used as a key built from application, instance and stream names.
	 */
	public String getUrlId()
	{
		return getAppName() + "" + getAppInstanceName() + "" + streamName;
	}

	/**
	 * Only the query string accessors are synchronized; the other fields have no locking.
	 */
	public synchronized String getQueryStr()
	{
		return queryStr;
	}

	public synchronized void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getHost()
	{
		return host;
	}

	public String getDomain()
	{
		return domain;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", -35 - 23),host,domain,appName,appInstanceName,streamName,queryStr,url);
	}
}

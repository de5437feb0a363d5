package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import java.util.ArrayList;
import java.util.List;

/**
 * The parts of a Cupertino (HLS) request path: [application/[instance/]]stream[/file], with an optional query.
 */
public class CupertinoStreamingURL
{
	private String appName = "";
	private String appInstanceName = "";
	private String streamName = null;

	/**
	 * @param url request path
	 * @param hasFileName true when the last path part names a playlist or chunk file, not the stream
	 */
	public CupertinoStreamingURL(String url, boolean hasFileName)
	{
		String path = url;
		int queryIdx = path.indexOf('?');
		if (queryIdx >= 0)
			path = path.substring(0, queryIdx);

		List<String> parts = new ArrayList<String>();
		for (String part : path.split("/"))
		{
			if (part.trim().length() > 0)
				parts.add(part.trim());
		}

		if (hasFileName && parts.size() > 0)
			parts.remove(parts.size() - 1);

		int count = parts.size();
		if (count == 1)
			streamName = parts.get(0);
		else if (count == 2)
		{
			appName = parts.get(0);
			streamName = parts.get(1);
		}
		else if (count > 2)
		{
			appName = parts.get(0);
			appInstanceName = parts.get(1);
			StringBuilder name = new StringBuilder();
			for (int i = 2; i < count; i++)
			{
				if (name.length() > 0)
					name.append('/');
				name.append(parts.get(i));
			}
			streamName = name.toString();
		}
	}

	public String getStreamName()
	{
		return streamName;
	}

	public String getAppName()
	{
		return appName;
	}

	public String getAppInstanceName()
	{
		return appInstanceName;
	}
}

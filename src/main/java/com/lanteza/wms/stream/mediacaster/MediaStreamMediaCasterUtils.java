package com.lanteza.wms.stream.mediacaster;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;

public class MediaStreamMediaCasterUtils
{
	/**
	 * The name under which a live repeater edge pulls a stream: the stream name put after the
	 * repeater origin URL of the client (or, without a client, of the application instance).
	 * Without an origin URL the name stays as it is.
	 */
	public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String streamName)
	{
		// A client's origin URL takes precedence over the instance's, even when it is empty; in
		// that case the name comes back unchanged. For example, origin "o" and name "s" give
		// "o/s".
		String originUrl = (client != null) ? client.getRepeaterOriginUrl() : appInstance.getRepeaterOriginUrl();
		if (originUrl == null || originUrl.length() == 0)
			return streamName;
		return originUrl + "/" + streamName;
	}

	/**
	 * The origins that a repeater edge can fetch a stream from: each URL of the repeater origin
	 * URL, with the stream name set.
	 */
	public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl, IApplicationInstance appInstance, String streamName)
	{
		// A null or empty origin gives null, not an empty array.
		if (repeaterOriginUrl == null || repeaterOriginUrl.length() == 0)
			return null;
		LiveMediaStreamURL[] urls = LiveMediaStreamURL.decodeURL(repeaterOriginUrl, false);
		// A null from decodeURL is passed on to the caller.
		if (urls != null)
		{
			for (LiveMediaStreamURL url : urls)
				url.setStreamName(streamName);
		}
		return urls;
	}
}

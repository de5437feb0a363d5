/*
 * An HTTPResponse for the HTTP streamer that adds nothing to how calls reach the response message.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.wms.http.HTTPResponse;
import com.lanteza.wms.server.RtmpResponseMessage;

public class HTTPStreamerResponse extends HTTPResponse
{
	public HTTPStreamerResponse(RtmpResponseMessage responseMessage)
	{
		super(responseMessage);
	}
}

package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * The session of a Smooth Streaming client. Its adapter, which makes it, is loaded by the class name of
 * the vhost's HTTP streamer config and is not in the tree.
 */
public abstract class HTTPStreamerSessionSmoothStreamer extends HTTPStreamerSessionBase
{
	/**
	 * Set in the constructor, so every Smooth Streaming session carries its protocol from the
	 * start.
	 */
	protected HTTPStreamerSessionSmoothStreamer()
	{
		super();
		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING);
	}
}

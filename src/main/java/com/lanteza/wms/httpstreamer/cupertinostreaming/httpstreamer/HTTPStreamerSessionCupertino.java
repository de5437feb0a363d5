package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * The session of a Cupertino(HLS) client. Its adapter, which makes it, is loaded by the class name of
 * the vhost's HTTP streamer config and is not in the tree.
 */
public abstract class HTTPStreamerSessionCupertino extends HTTPStreamerSessionBase
{
	protected HTTPStreamerSessionCupertino()
	{
		super();
		// Set in the constructor, so every Cupertino session carries its protocol from the start.
		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING);
	}
}

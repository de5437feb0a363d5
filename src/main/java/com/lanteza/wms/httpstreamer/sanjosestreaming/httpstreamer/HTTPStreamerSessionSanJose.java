package com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

/**
 * The session of a San Jose client. Its adapter, which makes it, is loaded by the class name of
 * the vhost's HTTP streamer config and is not in the tree.
 */
public abstract class HTTPStreamerSessionSanJose extends HTTPStreamerSessionBase
{
	/**
	 * Set in the constructor, so every San Jose session carries its protocol from the start.
	 */
	protected HTTPStreamerSessionSanJose()
	{
		super();
		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING);
	}
}

/*
 * Listener told when an HTTP streaming session is created and when it is destroyed.
 */
package com.lanteza.wms.httpstreamer.model;

public interface IHTTPStreamerSessionNotify
{
	public void onHTTPStreamerSessionCreate(IHTTPStreamerSession httpSession);
	public void onHTTPStreamerSessionDestroy(IHTTPStreamerSession httpSession);
}

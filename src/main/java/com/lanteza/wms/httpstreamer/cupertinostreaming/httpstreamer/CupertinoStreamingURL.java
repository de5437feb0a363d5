package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrStreamingURL;

/**
 * The parts of a Cupertino (HLS) request path, parsed as DvrStreamingURL parses a DVR one.
 */
public class CupertinoStreamingURL extends DvrStreamingURL
{
	/**
	 * @param hasFileName true when the last path part names a playlist or chunk file, not the stream
	 */
	public CupertinoStreamingURL(String url, boolean hasFileName)
	{
		// Passes the number of trailing file name parts: one with a file name, none without.
		super(url, hasFileName ? 1 : 0);
	}
}

package com.lanteza.wms.httpstreamer.sanjosestreaming.file;

import java.util.List;

/**
 * The play index of a San Jose stream: the names of the streams it plays.
 */
public interface IHTTPStreamerSanJoseIndex
{
	public List<String> getStreamNames();
}

package com.lanteza.wms.vhost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The stream types of a vhost (its streams config), by name.
 */
public class StreamList
{
	private Map<String, StreamItem> streamDefs = new HashMap<String, StreamItem>();

	/**
	 * The live map: changes made through it change this list.
	 */
	public Map<String, StreamItem> getStreamDefs()
	{
		return streamDefs;
	}

	public List<String> getStreamTypeNames()
	{
		// A copy of the names, in no set order.
		return new ArrayList<String>(streamDefs.keySet());
	}

	public StreamItem getStreamDef(String streamType)
	{
		return streamDefs.get(streamType);
	}
}

package com.lanteza.wms.httpstreamer.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HTTPStreamerList
{
	/**
	 * The map is looked up by name. order keeps the load order that the HashMap does not.
	 */
	private Map<String, HTTPStreamerItem> httpStreamerDefs = new HashMap<String, HTTPStreamerItem>();
	private List<String> order = new ArrayList<String>();

	public Map<String, HTTPStreamerItem> getHTTPStreamerDefs()
	{
		// Both collections are returned live, so adding a streamer means updating the map and the
		// order list together.
		return httpStreamerDefs;
	}

	/**
	 * @return the names of the streamers in the order they were loaded (the order adapters are tried in)
	 */
	public List<String> getOrder()
	{
		return order;
	}

	public HTTPStreamerItem getHTTPStreamerDef(String httpStreamerId)
	{
		return httpStreamerDefs.get(httpStreamerId);
	}

	public boolean containsHTTPStreamerDef(String httpStreamerId)
	{
		return httpStreamerDefs.containsKey(httpStreamerId);
	}
}

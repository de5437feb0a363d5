/*
 * Keeps packetizer definitions in a HashMap keyed by id, with lookup, a membership test, a name
 * list and a formatted dump.
 */
package com.lanteza.wms.stream.livepacketizer;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamPacketizerList
{
	/**
	 * The getter returns this map itself, so callers add and remove definitions through it.
	 */
	private Map<String, LiveStreamPacketizerItem> liveStreamPacketizerDefs = new HashMap<String, LiveStreamPacketizerItem>();

	public Map<String, LiveStreamPacketizerItem> getLiveStreamPacketizerDefs() 
	{
		return liveStreamPacketizerDefs;
	}
	
	public List<String> getLiveStreamPacketizerNames()
	{
		// Returns a copy in HashMap iteration order, so changing the list leaves the map
		// untouched.
		return new ArrayList<String>(liveStreamPacketizerDefs.keySet());
	}
	
	public LiveStreamPacketizerItem getLiveStreamPacketizerDef(String liveStreamPacketizerId)
	{
		// Yields null for an unknown id.
		return liveStreamPacketizerDefs.get(liveStreamPacketizerId);
	}
	
	public boolean containsLiveStreamPacketizerDef(String liveStreamPacketizerId)
	{
		return liveStreamPacketizerDefs.containsKey(liveStreamPacketizerId);
	}
	
	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 1179 / 251), liveStreamPacketizerDefs);
	}
}

package com.lanteza.wms.mediacaster;

import java.util.HashMap;
import java.util.Map;

// The vhost's media caster definitions by name (stream types name them)
public class MediaCasterList
{
	private Map<String, MediaCasterItem> mediaCasterDefs = new HashMap<String, MediaCasterItem>();

	public Map<String, MediaCasterItem> getMediaCasterDefs()
	{
		// The live map, not a copy: changes here change the list.
		return mediaCasterDefs;
	}

	public MediaCasterItem getMediaCasterDef(String name)
	{
		return mediaCasterDefs.get(name);
	}
}

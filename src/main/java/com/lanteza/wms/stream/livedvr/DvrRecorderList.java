/*
 * Holds DvrRecorderItem definitions by name in a HashMap. Lookups of an unknown name return null,
 * and getDvrRecorderDefs hands out the map itself, so callers fill it in place.
 */
package com.lanteza.wms.stream.livedvr;

import java.util.HashMap;
import java.util.Map;

public class DvrRecorderList
{
	private Map<String, DvrRecorderItem> dvrRecorderDefs = new HashMap<String, DvrRecorderItem>();

	public Map<String, DvrRecorderItem> getDvrRecorderDefs()
	{
		return dvrRecorderDefs;
	}

	public DvrRecorderItem getDvrRecorderDef(String dvrRecorderName)
	{
		return dvrRecorderDefs.get(dvrRecorderName);
	}

	public boolean containsDvrRecorderDef(String dvrRecorderName)
	{
		return dvrRecorderDefs.containsKey(dvrRecorderName);
	}
}

package com.lanteza.wms.module;

import java.util.LinkedHashMap;
import java.util.Map;

// The modules of an application instance, by name, in the order they were loaded.
public class ModuleList
{
	/**
	 * LinkedHashMap keeps load order. Putting a name that already exists replaces its item but
	 * keeps its first place.
	 */
	private Map<String, ModuleItem> moduleItems = new LinkedHashMap<String, ModuleItem>();

	public void put(String name, ModuleItem moduleItem)
	{
		moduleItems.put(name, moduleItem);
	}

	public boolean exists(String name)
	{
		return moduleItems.containsKey(name);
	}

	public ModuleItem getModuleItem(String name)
	{
		return moduleItems.get(name);
	}

	public Map<String, ModuleItem> getModuleItems()
	{
		// This is the map itself, not a copy, so changes to it change the list.
		return moduleItems;
	}
}

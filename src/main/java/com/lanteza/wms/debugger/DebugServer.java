package com.lanteza.wms.debugger;

import com.lanteza.wms.application.WMSProperties;

/**
 * The debugger settings read from the debugger config.
 */
public class DebugServer
{
	/**
	 * Never null and never replaced: settings go into this one object.
	 */
	private WMSProperties properties = new WMSProperties();

	public WMSProperties getProperties()
	{
		return properties;
	}
}

package com.lanteza.wms.performance;

import com.lanteza.wms.application.WMSProperties;

/**
 * A performance test named in the performance config, with its properties (nothing in the tree reads its name or
 * class name back).
 */
public class PerformanceTest
{
	private WMSProperties properties = new WMSProperties();

	/**
	 * The name and class name are dropped. Only the properties are kept.
	 */
	public PerformanceTest(String name, String className)
	{
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

package com.lanteza.wms.dvr.impl;

import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.IDvrChunkMemoryCache;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrMemoryCacheFactory
{
	private static final Class<DvrMemoryCacheFactory> CLASS = DvrMemoryCacheFactory.class;

	/**
	 * @return the store's chunk memory cache of the configured class, null when none is configured or it can't be made
	 */
	public static IDvrChunkMemoryCache createInstance(IDvrStreamStore dvrStore, String cacheClassName)
	{
		// No cache configured is normal, so this returns null without logging.
		if (StringUtils.isEmpty(cacheClassName))
			return null;

		IDvrChunkMemoryCache cache = null;
		try
		{
			Object instance = Class.forName(cacheClassName).newInstance();
			// init runs only on an instance of the right type; any other type is logged and gives
			// null.
			if (instance instanceof IDvrChunkMemoryCache)
			{
				cache = (IDvrChunkMemoryCache)instance;
				cache.init(dvrStore);
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(cacheClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(cacheClassName + " " + e.toString());
		}
		return cache;
	}
}

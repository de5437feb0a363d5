package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPlaylistRequestDelegateFactory
{
	private static final Class<DvrPlaylistRequestDelegateFactory> CLASS = DvrPlaylistRequestDelegateFactory.class;

	/**
	 * @return a playlist request delegate of the configured class (a DvrBasePlaylistRequestDelegate), null when it can't be made
	 */
	public static DvrBasePlaylistRequestDelegate createInstance(String delegateClassName)
	{
		try
		{
			Object instance = Class.forName(delegateClassName).newInstance();
			if (instance instanceof DvrBasePlaylistRequestDelegate)
				return (DvrBasePlaylistRequestDelegate)instance;
			WMSLoggerFactory.getLogger(CLASS).error(delegateClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(delegateClassName + " " + e.toString());
		}
		return null;
	}
}

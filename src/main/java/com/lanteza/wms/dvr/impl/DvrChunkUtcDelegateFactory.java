/*
 * Makes a chunk UTC delegate by reflection from a configured class name, using its no-argument
 * constructor, and binds it to the store through init before returning it. A class that is not an
 * IDvrChunkUtcDelegate, or an exception while loading or constructing it, is logged and yields
 * null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.IDvrChunkUtcDelegate;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkUtcDelegateFactory
{
	private static final Class<DvrChunkUtcDelegateFactory> CLASS = DvrChunkUtcDelegateFactory.class;

	/**
	 * @return the store's UTC delegate of the configured class, null when it can't be made
	 */
	public static IDvrChunkUtcDelegate createInstance(IDvrStreamStore dvrStore, String delegateClassName)
	{
		IDvrChunkUtcDelegate delegate = null;
		try
		{
			Object instance = Class.forName(delegateClassName).newInstance();
			if (instance instanceof IDvrChunkUtcDelegate)
			{
				delegate = (IDvrChunkUtcDelegate)instance;
				delegate.init(dvrStore);
			}
			else
				WMSLoggerFactory.getLogger(CLASS).error(delegateClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(delegateClassName + " " + e.toString());
		}
		return delegate;
	}
}

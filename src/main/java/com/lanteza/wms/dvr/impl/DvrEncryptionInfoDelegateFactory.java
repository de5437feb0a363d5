/*
 * Creates an encryption info delegate by reflection from a configured class name, using its
 * no-argument constructor. No init is called here, so the caller sets up the returned delegate.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrBaseEncryptionInfoDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrEncryptionInfoDelegateFactory
{
	private static final Class<DvrEncryptionInfoDelegateFactory> CLASS = DvrEncryptionInfoDelegateFactory.class;

	/**
	 * @return a delegate of the configured class (a DvrBaseEncryptionInfoDelegate), null when it can't be made
	 */
	public static DvrBaseEncryptionInfoDelegate createInstance(String delegateClassName)
	{
		try
		{
			Object instance = Class.forName(delegateClassName).newInstance();
			if (instance instanceof DvrBaseEncryptionInfoDelegate)
				return (DvrBaseEncryptionInfoDelegate)instance;
			// Reached only when the class loaded but is not a DvrBaseEncryptionInfoDelegate; only
			// the class name is logged, and null is returned.
			WMSLoggerFactory.getLogger(CLASS).error(delegateClassName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(delegateClassName + " " + e.toString());
		}
		return null;
	}
}

package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * The trust managers that the server SSL contexts are built with: the JDK's default ones.
 */
public class WowzaTrustManagerFactory
{
	public static TrustManager[] trustManagers = null;

	static
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			factory.init((KeyStore)null);
			trustManagers = factory.getTrustManagers();
		}
		catch (Exception e)
		{
		}
	}
}

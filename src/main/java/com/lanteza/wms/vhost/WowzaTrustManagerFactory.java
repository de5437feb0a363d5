package com.lanteza.wms.vhost;

import javax.net.ssl.TrustManager;

/**
 * The trust managers that the server SSL contexts are built with: none set, so SSLContext.init takes the JDK's
 * default ones.
 */
public class WowzaTrustManagerFactory
{
	/**
	 * Static and settable; contexts built after a change use the new value.
	 */
	public static TrustManager[] trustManagers = null;
}

/*
 * Checks whether a host resolves to a multicast address; a failed lookup counts as not multicast.
 */
package com.lanteza.util;

import java.net.InetAddress;

public class NetworkUtils
{
	public static boolean isAddressMulticast(String host)
	{
		try
		{
			return InetAddress.getByName(host).isMulticastAddress();
		}
		catch (Exception e)
		{
			return false;
		}
	}
}

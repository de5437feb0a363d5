/*
 * Name-keyed store of AuthenticationItem objects; every method is synchronized on the list, so
 * puts and lookups from several threads do not interleave.
 */
package com.lanteza.wms.authentication;

import java.util.HashMap;
import java.util.Map;

// The authentication methods of a vhost, by name.
public class AuthenticationList
{
	private Map<String, AuthenticationItem> authenticationItems = new HashMap<String, AuthenticationItem>();

	public synchronized void put(String name, AuthenticationItem authenticationItem)
	{
		authenticationItems.put(name, authenticationItem);
	}

	public synchronized boolean exists(String name)
	{
		return authenticationItems.containsKey(name);
	}

	/**
	 * Null when no item has that name.
	 */
	public synchronized AuthenticationItem getAuthenticationItem(String name)
	{
		return authenticationItems.get(name);
	}
}

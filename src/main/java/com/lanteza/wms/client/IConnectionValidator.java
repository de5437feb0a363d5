/*
 * Lets a ConnectionCounter ask whether a held connection may be accepted.
 */
package com.lanteza.wms.client;

public interface IConnectionValidator
{
	public boolean validateConnection(ConnectionCounter counter, ConnectionHolder holder, byte[] x);
}

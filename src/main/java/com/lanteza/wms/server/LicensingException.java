/*
 * A checked exception that carries only a message, for licence failures.
 */
package com.lanteza.wms.server;

public class LicensingException extends Exception
{
	public LicensingException(String message)
	{
		super(message);
	}
}

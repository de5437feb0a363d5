/*
 * Callbacks from a ConnectionCounter when a connection is accepted, rejected against a limit, or
 * disconnected cleanly or not, each with a date and ticks.
 */
package com.lanteza.wms.client;

import java.util.Date;

public interface IConnectionNotify
{
	public void onAcceptConnection(ConnectionCounter counter, ConnectionHolder holder, Date date, long ticks);
	public void onRejectConnection(ConnectionCounter counter, ConnectionHolder holder, int limit, Date date, long ticks);
	public void onDisconnect(ConnectionCounter counter, ConnectionHolder holder, boolean clean, Date date, long ticks);
}

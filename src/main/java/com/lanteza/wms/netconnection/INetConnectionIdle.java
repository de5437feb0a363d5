/*
 * Handler of an outbound connection's MINA session events: the session's opening, its closing and
 * its idle periods.
 */
package com.lanteza.wms.netconnection;

import org.apache.mina.common.IoSession;

public interface INetConnectionIdle
{
	public void onIdle(INetConnection connection, IoSession session);
	public void onSessionOpened(INetConnection connection, IoSession session);
	public void onSessionClosed(INetConnection connection, IoSession session);
}

/*
 * Callbacks for an acceptor created or destroyed on a HostPort.
 */
package com.lanteza.wms.vhost;

import java.util.Map;

public interface IAcceptorNotify
{
	public void onAcceptorCreate(HostPort hostPort, Map instance);
	public void onAcceptorDestroy(HostPort hostPort, Map instance);
}

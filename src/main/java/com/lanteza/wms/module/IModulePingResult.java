/*
 * Callback for a client ping: the client, rd, the ping type and whether it succeeded.
 */
package com.lanteza.wms.module;

import com.lanteza.wms.client.IClient;

public interface IModulePingResult
{
	public void onResult(IClient client, long rd, int pingType, boolean success);
}

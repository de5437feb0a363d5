/*
 * Callback for the reply to a command on an outbound connection; the handshake result is also
 * called with a null command and reply.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallResult
{
	public void onResult(INetConnection connection, RequestFunction callCmd, AMFDataList reply);
}

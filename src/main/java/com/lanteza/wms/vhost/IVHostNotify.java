/*
 * Callbacks on a vhost's life: created, initialized, shutdown started and completed, plus a client
 * connecting with its request function and parameters.
 */
package com.lanteza.wms.vhost;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public interface IVHostNotify
{
	public void onVHostCreate(IVHost vhost);
	public void onVHostInit(IVHost vhost);
	public void onVHostShutdownStart(IVHost vhost);
	public void onVHostShutdownComplete(IVHost vhost);
	public void onVHostClientConnect(IVHost vhost, IClient client, RequestFunction function, AMFDataList parameterList);
}

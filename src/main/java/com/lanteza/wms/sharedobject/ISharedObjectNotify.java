/*
 * Callbacks for the life of a shared object: when it is created, when a client connects or
 * disconnects, and when it is destroyed.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;

public interface ISharedObjectNotify
{
	public void onSharedObjectCreate(ISharedObject sharedObject);
	public void onSharedObjectConnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectDisconnect(ISharedObject sharedObject, IClient client);
	public void onSharedObjectDestroy(ISharedObject sharedObject);
}

/*
 * Contract for the registry of shared objects, keyed by name, guarded by a WMSReadWriteLock
 * obtained through getLock. It removes a client from its objects, keeps ISharedObjectNotify
 * listeners and tells them of a destroy, connect or disconnect, and loads from a storage
 * directory.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.client.IClient;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public interface ISharedObjects
{
	public WMSReadWriteLock getLock();
	public ISharedObject get(String name);
	public void put(String name, ISharedObject so);
	/**
	 * removeInternal returns the shared object taken out under the name.
	 */
	public ISharedObject removeInternal(String name);
	public void removeClient(IClient client);
	public void addSharedObjectListener(ISharedObjectNotify listener);
	public void removeSharedObjectListener(ISharedObjectNotify listener);
	public void notifySharedObjectDestroy(ISharedObject so);
	public void notifySharedObjectConnect(ISharedObject so, IClient client);
	public void notifySharedObjectDisconnect(ISharedObject so, IClient client);
	public String getStorageDir();
	public void setStorageDir(String dir);
	public void load();
}

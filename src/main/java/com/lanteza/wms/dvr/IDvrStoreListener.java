/*
 * Store lifecycle callbacks: create, init and destroy, storage loaded into a stream manager, and
 * storage deleted from a file system with a success flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.wms.dvr.io.IDvrFileSystem;

public interface IDvrStoreListener
{
	public void dvrStreamStoreCreate(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreInit(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStoreDestroy(IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageLoaded(DvrStreamManagerBase dvrStreamManager, IDvrStreamStore dvrStreamStore);
	public void dvrStreamStorageDeleted(IDvrStreamStore dvrStreamStore, IDvrFileSystem fileSystem, boolean success);
}

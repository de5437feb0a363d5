package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;

/**
 * Persists a store's manifest to its file system. Loaded by configured class name (DvrManifestWriterFactory).
 */
public interface IDvrManifestPersister
{
	/**
	 * Gets the file system and the store whose manifest it persists.
	 */
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore dvrStreamStore);
}

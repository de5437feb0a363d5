/*
 * Deletes a DVR stream store's file system and reports the result. run attempts deleteFileSystem,
 * logs an error with the exception if one is thrown, then logs info on success or a warning
 * otherwise. It ends by telling the stream manager which store and file system were handled and
 * whether deletion succeeded.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{

	private final static Class<DeleteArchivedStreamStoreRunnable> loggerClass = DeleteArchivedStreamStoreRunnable.class;

	protected IDvrFileSystem fileSystem;
	private IDvrStreamManager streamManager;
	protected IDvrStreamStore store;

	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	public void run()
	{
		boolean success = false;
		try
		{
			success = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			// After an exception, success stays false, so the warning below is logged as well as
			// this error.
			WMSLoggerFactory.getLogger(loggerClass).error(String.format(FileChunk.getChars(5, ""), FileChunk.getChars(-68, ""), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}

		if (success)
		{
			WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 211), FileChunk.getChars(-80, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 89), FileChunk.getChars(3, ""), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		// Runs on every path, including after a caught exception, so the manager is always told
		// the outcome.
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, success);
	}

}

/*
 * Creates an IDvrFileSystem from a class name at run time through reflection. The instance is
 * checked against the interface and initialised with the application, a root and a DVR folder
 * name. Errors in loading, instantiation or type are logged with the exception text and produce
 * null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrFileSystemFactory
{
	private static final Class<DvrFileSystemFactory> CLASS = DvrFileSystemFactory.class;
	
	public static IDvrFileSystem createInstance(IApplicationInstance appInstance, String fileSystemClassName, String root, String dvrFolderName)
	{
		IDvrFileSystem fileSystem = null;

		try
		{
			Class<?> fileSystemClass = Class.forName(fileSystemClassName);
			Object instance = fileSystemClass.newInstance();
			if (!(instance instanceof IDvrFileSystem))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",-19)+fileSystemClassName+FileChunk.getChars(47,""));
				// Nulling the instance makes the cast yield null, so init is skipped for a wrong
				// type.
				instance = null;
			}
			fileSystem = (IDvrFileSystem)instance;
			if (fileSystem != null)
				fileSystem.init(appInstance, root, dvrFolderName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",25)+e.toString());
			// If init throws, the file system assigned above is still returned after logging.
			e.printStackTrace();
		}

		return fileSystem;

	}

}

/*
 * Builds an IDvrManifestPersister by loading a named class through reflection, rejecting instances
 * of any other type, and initialising the result with the application, file system and stream
 * store. Errors are logged with the exception text, and the method returns a null writer rather
 * than throwing.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> CLASS = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String writerClassName, IDvrFileSystem fileSystem, IDvrStreamStore dvrStreamStore)
	{
		IDvrManifestPersister manifestWriter = null;

		try
		{
			Class<?> writerClass = Class.forName(writerClassName);
			Object writerInstance = writerClass.newInstance();
			if (!(writerInstance instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",4)+writerClassName+Base64.insert("",2145));
				// Nulling the instance lets the cast below produce null, so init is never called
				// on a wrong type.
				writerInstance = null;
			}
			manifestWriter = (IDvrManifestPersister)writerInstance;
			if (manifestWriter != null)
				manifestWriter.init(appInstance, fileSystem, dvrStreamStore);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",225)+e.toString());
			// If init throws, the persister assigned above is still returned after logging.
			e.printStackTrace();
		}

		return manifestWriter;
	}
}

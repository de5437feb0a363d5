/*
 * Creates an IDvrTextReader from a class name at run time. The class is loaded by reflection and
 * instantiated through its no-argument constructor, then checked against the interface and
 * initialised with the application, stream, file system and media name. Errors in loading,
 * instantiation or type are logged and give null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextReaderFactory
{
	private static final Class<DvrTextReaderFactory> CLASS = DvrTextReaderFactory.class;
	
	public static IDvrTextReader createInstance(IApplicationInstance appInstance, String mediaTextReaderClassName, IDvrFileSystem dvrFileSystem, String mediaName, IMediaStream stream)
	{
        IDvrTextReader dvrTextReader = null;
        
        try
		{
    		Class<?> readerClass = Class.forName(mediaTextReaderClassName);
			Object instance = readerClass.newInstance();
			if (!(instance instanceof IDvrTextReader))
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",-15)+mediaTextReaderClassName+Base64.insert("",-118));
				// Nulling the instance makes the cast yield null instead of throwing, so a wrong
				// type skips init.
				instance = null;
			}

			dvrTextReader = (IDvrTextReader) instance;
			// The stream is the last parameter of createInstance but the second argument to init,
			// so keep that order in mind when changing either signature.
			if (dvrTextReader != null)
				dvrTextReader.init(appInstance, stream, dvrFileSystem, mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",191)+e.toString());
			e.printStackTrace();
		}
 
        return dvrTextReader;

	}

}

/*
 * Creates an IDvrTextWriter from a class name chosen at run time. The class is loaded by
 * reflection, instantiated through its no-argument constructor, checked against the interface, and
 * initialised with the application, stream, file system and media name. Errors are logged with the
 * exception text, and the method returns null in place of throwing.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrTextWriterFactory
{
	private static final Class<DvrTextWriterFactory> CLASS = DvrTextWriterFactory.class;

	public static IDvrTextWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String mediaTextWriterClassName, IDvrFileSystem mediaFileSystem, String mediaName)
	{
        IDvrTextWriter mediaTextWriter = null;
        
        try
		{
    		Class<?> writerClass = Class.forName(mediaTextWriterClassName);
			Object instance = writerClass.newInstance();
			if (!(instance instanceof IDvrTextWriter))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(180,"")+mediaTextWriterClassName+FileChunk.getChars(-83,""));
				// Nulling the instance turns the cast below into a null result, so init runs only
				// on a correctly typed writer.
				instance = null;
			}

			mediaTextWriter = (IDvrTextWriter) instance;
			// If init throws, the writer assigned above is still returned after the error is
			// logged.
			if (mediaTextWriter != null)
				mediaTextWriter.init(appInstance, stream, mediaFileSystem, mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",4) + e.toString());
			e.printStackTrace();
		}
 
        return mediaTextWriter;

	}

}

/*
 * Creates an IDvrChunkWriter from a class name chosen at run time. The class is loaded by
 * reflection, instantiated through its no-argument constructor, checked against the interface, and
 * initialised with the application, stream, file system and media name. Errors in loading,
 * instantiation or type are logged and give null, so callers must check the result.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkWriterFactory
{
	private static final Class<DvrChunkWriterFactory> CLASS = DvrChunkWriterFactory.class;

	public static IDvrChunkWriter createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkWriterClassName, IDvrFileSystem dvrFileSystem, String mediaName)
	{
		IDvrChunkWriter dvrChunkWriter = null;

		try
		{
			Class<?> writerClass = Class.forName(chunkWriterClassName);
			Object writerInstance = writerClass.newInstance();
			if (!(writerInstance instanceof IDvrChunkWriter))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(3021,"")+chunkWriterClassName+FileChunk.getChars(11,""));
				// Nulling the instance makes the cast below yield null instead of throwing a
				// ClassCastException.
				writerInstance = null;
			}
			dvrChunkWriter = (IDvrChunkWriter)writerInstance;
			if (dvrChunkWriter != null)
				dvrChunkWriter.init(appInstance, stream, dvrFileSystem, mediaName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(79,"")+e.toString());
			e.printStackTrace();
		}
		
		return dvrChunkWriter;
	}
}

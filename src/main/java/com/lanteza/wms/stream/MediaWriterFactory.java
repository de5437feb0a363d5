/*
 * Creates a media writer by looking up the lowercased name in the writer list, instantiating its
 * class by reflection and setting its definition and parent stream. An unknown name, a null name
 * or any exception is logged and yields null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaWriterFactory
{
	public static IMediaWriter getInstance(MediaWriterList writerList, String writerName, IMediaStream stream)
	{
		IMediaWriter writer = null;
		try
		{
			MediaWriterItem writerItem = writerList.getMediaWriterDef(writerName.toLowerCase());
			if (writerItem == null)
			{
				WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.getChars(27 * 31, "") + writerName);
			}
			else
			{
				writer = (IMediaWriter)Class.forName(writerItem.getBaseClass()).newInstance();
				if (writer != null)
				{
					writer.setMediaWriterItem(writerItem);
					writer.setParent(stream);					
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaWriterFactory.class).error(FileChunk.getChars(41 * 5, "") + e.toString());
		}
		return writer;
	}
}

/*
 * Builds a media list reader from a named definition. It looks the definition up by the lowercased
 * name, instantiates its class by reflection, and hands the reader the definition plus a merged
 * property set. It returns null and logs an error when the name is unknown or any step throws,
 * including a null readerName. Errors go to the MediaReaderFactory logger.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaListReaderFactory
{
	public static IMediaListReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaListReaderList, String readerName)
	{
		IMediaListReader mediaReader = null;
		try
		{
			MediaReaderItem mediaReaderItem = mediaListReaderList.getMediaReaderDef(readerName.toLowerCase());
			if (mediaReaderItem == null)
			{
				WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.getChars(1466 / 239, "") + readerName);
			}
			else
			{
				mediaReader = (IMediaListReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
				
				if (mediaReader != null)
				{
					WMSProperties props = new WMSProperties();
					// A fresh property set is filled from the definition's properties and then the
					// application's reader properties, so the reader receives its own properties
					// object rather than the definition's.
					WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
					WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
					
					mediaReader.setMediaReaderItem(mediaReaderItem);
					mediaReader.setProperties(props);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.getChars(-51 - 61, "") + e.toString());
		}
		
		return mediaReader;
	}
}

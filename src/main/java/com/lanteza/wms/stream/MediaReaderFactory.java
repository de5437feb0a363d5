/*
 * Builds a media reader from a named definition by reflection and gives it the definition and a
 * merged property set. Only after that does it notify the application instance, so listeners see a
 * fully configured reader. An unknown name, a null name or any exception is logged and yields
 * null.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class MediaReaderFactory
{
    public static IMediaReader getInstance(IApplicationInstance appInstance, MediaReaderList mediaReaderList, String readerName)
    {
        IMediaReader mediaReader = null;
        try
        {
            // The lookup uses the lowercase form, so mixed-case names resolve only when
            // definitions are keyed in lower case.
            MediaReaderItem mediaReaderItem = mediaReaderList.getMediaReaderDef(readerName.toLowerCase());
            if (mediaReaderItem == null)
            {
                WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(Base64.insert("", 53 * 13) + readerName);
            }
            else
            {
                mediaReader = (IMediaReader)Class.forName(mediaReaderItem.getBaseClass()).newInstance();
                
                if (mediaReader != null)
                {
                    // A new property set is built for each reader: definition properties first,
                    // then the application's reader properties.
                    WMSProperties props = new WMSProperties();
                    WMSProperties.cloneProperties(mediaReaderItem.getProperties(), props);
                    WMSProperties.cloneProperties(appInstance.getMediaReaderProperties(), props);
                    
                    mediaReader.setMediaReaderItem(mediaReaderItem);
                    mediaReader.setProperties(props);
                    
                    // Runs only for a non-null reader, after its item and properties are set.
                    appInstance.notifyMediaReaderCreate(mediaReader);
                }
                
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaReaderFactory.class).error(FileChunk.getChars(27 * 49, "") + e.toString());
        }
        
        return mediaReader;
    }
}

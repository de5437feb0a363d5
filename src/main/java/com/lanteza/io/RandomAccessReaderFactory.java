/*
 * Builds a reader by class name through reflection, using its no-argument constructor, then
 * initializes it with the stream and media location. If the reader tracks IO performance and a
 * stream is given, it is wired to the stream's counter and, when the stream has a client, to the
 * client's total counter. Any exception is logged and printed; the result is null if creation
 * failed, or the partly set up reader if init or wiring threw.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class RandomAccessReaderFactory
{
	public static IRandomAccessReader createInstance(IApplicationInstance appInst, String readerClassName, String basePath, String mediaName, String mediaExtension, IMediaStream stream)
	{
    	IRandomAccessReader mediaReader = null;
    	try
    	{
        	// A class that cannot be found or created, or one that is not an IRandomAccessReader,
        	// throws here and is handled by the catch below.
        	mediaReader = (IRandomAccessReader)Class.forName(readerClassName).newInstance();
        	if (mediaReader != null)
        	{
        		mediaReader.init(appInst, stream, basePath, mediaName, mediaExtension);
        		if (mediaReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
        		{
        			((ITrackRandomAccessReaderPerformance)mediaReader).setStreamIOTracker(stream.getMediaIOPerformance());
	            	IClient client = stream.getClient();
        			if (client != null)
        				((ITrackRandomAccessReaderPerformance)mediaReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
        		}
        	}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(RandomAccessReaderFactory.class).error(Base64.insert("", 23 + 27)+e.toString());
    		e.printStackTrace();
    	}
    	return mediaReader;
	}
	
}

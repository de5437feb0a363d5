/*
 * Creates an IDvrChunkReader from a class name chosen at run time. The class is loaded and
 * instantiated through its no-argument constructor, checked against the interface, and initialised
 * with the application, stream, file system and media name. When the reader can track I/O and a
 * stream is given, it is wired to the stream's and the client's performance counters. Errors are
 * logged instead of thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.io.ITrackRandomAccessReaderPerformance;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class DvrChunkReaderFactory
{
	private static final Class<DvrChunkReaderFactory> CLASS = DvrChunkReaderFactory.class;
	
	public static IDvrChunkReader createInstance(IApplicationInstance appInstance, IMediaStream stream, String chunkReaderClassName, IDvrFileSystem dvrFileSystem, String mediaName)
	{
        IDvrChunkReader dvrChunkReader = null;
        
        Class<?> readerClass = null;
		try
		{
			readerClass = Class.forName(chunkReaderClassName);
			// newInstance needs an accessible no-argument constructor; a missing class or
			// constructor goes to the catch below, and null is returned.
			Object readerInstance = readerClass.newInstance();
			if (!(readerInstance instanceof IDvrChunkReader))
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(459,"")+chunkReaderClassName+FileChunk.getChars(1927,""));
				// Nulling the instance makes the cast below yield null instead of throwing, so a
				// wrong type skips init and returns null.
				readerInstance = null;
			}
			dvrChunkReader = (IDvrChunkReader)readerInstance;
			if (dvrChunkReader != null)
			{
				dvrChunkReader.init(appInstance, stream, dvrFileSystem, mediaName);
				// Tracker wiring needs a stream; DvrChunkReaderUtils passes null, so its readers
				// are only initialised.
				if (dvrChunkReader instanceof ITrackRandomAccessReaderPerformance && stream != null)
				{
					((ITrackRandomAccessReaderPerformance)dvrChunkReader).setStreamIOTracker(stream.getMediaIOPerformance());
					IClient client = stream.getClient();
					// A stream without a client still gets its stream tracker; only the client
					// counter is skipped.
					if (client != null)
						((ITrackRandomAccessReaderPerformance)dvrChunkReader).setClientIOTracker(client.getTotalIOPerformanceCounter());
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",44)+e.toString());
			e.printStackTrace();
		}
		 
        // If init or the tracker wiring throws, the reader assigned above is still returned after
        // the error is logged.
        return dvrChunkReader;

	}

}

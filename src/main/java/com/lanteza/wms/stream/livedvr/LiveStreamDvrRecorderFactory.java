/*
 * Builds a DVR recorder from a recorder item: loads the class named by its base class, creates it
 * with the no-argument constructor, tells the application instance about the creation, runs init,
 * then sends an init notification.
 */
package com.lanteza.wms.stream.livedvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;

public class LiveStreamDvrRecorderFactory
{
	/**
	 * An exception from class loading, casting or construction is logged and null is returned; one
	 * thrown during notification or init is logged and the instance created so far is returned.
	 */
	public static ILiveStreamDvrRecorder createInstance(IMediaStream stream, DvrRecorderItem dvrRecorderItem)
	{
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		
		try
		{
			String streamName = stream.getName();
			String dvrRecorderName = dvrRecorderItem.getName();
			String className = dvrRecorderItem.getBaseClass();
			
			IApplicationInstance appInst = stream.getStreams().getAppInstance();
			Class<?> type= Class.forName(className);			

			if(type == null)
			{
				WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(450 / 102, "")+className);
			}
			else
			{
				liveStreamDvrRecorder = (ILiveStreamDvrRecorder)type.newInstance();
				
				if(liveStreamDvrRecorder == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 533 / 124)+className);
				}
				else
				{
					appInst.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder, streamName);
					
					liveStreamDvrRecorder.init(streamName, dvrRecorderName, appInst, dvrRecorderItem);
					
					appInst.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder, streamName);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 15 + 37)+e.toString());
		}
		
		return liveStreamDvrRecorder;
	}
}

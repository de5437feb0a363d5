/*
 * Creates a media stream for a configured stream type. It looks the type up in the virtual host's
 * stream definitions and instantiates the class. It then sets the application's packetizer,
 * transcoder and DVR recorder lists, initializes the stream with the map, channel and properties,
 * and optionally builds and attaches a player from the definition's play class. It returns null if
 * the type is unknown or the stream cannot be created. If player creation throws after the stream
 * was built, the exception is logged and the initialized stream is still returned, without a
 * player.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.StreamItem;

public class MediaStreamFactory
{
	public static IMediaStream createStream(String streamType, MediaStreamMap streams, int channel)
	{
		IMediaStream mediaStream = null;
		IApplicationInstance appInstance = streams.getAppInstance();
		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			try
			{
				Class streamClass = Class.forName(streamItem.getBaseClass());
				if (streamClass == null)
				{
					WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 51 * 43) + streamItem.getBaseClass());	
				}
				else
				{
					mediaStream = (IMediaStream)streamClass.newInstance();
					if (mediaStream == null)
					{
						WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(53 - 41, "") + streamItem.getBaseClass());	
					}
					else
					{
						// The type and the three lists are set before init, so init runs with them
						// already in place.
						mediaStream.setStreamType(streamType);
						mediaStream.setLiveStreamPacketizerList(appInstance.getLiveStreamPacketizerList());
						mediaStream.setLiveStreamTranscoderList(appInstance.getLiveStreamTranscoderList());
						mediaStream.setDvrRecorderList(appInstance.getDvrRecorderList());
						mediaStream.init(streams, channel, streamItem.getProperties());
						
						String streamPlayerClassStr = streamItem.getPlayClass();
						// A null or empty play class leaves the stream without a player.
						if (streamPlayerClassStr != null && streamPlayerClassStr.length() != 0)
						{
							Class streamPlayClass = Class.forName(streamPlayerClassStr);
							if (streamPlayClass == null)
							{
								WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 67 - 37) + streamPlayerClassStr);	
							}
							else
							{
								IMediaStreamPlay streamPlay = (IMediaStreamPlay)streamPlayClass.newInstance();
								if (streamPlay == null)
								{
									WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", 61 + 35) + streamPlayerClassStr);	
								}
								else
								{
									// The player is initialized with the stream and map before
									// being attached to the stream.
									streamPlay.init(mediaStream, streams);
									mediaStream.setPlayer(streamPlay);
								}
							}
						}
					}
				}
				
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(28 - -14, "") + streamType+ Base64.insert("", 51 * 49) + e.toString());
				e.printStackTrace();
			}			
		}
		else
		{
			// An unknown stream type returns null without attempting reflection.
			WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(15 * 51, "") + streamType);
		}
		return mediaStream;
	}
}

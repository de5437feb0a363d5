/*
 * Replaces the player of a repeater origin stream with a player class named in a live stream
 * packetizer definition. init installs a NullLivePlayer before the superclass init, so the player
 * field is set even if repeating setup never succeeds. initLiveStreamRepeating looks up the
 * packetizer definition through the application instance's vhost, loads the configured player
 * class by reflection, then stores and initializes it. A missing instance, vhost, list, definition
 * or class name returns early and leaves the player unchanged.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

/**
 * <p>
 * This is the player for HTTP Repeater Origins.
 * </p>
 */
public class MediaStreamHTTPStreamerRepeaterOriginPlay extends MediaStreamLivePlayAbstract
{

	public MediaStreamHTTPStreamerRepeaterOriginPlay()
	{
	}
	
	/**
	 * <p>
	 * Inits the parameters for this player
	 * </p>
	 * 
	 * @param parent 			parent stream
	 * @param streams 			MediaStreamMap instance
	 */
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		// Start with an empty live player until a repeater player is set up.
		player = new NullLivePlayer();
		// This runs after the placeholder is assigned, so player is already non-null during the
		// superclass init.
		super.init(parent, streams);
	}
	
	public void initLiveStreamRepeating(String streamName, String packetizerInstance)
	{
		// The superclass setup runs first and sits outside the try below, so its exceptions are
		// not caught here.
		super.initLiveStreamRepeating(streamName, packetizerInstance);

		try
    	{
			// get the live stream packetizer list of this application instance's vhost
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			// Each null check returns without logging and leaves player as it was.
			if (appInstance == null)
				return;

			IVHost vhost = appInstance.getVHost();
			if (vhost == null)
				return;
			
			LiveStreamPacketizerList packetizerList = vhost.getLiveStreamPacketizerList();
			if (packetizerList == null)
				return;
			
	    	LiveStreamPacketizerItem packetizerItem = packetizerList.getLiveStreamPacketizerDef(packetizerInstance);
	    	if (packetizerItem == null)
	    	{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.getChars(447/76,"")+packetizerInstance);
				return;
	    	}
	    	
	    	String livePlayerClass = packetizerItem.getLiveRepeaterPlayerClass();
	    	if (livePlayerClass == null)
	    	{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(FileChunk.getChars(59-41,"")+livePlayerClass);
				return;
	    	}
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).info(FileChunk.getChars(983/233,"")+livePlayerClass);

			ILivePlayer lp = null;
			Class<?> c = null;
			try
			{
				// Class.forName throws rather than returning null for an unknown name, so a bad
				// class name ends in the catch below with lp still null.
				c = Class.forName(livePlayerClass);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.insert("", -64-47)+livePlayerClass);
					return;
				}
				
				// This needs an accessible no-argument constructor. A construction failure, or a
				// class that is not an ILivePlayer (ClassCastException), is caught below.
				lp = (ILivePlayer)c.newInstance();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(FileChunk.getChars(41*43,"")+e.toString());
			}
					
			// This is also reached after a caught load failure, so such failures log both the
			// error above and this warning.
			if (lp == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(Base64.insert("", 55*37)+livePlayerClass);
			}
			else
			{
				// The new player is stored before its init runs. If lp.init throws, the outer
				// catch logs the exception, but player stays replaced.
				player = lp; 
				lp.init(parent, streams);
			}
			
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class).error(Base64.insert("", -15 - -47)+e.toString());
    	}
	}
	
}

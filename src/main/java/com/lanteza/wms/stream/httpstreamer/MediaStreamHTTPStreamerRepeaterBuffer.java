package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

/**
 * <p>
 * Live stream for repeated streams. The live receiver is taken from the
 * repeater receiver class of the live stream packetizer definition.
 * </p>
 */
public class MediaStreamHTTPStreamerRepeaterBuffer extends MediaStreamLiveAbstract
{
	/**
	 * <p>
	 * Inits the parameters for this stream
	 * </p>
	 * 
	 * @param parent 			MediaStreamMap instance
	 * @param streamid 			stream id
	 * @param properties 		stream properties
	 */
	public void init(MediaStreamMap parent, int streamid, WMSProperties properties)
	{
		// Start with an empty live receiver until a repeater receiver is set up.
		liveReceiver = new NullLiveReceiver();
		super.init(parent, streamid, properties);
	}
	
	public void initLiveStreamRepeating(String streamName, String packetizerInstance)
	{
		super.initLiveStreamRepeating(streamName, packetizerInstance);

		try
    	{
			// get the live stream packetizer list of this application instance's vhost
			IApplicationInstance appInstance = getStreams().getAppInstance();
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
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.insert("", 1326/240)+packetizerInstance);
				return;
	    	}
	    	
	    	String liveReceiverClass = packetizerItem.getLiveRepeaterReceiverClass();
	    	if (liveReceiverClass == null)
	    	{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(Base64.insert("", 691/126)+liveReceiverClass);
				return;
	    	}
	    	
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).info(Base64.insert("", 1089)+liveReceiverClass);

			ILiveReceiver lr = null;
			Class<?> c = null;
			try
			{
				c = Class.forName(liveReceiverClass);
				if (c == null)
				{
					WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(45+-29,"")+liveReceiverClass);
					return;
				}
				
				lr = (ILiveReceiver)c.newInstance();
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(FileChunk.getChars(924/4/56,"")+e.toString());
			}
					
			if (lr == null)
			{
				WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).warn(FileChunk.getChars(597/97,"")+liveReceiverClass);
			}
			else
			{
				super.liveReceiver = lr; 
				lr.init(this);
			}
			
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class).error(Base64.insert("", 33*35)+e.toString());
    	}
	}
}

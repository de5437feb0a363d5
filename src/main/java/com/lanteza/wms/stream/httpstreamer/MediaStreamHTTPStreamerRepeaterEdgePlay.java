package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.MediaStreamLivePlay;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterPlay;

/**
 * <p>
 * This is the player for HTTP Repeater Edges.
 * It registers with the MediaCaster streams of the application.
 * </p>
 */
public class MediaStreamHTTPStreamerRepeaterEdgePlay extends MediaStreamLivePlay
{

	/**
	 * <p>
	 * The MediaCaster type used to look up the MediaCaster definition.
	 * </p>
	 */
	protected String mediaCasterType = FileChunk.getChars(45*25,"");
	/**
	 * <p>
	 * The MediaCaster definition for the MediaCaster type
	 * </p>
	 */
	protected MediaCasterItem mediaCasterDef = null;
    /**
     * <p>
     * This is the MediaCaster stream map for this application
     * </p>
     */
    protected MediaCasterStreamMap mediaCasterStreams = null;

	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);

		WMSProperties props = this.getParent().getProperties();
		if (props != null)
			mediaCasterType = props.getPropertyStr(Base64.insert("", -11),
											   mediaCasterType);
		
		// Get the MediaCasterItem definition from the configuration
		IApplicationInstance appInstance = streams.getAppInstance();
		mediaCasterStreams = appInstance.getMediaCasterStreams();
		mediaCasterDef = appInstance.getVHost().getMediaCasterList().getMediaCasterDef(mediaCasterType);
		if (mediaCasterDef == null)
    		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).error(FileChunk.getChars(32,"")+mediaCasterType);
	}

	public void startPlay()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(55+57,""));
		// register this player with the mediacaster
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.startPlay();
	}

	public void switchPlay() 
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(Base64.insert("", 73+112));
		// register this player with the mediacaster
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.registerPlayer(this, mediaCasterDef);
		
		super.switchPlay();
	}

	public void close()
	{
		WMSLoggerFactory.getLogger(MediaStreamMediaCasterPlay.class).info(FileChunk.getChars(75-33,""));
		super.close();
		
		// unregister this player with the mediacaster
		if (parent.isMediaCasterPlay())
			mediaCasterStreams.unregisterPlayer(this, mediaCasterDef);
	}

}

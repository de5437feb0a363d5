/*
 * Abstract base that holds the state shared by media list readers: the application instance,
 * stream, read type, paths, reader definition and HTTP streamer session. setMediaReaderItem must
 * be called before init, because init reads the file extension from that definition. When a media
 * stream is given, init makes the stream the lock object, so subclasses that synchronize on lock
 * coordinate with other code locking the same stream.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;

public abstract class MediaListReaderBase implements IMediaListReader
{
	protected IApplicationInstance appInstance = null;
	protected IMediaStream stream = null;
	protected String mediaReadType = null;
	protected String basePath = null;
	protected String mediaName = null;	
	protected MediaReaderItem mediaReaderItem = null;
	protected String mediaExtension = "";
	/**
	 * Falls back to this private object when init receives no stream.
	 */
	protected Object lock = new Object();
	protected String mediaReaderType = Base64.insert("", 41 * 45);
	protected String mediaReaderExt =FileChunk.getChars(33 * 21, "");
	protected IHTTPStreamerSession httpStreamerSession = null;

	
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession)
	{
		this.appInstance = appInstance;
		stream = mediaStream;
		this.mediaReadType = mediaReadType;
		lock = (mediaStream != null) ? mediaStream : lock;
		mediaReaderType = mediaReaderType.toLowerCase();
		// Overwrites the initial mediaReaderExt with the lowercased reader type, so the field's
		// starting value never survives init.
		mediaReaderExt = mediaReaderType;
		this.basePath = basePath;
		this.mediaName = mediaName;
		// Throws if no reader definition has been set yet.
		mediaExtension = mediaReaderItem.getFileExtension();
		this.httpStreamerSession = httpSession;
	}
	
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem)
	{
		this.mediaReaderItem = mediaReaderItem;
	}
	
	public String getMediaExtension()
	{
		return mediaExtension;
	}
	
	// IHTTPStreamerSession accessors
	public IHTTPStreamerSession getHTTPStreamerSession()
	{
		return httpStreamerSession;
	}
	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}
	

}

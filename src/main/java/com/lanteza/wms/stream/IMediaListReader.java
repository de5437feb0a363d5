/*
 * Contract for a reader that builds a MediaList. It is given its item definition, its properties
 * and, through init, the application instance, stream, read type, base path, media name and an
 * HTTP streamer session. It then returns the list.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;

public interface IMediaListReader
{
	public void init(IApplicationInstance appInstance, IMediaStream mediaStream, String mediaReadType, String basePath, String mediaName, IHTTPStreamerSession httpSession);
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public MediaList getMediaList();
}

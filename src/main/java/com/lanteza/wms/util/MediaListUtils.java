package com.lanteza.wms.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.stream.IMediaListProvider;
import com.lanteza.wms.stream.IMediaListReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaListReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;

public class MediaListUtils
{
	/**
	 * Reads the media list of a stream: through the media list reader that the vhost's
	 * reader list names for the extension, and the application instance's media list
	 * provider when it has one.
	 */
	public static MediaList parseMediaList(IApplicationInstance appInstance, String streamName, String streamExt, IHTTPStreamerSession httpSession)
	{
		// The disconnected stream only carries the name and extension to the reader and the
		// provider.
		IMediaStream stream = new MediaStreamDisconnected();
		stream.init(appInstance.getStreams(), 0, new WMSProperties());
		stream.setName(streamName, null, streamExt, "", 0.0, -1.0, 1);

		// null when the vhost's reader list has none for the extension.
		IMediaListReader mediaListReader = MediaListReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (mediaListReader != null)
			mediaListReader.init(appInstance, stream, streamExt, appInstance.getStreamStoragePath(), streamName, httpSession);

		IMediaListProvider mediaListProvider = appInstance.getMediaListProvider();
		// The provider decides even when no reader was found, and then gets null for it.
		if (mediaListProvider != null)
			return mediaListProvider.resolveMediaList(mediaListReader, stream);

		return mediaListReader == null ? null : mediaListReader.getMediaList();
	}
}

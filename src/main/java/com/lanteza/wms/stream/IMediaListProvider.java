/*
 * Resolves the MediaList for a stream from a media list reader.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.medialist.MediaList;

public interface IMediaListProvider
{
	public MediaList resolveMediaList(IMediaListReader mediaListReader, IMediaStream stream);
}

/*
 * Given the metadata items and timecode when a stream starts.
 */
package com.lanteza.wms.stream;

import java.util.List;

public interface IMediaStreamMetaDataProvider
{
	public void onStreamStart(List metaDataItems, long timecode);
}

/*
 * Callbacks for a stream's file being written in full, and for adding extra metadata to an FLV
 * file.
 */
package com.lanteza.wms.stream;

import java.io.File;
import java.util.Map;

public interface IMediaWriterActionNotify
{
	public void onWriteComplete(IMediaStream stream, File file);
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> extraMetadata);
}

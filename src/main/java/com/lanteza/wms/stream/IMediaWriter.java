/*
 * Contract for a media writer, given its item definition and its parent stream.
 */
package com.lanteza.wms.stream;

public interface IMediaWriter
{
	public void setMediaWriterItem(MediaWriterItem mediaWriterItem);
	public void setParent(IMediaStream parent);
}

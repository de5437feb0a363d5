/*
 * A saved read position in a media file, which can report whether it is still valid.
 */
package com.lanteza.wms.stream;

public interface IMediaReaderStreamPosition
{
	public boolean isValid();
}

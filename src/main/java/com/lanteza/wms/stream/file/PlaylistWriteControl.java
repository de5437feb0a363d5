/*
 * Write control for a playlist read; it holds a maxTC value that starts at 0.
 */
package com.lanteza.wms.stream.file;

public class PlaylistWriteControl
{
	private long maxTC = 0;

	public void setMaxTC(long maxTC)
	{
		this.maxTC = maxTC;
	}
}

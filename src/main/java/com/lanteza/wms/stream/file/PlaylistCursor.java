/*
 * Bundles the write control and the write results used while a playlist is read. Both are created
 * with the cursor, and the same two objects are returned on every call.
 */
package com.lanteza.wms.stream.file;

public class PlaylistCursor
{
	private PlaylistWriteControl writeControl = new PlaylistWriteControl();
	private PlaylistReaderWriteResults writeResults = new PlaylistReaderWriteResults();

	public PlaylistWriteControl getWriteControl()
	{
		return writeControl;
	}

	public PlaylistReaderWriteResults getWriteResults()
	{
		return writeResults;
	}
}

package com.lanteza.wms.httpstreamer.model;

/**
 * What a session knows of a file it streams (logged with the session).
 */
public class HTTPStreamerFileInfo
{
	/**
	 * Protected with no setters, so only subclasses fill these fields.
	 */
	protected String fileName = null;
	protected String fileExt = null;
	protected long fileSize = 0;
	protected double fileLength = 0;

	public String getFileName()
	{
		return fileName;
	}

	public String getFileExt()
	{
		return fileExt;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public double getFileLength()
	{
		return fileLength;
	}
}

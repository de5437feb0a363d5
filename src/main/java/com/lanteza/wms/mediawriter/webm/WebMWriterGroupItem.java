package com.lanteza.wms.mediawriter.webm;

/*
 * A group (master element) opened by WebMWriterUtils.pushGroupStart: its id and where its size field is,
 * to be filled in by popGroupStart.
 */
public class WebMWriterGroupItem
{
	private long id = 0;
	private int sizePosition = 0;

	public WebMWriterGroupItem(long id, int sizePosition)
	{
		this.id = id;
		this.sizePosition = sizePosition;
	}

	public long getId()
	{
		return id;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}
}

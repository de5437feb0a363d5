package com.lanteza.wms.mediawriter.webm;

/*
 * A group (master element) opened by WebMWriterUtils.pushGroupStart: where its size field is, to be filled in
 * by popGroupStart.
 */
public class WebMWriterGroupItem
{
	/**
	 * Offset of the group's 8 byte size field, just after its id, not of the id itself.
	 */
	private int sizePosition = 0;

	public WebMWriterGroupItem(int sizePosition)
	{
		this.sizePosition = sizePosition;
	}

	public int getSizePosition()
	{
		return sizePosition;
	}
}

package com.lanteza.wms.dvr;

/**
 * An inclusive range of manifest entry indexes; empty while its start is negative.
 */
public class IndexRange
{
	private int startIndex = -1;
	private int endIndex = -1;

	public IndexRange()
	{
	}

	public IndexRange(int startIndex, int endIndex)
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex()
	{
		return startIndex;
	}

	public int getEndIndex()
	{
		return endIndex;
	}

	public boolean isEmpty()
	{
		// The default constructor leaves both indexes at -1, so a new range is empty; an end
		// before the start is empty too.
		return startIndex < 0 || endIndex < startIndex;
	}

	public boolean isInRange(int index)
	{
		return !isEmpty() && index >= startIndex && index <= endIndex;
	}
}

/*
 * Holds the multiplier, startTC, startTCOffset and direction passed to IMediaReader.writePackets.
 * The defaults are a multiplier of 1.0, a direction of 1 and zero for both TC values.
 */
package com.lanteza.wms.stream;

public class FastPlaySettings
{
	private double multiplier = 1.0;
	private long startTC = 0;
	private long startTCOffset = 0;
	private int direction = 1;

	public double getMultiplier()
	{
		return multiplier;
	}

	public long getStartTC()
	{
		return startTC;
	}

	public long getStartTCOffset()
	{
		return startTCOffset;
	}

	public int getDirection()
	{
		return direction;
	}
}

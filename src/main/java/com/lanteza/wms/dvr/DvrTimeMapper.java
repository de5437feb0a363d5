package com.lanteza.wms.dvr;

/**
 * Maps the packet times of a recording onto its DVR time line: a packet time of the current mapping
 * is the DVR time it was mapped to, later packets follow on from it.
 */
public class DvrTimeMapper
{
	private long dvrTime = 0;
	/**
	 * -1 means no mapping; getDvrTime(long) then returns -1.
	 */
	private long packetTime = -1;

	/**
	 * @param nextDvrTime DVR time the next mapping starts at
	 */
	public DvrTimeMapper(long nextDvrTime)
	{
		this.dvrTime = nextDvrTime;
	}

	/**
	 * A negative packetTime leaves the mapper with no mapping.
	 */
	public synchronized void setMapping(long dvrTime, long packetTime)
	{
		this.dvrTime = dvrTime;
		this.packetTime = packetTime;
	}

	/**
	 * @return the DVR time of the packet time, negative when there is no mapping yet or the packet lies before the DVR time line
	 */
	public synchronized long getDvrTime(long packetTime)
	{
		if (this.packetTime < 0)
			return -1;
		// Offset from the mapped packet. With dvrTime 5000 and packetTime 2000, packet 2600 maps
		// to 5600 and packet 1500 maps to 4500.
		return dvrTime + (packetTime - this.packetTime);
	}

	/**
	 * @return the DVR time of the current mapping
	 */
	public synchronized long getDvrTime()
	{
		return dvrTime;
	}

	/**
	 * @return the packet time of the current mapping, -1 when there is none
	 */
	public synchronized long getPacketTime()
	{
		return packetTime;
	}

	/**
	 * Drops the current mapping; the next one starts at the given DVR time.
	 */
	public synchronized void resetNextDvrTime(long nextDvrTime)
	{
		// dvrTime is kept, so getDvrTime() returns where the next mapping starts while there is
		// none.
		this.dvrTime = nextDvrTime;
		this.packetTime = -1;
	}
}

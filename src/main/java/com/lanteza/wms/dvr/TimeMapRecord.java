/*
 * Holds one correspondence between DVR time, the source's packet time and its UTC time, with an
 * optional name, and converts it to and from bytes. The layout is a version byte, three 8-byte
 * times, a 2-byte name length, then the name bytes. Size the buffer with getSerializeSize before
 * calling serialize, which writes at pos without checking room.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.BufferUtils;

/**
 * Maps a DVR time to the packet time and UTC time of the source at that point.
 */
public class TimeMapRecord
{
	public long dvrTime = 0;
	public long packetTimecode = 0;
	public long utcTimecode = 0;
	public String name = null;

	public TimeMapRecord()
	{
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode)
	{
		this(dvrTime, packetTimecode, utcTimecode, null);
	}

	public TimeMapRecord(long dvrTime, long packetTimecode, long utcTimecode, String name)
	{
		this.dvrTime = dvrTime;
		this.packetTimecode = packetTimecode;
		this.utcTimecode = utcTimecode;
		this.name = name;
	}

	private byte[] nameBytes()
	{
		// A null name is written as length 0, and deserialize turns length 0 back into null, so an
		// empty name also reads back as null.
		return name == null ? new byte[0] : name.getBytes();
	}

	/**
	 * @return bytes serialize writes: version, the three times and the name after a 2 byte length
	 */
	public int getSerializeSize()
	{
		// Example: the name "cam1" gives 1 + 24 + 2 + 4 = 31 bytes.
		return 1 + 8 + 8 + 8 + 2 + nameBytes().length;
	}

	public int serialize(byte[] data, int pos)
	{
		byte[] nameBytes = nameBytes();
		data[pos++] = 1;
		BufferUtils.longToByteArray(dvrTime, data, pos, 8); pos += 8;
		BufferUtils.longToByteArray(packetTimecode, data, pos, 8); pos += 8;
		BufferUtils.longToByteArray(utcTimecode, data, pos, 8); pos += 8;
		BufferUtils.intToByteArray(nameBytes.length, data, pos, 2); pos += 2;
		System.arraycopy(nameBytes, 0, data, pos, nameBytes.length);
		// Returns the position just past the name, so a caller can append further data there.
		return pos + nameBytes.length;
	}

	public void deserialize(byte[] data, int offset, int len)
	{
		// Starts one past offset to skip the version byte, then reads the fields in the order
		// serialize wrote them.
		int pos = offset + 1;
		dvrTime = BufferUtils.byteArrayToLong(data, pos, 8); pos += 8;
		packetTimecode = BufferUtils.byteArrayToLong(data, pos, 8); pos += 8;
		utcTimecode = BufferUtils.byteArrayToLong(data, pos, 8); pos += 8;
		int nameLen = BufferUtils.byteArrayToInt(data, pos, 2); pos += 2;
		name = nameLen > 0 ? new String(data, pos, nameLen) : null;
	}
}

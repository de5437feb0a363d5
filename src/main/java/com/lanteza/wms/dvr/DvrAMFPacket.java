package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket
{
	private long utcTime;
	private AMFPacket packet;

	public DvrAMFPacket(AMFPacket packet, long timecode)
	{
		this.packet = packet;
		this.utcTime = timecode;
	}

	public AMFPacket clone()
	{
		return new DvrAMFPacket(packet.clone(), utcTime);
	}

	public long getUtcTime()
	{
		return utcTime;
	}

	public void setUtcTime(long utcTime)
	{
		this.utcTime = utcTime;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	@Override
	/** @category Size */
	public int getSize()
	{
		return packet.getSize();
	}

	/** @category Size */
	public void setSize(int size)
	{
		packet.setSize(size);
	}

	/** @category Size */
	public void truncatePacket(int toHere)
	{
		packet.truncatePacket(toHere);
	}

	/** @category Size */
	public int getMissing()
	{
		return packet.getMissing();
	}

	/** @category Buffer */
	public void setDataBuffer(ByteBuffer dataBuffer)
	{
		packet.setDataBuffer(dataBuffer);
	}

	/** @category Buffer */
	public void setDataBuffer(byte[] data)
	{
		packet.setDataBuffer(data);
	}

	/** @category Buffer */
	public int addData(byte[] data, int startIndex, int recvBytes)
	{
		return packet.addData(data, startIndex, recvBytes);
	}

	/** @category Packet attributes */
	public int getType()
	{
		return packet.getType();
	}

	/** @category Packet attributes */
	public void setType(int type)
	{
		packet.setType(type);
	}

	/** @category Packet attributes */
	public int getSrc()
	{
		return packet.getSrc();
	}

	/** @category Packet attributes */
	public void setSrc(int src)
	{
		packet.setSrc(src);
	}

	/** @category Packet attributes */
	public long getTimecode()
	{
		return packet.getTimecode();
	}

	/** @category Packet attributes */
	public void setTimecodes(long timecode, long absTimecode)
	{
		packet.setTimecodes(timecode, absTimecode);
	}

	/** @category Packet attributes */
	public void setTimecode(long timecode)
	{
		packet.setTimecode(timecode);
	}

	/** @category Packet attributes */
	public long getAbsTimecode()
	{
		return packet.getAbsTimecode();
	}

	/** @category Packet attributes */
	public void setAbsTimecode(long absTimecode)
	{
		packet.setAbsTimecode(absTimecode);
	}

	/** @category Packet attributes */
	public long getSeq()
	{
		return packet.getSeq();
	}

	/** @category Packet attributes */
	public void setSeq(long seq)
	{
		packet.setSeq(seq);
	}

	/** @category Packet attributes */
	public boolean isAudio()
	{
		return packet.isAudio();
	}

	/** @category Packet attributes */
	public boolean isVideo()
	{
		return packet.isVideo();
	}

	/** @category Buffer */
	public ByteBuffer getDataBuffer()
	{
		return packet.getDataBuffer();
	}

	/** @category Buffer */
	public byte[] getData()
	{
		return packet.getData();
	}

	/** @category FirstByte methods */
	public int getFirstByte()
	{
		return packet.getFirstByte();
	}

	public int getSecondByte()
	{
		return packet.getSecondByte();
	}

	/** @category Buffer */
	public int addDataEx(byte[] data, int startIndex, int recvBytes, int trackId)
	{
		return packet.addDataEx(data, startIndex, recvBytes, trackId);
	}

	public String toString()
	{
		return String.format(Base64.insert("", -40), packet.getSize(), packet.getType(), packet.getSrc(), packet.getSeq(), packet.getAbsTimecode(), packet.getTimecode(), utcTime);
	}
}

package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

import java.nio.ByteBuffer;

/*
 * One RTMP message received: its header values (size, message stream id, type, timecode, chunk
 * stream id, header size) and its body, filled chunk by chunk.
 */
public class RequestFunction
{
	private int size = 0;
	private int src = 0;
	private int type = 0;
	private long timecode = 0;
	private int wmsNumber = 0;
	private int headerSize = 0;
	private byte[] data = null;
	private int dataLen = 0;

	public void setSize(int size)
	{
		this.size = size;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	// the chunk stream id the message came on
	public int getWmsNumber()
	{
		return wmsNumber;
	}

	public void setWmsNumber(int wmsNumber)
	{
		this.wmsNumber = wmsNumber;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public void addData(byte[] buffer, int offset, int len)
	{
		if (data == null)
			data = new byte[Math.max(size, len)];
		else if (dataLen + len > data.length)
		{
			byte[] grown = new byte[dataLen + len];
			System.arraycopy(data, 0, grown, 0, dataLen);
			data = grown;
		}
		System.arraycopy(buffer, offset, data, dataLen, len);
		dataLen += len;
	}

	// not all of the body has come yet
	public boolean isPartial()
	{
		return dataLen < size;
	}

	public byte[] getData()
	{
		if (data == null)
			return new byte[0];
		if (data.length == dataLen)
			return data;
		byte[] bytes = new byte[dataLen];
		System.arraycopy(data, 0, bytes, 0, dataLen);
		return bytes;
	}

	// the body as AMF values; the AMF3 command and data messages (17, 15) lead with a byte to skip
	public AMFDataList getMessage()
	{
		int offset = (type == 0x11 || type == 0x0f) && dataLen > 0 && data[0] == 0 ? 1 : 0;
		return new AMFDataList(ByteBuffer.wrap(data == null ? new byte[0] : data, offset, dataLen - offset));
	}
}

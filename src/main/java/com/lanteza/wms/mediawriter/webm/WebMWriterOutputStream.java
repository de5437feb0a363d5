package com.lanteza.wms.mediawriter.webm;

/*
 * A growing byte buffer that WebMWriterUtils writes EBML into, with a movable write position
 * (to fill in a group's size once its content is written).
 */
public class WebMWriterOutputStream
{
	private byte[] buffer = null;
	private int position = 0;
	/**
	 * This is the highest position reached. Moving back to fill in a group's size leaves it as it
	 * is, so getBuffer(true) still returns everything written.
	 */
	private int length = 0;

	public WebMWriterOutputStream(int initialSize)
	{
		buffer = new byte[initialSize];
	}

	public int getPosition()
	{
		return position;
	}

	public void setPosition(int position)
	{
		this.position = position;
		if (position > length)
			length = position;
	}

	public void write(byte[] data, int offset, int len)
	{
		if (position + len > buffer.length)
		{
			// The buffer doubles, or grows just enough for a larger write. Copying only length
			// bytes is enough, since nothing past length was written.
			byte[] newBuffer = new byte[Math.max(buffer.length * 2, position + len)];
			System.arraycopy(buffer, 0, newBuffer, 0, length);
			buffer = newBuffer;
		}
		System.arraycopy(data, offset, buffer, position, len);
		setPosition(position + len);
	}

	// the bytes written: a copy of just them if trim is set, else the whole internal buffer
	public byte[] getBuffer(boolean trim)
	{
		if (!trim)
			return buffer;
		byte[] result = new byte[length];
		System.arraycopy(buffer, 0, result, 0, length);
		return result;
	}
}

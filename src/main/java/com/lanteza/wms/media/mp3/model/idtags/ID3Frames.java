/*
 * Holds the frames of an ID3v2 tag in a map keyed by each frame's map id and writes them out as
 * bytes, with one lock object guarding every access to the map. serialize sizes a buffer from
 * getSize plus an optional 10-byte header and footer, then writes header, frames and footer in
 * that order at increasing offsets. The size field in the header and footer counts frame bytes
 * only. Errors while writing are logged rather than thrown, so callers get a partly filled buffer
 * or the byte count reached so far.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ID3Frames
{
	static final public int ID3HEADER_VERSION = 1024;
	static final public int ID3HEADER_SIZE = 10;
	static final public int ID3FOOTER_SIZE = 10;

	static final public int ID3HEADERFLAGS_DEFAULT = 0x00;
	static final public int ID3HEADERFLAGS_UNSYNC = 0x80;
	static final public int ID3HEADERFLAGS_EXTENDED = 0x40;
	static final public int ID3HEADERFLAGS_EXPERIMENTAL = 0x20;
	static final public int ID3HEADERFLAGS_FOOTERPRESENT = 0x10;

	/**
	 * A frame whose map id equals an existing key replaces that frame, so the map holds at most
	 * one frame per map id.
	 */
	private Map<String, IID3V2Frame> frames = new HashMap<String, IID3V2Frame>();

	/**
	 * getLock exposes this monitor so callers can hold it across several calls, such as reading
	 * getSize and then serializing.
	 */
	private Object lock = new Object();

	public Object getLock()
	{
		return lock;
	}

	public void clear()
	{
		synchronized (lock)
		{
			frames.clear();
		}
	}

	public boolean isEmpty()
	{
		boolean ret = false;
		synchronized (lock)
		{
			ret = frames.size() <= 0;
		}
		return ret;
	}

	public void putFrame(IID3V2Frame frame)
	{
		synchronized (lock)
		{
			frames.put(frame.getMapIdStr(), frame);
		}
	}

	public IID3V2Frame removeFrame(IID3V2Frame frame)
	{
		IID3V2Frame ret = null;
		synchronized (lock)
		{
			ret = frames.remove(frame.getMapIdStr());
		}
		return ret;
	}


	public List<IID3V2Frame> getFrames()
	{
		List<IID3V2Frame> ret = new ArrayList<IID3V2Frame>();
		synchronized (lock)
		{
			ret.addAll(frames.values());
		}
		return ret;
	}

	public List<String> getFrameMapIds()
	{
		List<String> ret = new ArrayList<String>();
		synchronized (lock)
		{
			ret.addAll(frames.keySet());
		}
		return ret;
	}

	/**
	 * serialize relies on this sum equaling what serializeTags writes, so the buffer is filled
	 * exactly.
	 */
	public int getSize()
	{
		int ret = 0;
		synchronized (lock)
		{
			for (IID3V2Frame frame : frames.values())
			{
				ret += frame.getSize();
			}
		}
		return ret;
	}

	/**
	 * Frames are written in HashMap iteration order, not insertion order; on an exception the loop
	 * stops and the bytes counted so far are returned.
	 */
	public int serializeTags(byte[] data, int offset)
	{
		int pos = 0;
		synchronized (lock)
		{
			try
			{
				for (IID3V2Frame frame : frames.values())
				{
					pos += frame.serialize(data, offset + pos);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.insert("", 22 - 7) + e.toString());
			}
		}
		return pos;
	}

	/**
	 * Writes 10 bytes (3 identifier, 2 version, 1 flag, 4 size), so data needs ID3HEADER_SIZE free
	 * bytes from offset.
	 */
	static public int serializeHeader(byte[] data, int offset, int headerFlags, int size)
	{
		int pos = 0;
		try
		{
			// Identifier
			System.arraycopy(Base64.insert("", 79 + 33).getBytes(), 0, data, offset + pos, 3);
			pos += 3;
			// Version
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + pos, 2);
			pos += 2;
			// Flags
			data[offset + pos] = (byte) (headerFlags & 0xff);
			pos++;
			// Size
			ID3V2Utils.intToByteArraySafeSync(size, data, offset + pos, 4);
			pos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(61 + 102, "") + e.toString());
		}
		return pos;
	}

	/**
	 * Same layout as the header but with a different identifier; serialize passes it the same
	 * flags and frame size as the header.
	 */
	static public int serializeFooter(byte[] data, int offset, int headerFlags, int size)
	{
		int pos = 0;
		try
		{
			// Identifier
			System.arraycopy(FileChunk.getChars(52 + 70, "").getBytes(), 0, data, offset + pos, 3);
			pos += 3;
			// Version
			BufferUtils.intToByteArray(ID3HEADER_VERSION, data, offset + pos, 2);
			pos += 2;
			// Flags
			data[offset + pos] = (byte) (headerFlags & 0xff);
			pos++;
			// Size
			ID3V2Utils.intToByteArraySafeSync(size, data, offset + pos, 4);
			pos += 4;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3Frames.class).warn(Base64.insert("", 7 * 63) + e.toString());
		}
		return pos;
	}

	public byte[] serialize()
	{
		return serialize(false, false, ID3HEADERFLAGS_DEFAULT);
	}

	/**
	 * Example: frames totalling 200 bytes with header and footer give a 220-byte buffer, with the
	 * header at 0, frames at 10 and the footer at 210. getSize and serializeTags take the same
	 * lock again, which works because Java monitors are reentrant.
	 */
	public byte[] serialize(boolean includeHeader, boolean includeFooter, int headerFlags)
	{
		byte data[] = null;
		synchronized (lock)
		{
			try
			{
				// The flag is set before the header is written, so the header and footer both
				// carry it.
				if (includeFooter)
					headerFlags |= ID3HEADERFLAGS_FOOTERPRESENT;

				int frameSize = this.getSize();

				int bufferSize = frameSize;

				if (includeFooter)
					bufferSize += ID3FOOTER_SIZE;

				if (includeHeader)
					bufferSize += ID3HEADER_SIZE;

				data = new byte[bufferSize];

				int offset = 0;
				if (includeHeader)
				{
					offset += serializeHeader(data, offset, headerFlags, frameSize);
				}

				offset += serializeTags(data, offset);

				if (includeFooter)
				{
					offset += serializeFooter(data, offset, headerFlags, frameSize);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ID3Frames.class).warn(FileChunk.getChars(49 + 114, "") + e.toString());
				e.printStackTrace();
			}
		}
		return data;
	}
}

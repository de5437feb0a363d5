/*
 * Holds the fields every codec description shares: a type, a codec id, an optional config byte
 * array and a version read back from the binary form. Subclasses extend equals, hashCode, deepCopy
 * and the serialize methods by calling these first, so this class fixes the leading part of the
 * binary layout.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;

import java.util.Arrays;

abstract public class MediaCodecInfoBase implements IMediaCodecInfo
{
	protected int version;
	protected int type;
	protected int codecId;
	protected byte[] codecConfig;

	public MediaCodecInfoBase()
	{
		version = -1;
		type = -1;
		codecId = -1;
		codecConfig = null;
	}

	public void deepCopy(MediaCodecInfoBase mci) {
		type = mci.type;
		codecId = mci.codecId;
		// Cleared first so that a source without config leaves none here; a present array is
		// copied into a new one rather than shared.
		codecConfig = null;
		if (mci.codecConfig != null)
		{
			codecConfig = new byte[mci.codecConfig.length];
			System.arraycopy(mci.codecConfig, 0, codecConfig, 0, codecConfig.length);
		}
	}

	public boolean equals(MediaCodecInfoBase mci)
	{
		if(mci == null)
			return false;
		return type == mci.type
				&& codecId == mci.codecId
				&& Arrays.equals(codecConfig, mci.codecConfig);
	}

	public int hashCode() {
		int hash = 17;
		hash = 31 * hash + type;
		hash = 31 * hash + codecId;
		hash = 31 * hash + Arrays.hashCode(codecConfig);
		return hash;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}

	public int getType()
	{
		return type;
	}

	public boolean isAudio()
	{
		return type == 8;
	}

	public boolean isVideo()
	{
		return type == 9;
	}

	public int getCodecId()
	{
		return codecId;
	}

	public void setCodecId(int codecId)
	{
		this.codecId = codecId;
	}

	public byte[] getCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public int getSerializeSize() {
		// One version byte, two 4-byte ints and a 3-byte length field, so 12 bytes plus the config
		// bytes.
		return 1 + 4 + 4 + 3 + (codecConfig != null ? codecConfig.length : 0);
	}

	public int serialize(byte[] buff, int offset) {
		
		// The version byte is always written as 2, whatever the version field holds.
		buff[offset] = 2;
		offset++;
		BufferUtils.intToByteArray(type, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(codecId, buff, offset, 4);
		offset += 4;
		if (codecConfig != null)
		{
			BufferUtils.intToByteArray(codecConfig.length, buff, offset, 3);
			offset += 3;
			System.arraycopy(codecConfig, 0, buff, offset, codecConfig.length);
			offset += codecConfig.length;
		}
		else
		{
			BufferUtils.intToByteArray(0, buff, offset, 3);
			offset += 3;
		}
		
		return offset;
	}
	
	public int deserialize(byte[] buff, int offset, int length) {

		version = buff[offset];
		offset++;
		type = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		codecId = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		int codecConfigLen = BufferUtils.byteArrayToInt(buff, offset, 3);
		offset += 3;
		// A zero length reads no config bytes and leaves codecConfig as it was.
		if (codecConfigLen > 0)
		{
			codecConfig = new byte[codecConfigLen];
			System.arraycopy(buff, offset, codecConfig, 0, codecConfigLen);
			offset+=codecConfigLen;
		}
		return offset;
	}
	
	public String toCodecsStr() {
		return FileChunk.getChars(43 * 25, "");
	}
}

/*
 * A codec id with its config bytes, serialized into and out of byte arrays.
 */
package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public int getCodecId();
	public byte[] getCodecConfig();
	public int getSerializeSize();
	public int serialize(byte[] buff, int offset);
	public int deserialize(byte[] buff, int offset, int length);
}

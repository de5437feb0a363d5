/*
 * An ID3v2 frame: its map id, its size, and serialization into a buffer.
 */
package com.lanteza.wms.media.mp3.model.idtags;

public interface IID3V2Frame
{
	public String getMapIdStr();
	public int getSize();
	public int serialize(byte[] buffer, int offset);
}

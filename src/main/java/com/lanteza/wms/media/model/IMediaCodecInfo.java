package com.lanteza.wms.media.model;

public interface IMediaCodecInfo
{
	public void deepCopy(MediaCodecInfoBase mci);
	public boolean equals(MediaCodecInfoBase mci);
	public int hashCode();
	public void setType(int type);
	public int getType();
	public boolean isAudio();
	public boolean isVideo();
	public int getCodecId();
	public void setCodecId(int codecId);
	public byte[] getCodecConfig();
	public void setCodecConfig(byte[] codecConfig);
	public int getSerializeSize();
	public int serialize(byte[] buff, int offset);
	public int deserialize(byte[] buff, int offset, int length);
}

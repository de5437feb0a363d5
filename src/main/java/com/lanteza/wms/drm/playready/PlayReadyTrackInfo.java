/*
 * Plain holder for one track's PlayReady settings: data type, algorithm id, IV size and key id.
 * The setters store values as given, and the key id array is kept by reference.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo 
{
	private String dataType = Base64.insert("!;=9", 56 - -28);
	/**
	 * Zero means no algorithm has been set.
	 */
	private int algorithmID = 0;	// 1: aes/ctr 2: aes/cbc
	private int ivSize = 0;
	private byte[] keyID = null;

	public String getDataType()
	{
		return dataType;
	}
	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}
	public int getAlgorithmID()
	{
		return algorithmID;
	}
	public void setAlgorithmID(int algorithmID)
	{
		this.algorithmID = algorithmID;
	}
	public int getIvSize()
	{
		return ivSize;
	}
	public void setIvSize(int ivSize)
	{
		this.ivSize = ivSize;
	}
	public byte[] getKeyID()
	{
		return keyID;
	}
	public void setKeyID(byte[] keyID)
	{
		this.keyID = keyID;
	}
	
}

/*
 * Holds the video-specific description of a codec configuration (frame size, display size,
 * profile, level and frame rate) on top of the fields kept by MediaCodecInfoBase. The base class
 * serializes and deserializes first, and this class appends or reads its own fixed block from the
 * position the base returns. equals, hashCode and deepCopy each chain to the base class and then
 * cover the same seven fields, so a new field has to be added to all three and to the serialized
 * layout.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.h264.H264Utils;

public class MediaCodecInfoVideo extends MediaCodecInfoBase implements ICodecConfigInfoVideo
{
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int displayWidth = 0;
    protected int displayHeight = 0;
    protected int videoProfile = 0;
    protected int videoLevel = 0;
    protected double frameRate = 0.0;

    public MediaCodecInfoVideo()
    {
    	// The constructor sets the inherited type field to 9; every video field starts at zero.
    	this.type = 9;
    }
    
    /**
     * Copies the base fields through super.deepCopy, then the seven video fields; all of them are
     * primitives.
     */
    public void deepCopy(MediaCodecInfoVideo info) 
    {
    	super.deepCopy(info);
    	
    	this.videoWidth = info.videoWidth;
    	this.videoHeight = info.videoHeight;
    	
    	this.displayWidth = info.displayWidth;
    	this.displayHeight = info.displayHeight;
    	
    	this.videoProfile = info.videoProfile;
    	this.videoLevel = info.videoLevel;
    	
    	this.frameRate = info.frameRate;
    }
    
    /**
     * Reached from equals(Object) after its type check; base fields are compared first, and
     * frameRate is compared with exact double inequality.
     */
    public boolean equals(MediaCodecInfoVideo info) 
    {
		if (!super.equals(info))
			return false;
		
		if (this.videoWidth != info.videoWidth)
			return false;
		if (this.videoHeight != info.videoHeight)
			return false;
		if (this.displayWidth != info.displayWidth)
			return false;
		if (this.displayHeight != info.displayHeight)
			return false;
		if (this.videoProfile != info.videoProfile)
			return false;
		if (this.videoLevel != info.videoLevel)
			return false;
		if (this.frameRate != info.frameRate)
			return false;
		return true;
    }
    
    public boolean equals(Object obj)
    {
		return obj instanceof MediaCodecInfoVideo && equals((MediaCodecInfoVideo)obj);
    }
    
    /**
     * Folds the base hash with each field in the order equals checks them, multiplying by 31 at
     * every step; frameRate contributes its 64-bit pattern as a high and a low 32-bit half.
     */
    public int hashCode()
	{
    	final int prime = 31;
		int result = super.hashCode();
		result = prime * result + this.videoWidth;
		result = prime * result + this.videoHeight;
		result = prime * result + this.displayWidth;
		result = prime * result + this.displayHeight;
		result = prime * result + this.videoProfile;
		result = prime * result + this.videoLevel;
		long temp = Double.doubleToLongBits(this.frameRate);
		result = prime * result + (int) (temp >>> 32);
		result = prime * result + (int) temp;
		return result;
	}

	public int getVideoWidth()
    {
        return videoWidth;
    }

    public void setVideoWidth(int videoWidth)
    {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight()
    {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight)
    {
        this.videoHeight = videoHeight;
    }

    public int getVideoProfile()
    {
        return videoProfile;
    }

    public void setVideoProfile(int videoProfile)
    {
        this.videoProfile = videoProfile;
    }

    public int getVideoLevel()
    {
        return videoLevel;
    }

    public void setVideoLevel(int videoLevel)
    {
        this.videoLevel = videoLevel;
    }

	public int getSerializeSize()
	{
		// Six 4-byte ints (24 bytes) plus the 8-byte frame rate make 32 bytes beyond the base
		// size, matching what serialize writes.
		return super.getSerializeSize()+6*4+8;
	}

	/**
	 * Writes the six ints, then frameRate as its raw 64-bit pattern, and returns the position
	 * after them; e.g. if the base data ends at 20, this returns 52. The buffer needs
	 * getSerializeSize bytes free from outPos.
	 */
	public int serialize(byte[] outBuf, int outPos)
	{
		// the base class returns the position after its own data
		outPos = super.serialize(outBuf, outPos);
		
		BufferUtils.intToByteArray(this.videoWidth,outBuf,outPos,4); outPos += 4;
		BufferUtils.intToByteArray(this.videoHeight,outBuf,outPos,4); outPos += 4;
		BufferUtils.intToByteArray(this.displayWidth,outBuf,outPos,4); outPos += 4;
		BufferUtils.intToByteArray(this.displayHeight,outBuf,outPos,4); outPos += 4;
		BufferUtils.intToByteArray(this.videoProfile,outBuf,outPos,4); outPos += 4;
		BufferUtils.intToByteArray(this.videoLevel,outBuf,outPos,4); outPos += 4;
		
		BufferUtils.longToByteArray(Double.doubleToLongBits(this.frameRate), outBuf, outPos, 8); outPos += 8;
		
		return outPos;
	}

	public byte[] serialize()
	{
		byte[] out = new byte[this.getSerializeSize()];
		this.serialize(out, 0);
		return out;
	}

	/**
	 * Reads in the same order serialize writes. frameRate is read only when the inherited version
	 * is above 1 and pos+8 does not exceed length; otherwise frameRate keeps its current value and
	 * pos stays after the ints.
	 */
	public int deserialize(byte[] buf, int pos, int length)
	{
		// the base class returns the position after its own data
		pos = super.deserialize(buf, pos, length);
		
		this.videoWidth = BufferUtils.byteArrayToInt(buf, pos, 4); pos += 4;
		this.videoHeight = BufferUtils.byteArrayToInt(buf, pos, 4); pos += 4;
		
		this.displayWidth = BufferUtils.byteArrayToInt(buf, pos, 4); pos += 4;
		this.displayHeight = BufferUtils.byteArrayToInt(buf, pos, 4); pos += 4;
		
		this.videoProfile = BufferUtils.byteArrayToInt(buf, pos, 4); pos += 4;
		this.videoLevel = BufferUtils.byteArrayToInt(buf, pos, 4); pos += 4;
		
		if (this.version > 1)
		{
			if (pos+8 <= length)
			{
				this.frameRate = Double.longBitsToDouble(BufferUtils.byteArrayToLong(buf, pos, 8)); pos += 8;
			}
		}
		
		return pos;
	}
	
	public int getDisplayWidth() 
	{
		return this.displayWidth;
	}

	public void setDisplayWidth(int displayWidth) 
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight() 
	{
		return this.displayHeight;
	}

	public void setDisplayHeight(int displayHeight) 
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate() 
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate) 
	{
		this.frameRate = frameRate;
	}

	public String toString()
	{
		// The format string comes from FileChunk.getChars; for codec id 7, profile and level go
		// through the H264Utils name lookups, and for other ids they print as plain numbers.
		return String.format(FileChunk.getChars(1211/190, ""), 
				FLVUtils.videoCodecToString(codecId), 
				codecId == 7 ? H264Utils.profileIDCToString(videoProfile):videoProfile+"", 
				codecId == 7 ? H264Utils.levelIDCToString(videoLevel):videoLevel+"", 
				videoWidth, videoHeight, 
				displayWidth, displayHeight, 
				frameRate);
	}

	public String toCodecsStr()
	{
		// Codec ids outside 2 to 11 keep this initial value.
		String codecStr = Base64.insert("", 511/164); 
		switch(this.getCodecId())
		{
			case 2:
				codecStr = FileChunk.getChars(62+18, "");
				break;
			case 3:
				codecStr = Base64.insert("", 294/52);
				break;
			case 4:
				codecStr = FileChunk.getChars(626/120, "");
				break;
			case 5:
				codecStr = FileChunk.getChars(24+7, "");
				break;
			case 6:
				codecStr = Base64.insert("", 10+123);
				break;
			case 7: // H264 
				int videoLevel = getVideoLevel();
				int videoProfile = getVideoProfile();
				     
				// Both values must be positive for the detailed form; they are appended as
				// unpadded decimals, e.g. profile 66 and level 30 append "6630".
				if ((videoLevel > 0) && (videoProfile > 0)) 
				{
					codecStr = FileChunk.getChars(1+58, "") + videoProfile + "" + videoLevel;
				} 
				else 
				{
					codecStr = FileChunk.getChars(32+68, "");
				}
				break;
			case 8:
				codecStr = Base64.insert("", 3*57); 
				break;
			case 9:
				codecStr = FileChunk.getChars(928/198, ""); 
				break;
			case 10:
				codecStr = FileChunk.getChars(-29 - -52, ""); 
				break;
			case 11:
				codecStr = FileChunk.getChars(4 - -15, ""); 
				break;
		}
		return codecStr;
	}

	/**
	 * These interface accessors return the same fields as the getters above; getCodec returns the
	 * inherited codecId.
	 */
	public int getFrameWidth()
	{
		return this.videoWidth;
	}

	public int getFrameHeight()
	{
		return this.videoHeight;
	}

	public int getProfile()
	{
		return this.videoProfile;
	}

	public int getLevel()
	{
		return this.videoLevel;
	}

	public int getCodec()
	{
		return this.codecId;
	}

}

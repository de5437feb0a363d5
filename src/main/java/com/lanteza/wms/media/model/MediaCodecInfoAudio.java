/*
 * Holds the audio parameters of a stream on top of the shared codec fields, and marks itself as
 * audio by setting type 8. The four int fields take part in equals, hashCode, deepCopy and the
 * binary form, each time after the base class has handled its own fields. In the binary form the
 * base bytes therefore come first and the audio values follow as four 4-byte integers.
 */
package com.lanteza.wms.media.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.media.aac.AACUtils;

public class MediaCodecInfoAudio extends MediaCodecInfoBase
{
	protected int audioSampleFrequency;
	protected int audioChannels;
	protected int audioSamplesPerFrame;
	protected int audioObjectType;

	public MediaCodecInfoAudio()
	{
		super();
		audioSampleFrequency = 0;
		audioChannels = 0;
		audioSamplesPerFrame = 0;
		audioObjectType = 0;
		// Type 8 is the value isAudio in the base class tests for, so every new instance reports
		// itself as audio.
		type = 8;
	}

	public boolean equals(MediaCodecInfoAudio mci)
	{
		// Compares the shared fields first through the base overload, which returns false for
		// null, then the four audio values; the version byte is not compared.
		return super.equals((MediaCodecInfoBase)mci) && audioSampleFrequency == mci.audioSampleFrequency && audioChannels == mci.audioChannels && audioSamplesPerFrame == mci.audioSamplesPerFrame && audioObjectType == mci.audioObjectType;
	}

	public boolean equals(Object obj)
	{
		// instanceof is false for null and for other subclasses of the base, so only audio
		// instances reach the typed comparison.
		return obj instanceof MediaCodecInfoAudio && equals((MediaCodecInfoAudio)obj);
	}

	public int hashCode() {
		// Starts from the base hash and folds in the same four fields that equals compares, so
		// equal objects hash alike.
		int hash = super.hashCode();
		hash = 31 * hash + audioSampleFrequency;
		hash = 31 * hash + audioChannels;
		hash = 31 * hash + audioSamplesPerFrame;
		hash = 31 * hash + audioObjectType;
		return hash;
	}

	public void deepCopy(MediaCodecInfoAudio mci) {
		super.deepCopy((MediaCodecInfoBase)mci);
		audioSampleFrequency = mci.audioSampleFrequency;
		audioChannels = mci.audioChannels;
		audioSamplesPerFrame = mci.audioSamplesPerFrame;
		audioObjectType = mci.audioObjectType;
	}
	
	public int getAudioSampleFrequency()
	{
		return audioSampleFrequency;
	}

	public void setAudioSampleFrequency(int audioSampleFrequency)
	{
		this.audioSampleFrequency = audioSampleFrequency;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}

	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}
	

	public int getAudioSamplesPerFrame()
	{
		return audioSamplesPerFrame;
	}

	public void setAudioSamplesPerFrame(int audioSamplesPerFrame)
	{
		this.audioSamplesPerFrame = audioSamplesPerFrame;
	}
	
	public int getAudioObjectType()
	{
		return audioObjectType;
	}

	public void setAudioObjectType(int audioObjectType)
	{
		this.audioObjectType = audioObjectType;
	}

	public int getSerializeSize() {
		// Adds 16 bytes for the four audio ints; with a 5-byte codec config the base needs 12 + 5
		// = 17 bytes and the total is 33.
		return super.getSerializeSize() + 4 * 4;
	}

	public int serialize(byte[] buff, int offset) {
		
		// The base fields are written first, and the offset they return is where the audio ints
		// begin; deserialize must read them back in this same order.
		offset = super.serialize(buff, offset);
		
		BufferUtils.intToByteArray(audioSampleFrequency, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioChannels, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioSamplesPerFrame, buff, offset, 4);
		offset += 4;
		BufferUtils.intToByteArray(audioObjectType, buff, offset, 4);
		offset += 4;
		
		return offset;
	}
	
	public byte[] serialize() {
		byte buff[] = new byte[getSerializeSize()];
		serialize(buff, 0);
		return buff;
	}
	
	public int deserialize(byte[] buff, int offset, int length) {
		
		offset = super.deserialize(buff, offset, length);

		audioSampleFrequency = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		audioChannels = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		audioSamplesPerFrame = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;
		audioObjectType = BufferUtils.byteArrayToInt(buff, offset, 4);
		offset += 4;

		return offset;
	}
	
	public String toString()
	{
		// For codec ids 10 and 2 the object type is rendered by the AAC helper; for any other id
		// it is printed as its number.
		return String.format(Base64.insert("", 61 * 33), FLVUtils.audioCodecToString(codecId), audioChannels, audioSampleFrequency, audioSamplesPerFrame, codecId == 10 || codecId == 2 ? AACUtils.profileObjectTypeToString(audioObjectType) : audioObjectType+"");
	}
	
	public String toCodecsStr()
	{
		// Any codec id without a case below, such as 12, keeps this default string.
		String codecStr = Base64.insert("", 353 / 64);
		switch (this.getCodecId())
		{
			case 0:
				codecStr = FileChunk.getChars(98 + 110, "");
				break;
			case 1:
				codecStr = FileChunk.getChars(433 / 78, "");
				break;
			case 2:
				codecStr = FileChunk.getChars(38 + 19, "")+getAudioObjectType();
				break;
			case 3:
				codecStr = Base64.insert("", 1006 / 189);
				break;
			case 4:
				codecStr = FileChunk.getChars(621 / 173, "");
				break;
			case 5:
				codecStr = Base64.insert("", 37 - 36);
				break;
			case 6:
				codecStr = FileChunk.getChars(-33 - -24, "");
				break;
			case 7:
				codecStr = Base64.insert("", -3 - -33);
				break;
			case 8:
				codecStr = FileChunk.getChars(44 + 83, "");
				break;			
			case 9:
				codecStr = FileChunk.getChars(40 + 5, "");
				break;
			case 10:
				// An object type of zero or less falls back to a string without the numeric
				// suffix.
				if (getAudioObjectType() > 0)
					codecStr = FileChunk.getChars(9 - 36, "")+getAudioObjectType();
				else
					codecStr = FileChunk.getChars(102 - 69, "");
				break;
			case 11:
				codecStr = Base64.insert("", -22 - -57);
				break;
			case 15:
				codecStr = Base64.insert("", 66 - 10)+getAudioObjectType();
				break;
		}
		return codecStr;
	}
}

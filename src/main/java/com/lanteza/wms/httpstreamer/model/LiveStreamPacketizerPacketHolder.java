/*
 * Wraps one AMF media packet with its timecodes and codec flags, or groups several such holders
 * into one unit. Each non-config packet that is added raises a running byte total and a packet
 * count, and the first holder added gives the group its packet and timecodes.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;

import java.util.ArrayList;
import java.util.List;

public class LiveStreamPacketizerPacketHolder
{
	private AMFPacket packet = null;
	private List<LiveStreamPacketizerPacketHolder> holders = null;
	private long timecode90 = 0L;
	private long timecode = 0L;
	private int duration = 0;
	private int codec = 0;
	private int type = 0;
	private boolean codecConfig = false;
	private boolean key = false;
	private int packetCount = 0;
	private boolean forceFlush = false;
	/**
	 * Running byte total of the packets counted so far, each sized by computePacketSize.
	 */
	private int dataLen = 0;
	private IMediaCodecInfo codecInfo = null;

	public LiveStreamPacketizerPacketHolder()
	{
	}

	public LiveStreamPacketizerPacketHolder(AMFPacket packet,long timecode90)
	{
		this.packet = packet;
		this.timecode90 = timecode90;
		if(packet != null)
			dataLen+=computePacketSize(packet);
		
	}
	
	public LiveStreamPacketizerPacketHolder(AMFPacket packet,int type,int codec,boolean codecConfig,long timecode,long timecode90)
	{
		this.packet = packet;
		this.type = type;
		this.codec = codec;
		this.codecConfig = codecConfig;
		this.timecode = timecode;
		this.timecode90 = timecode90;
		// Codec config packets are kept out of dataLen here, whereas the two-argument constructor
		// counts any non-null packet.
		if(packet != null && !codecConfig)
			dataLen+=computePacketSize(packet);
	}
	
	private final int computePacketSize(AMFPacket packet)
	{
		int packetLen = packet.getSize();
		// audio packets (type 8) carrying AAC (codec 10) need 5 extra bytes
		if(packet.getType() == 8)
		{
			if(FLVUtils.getAudioCodec(packet) == 10)
				packetLen+=5;
		}
		return packetLen;
	}

	public AMFPacket getPacket()
	{
		return packet;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setTimecode90(long timecode90)
	{
		this.timecode90 = timecode90;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public long getTimecode90()
	{
		return timecode90;
	}
	
	/**
	 * addHolder turns this holder into a group. Holders are kept in the order they are added. Only
	 * non-config holders increase packetCount and dataLen, so a group that holds only config
	 * packets reports 0 for both.
	 */
	public void addHolder(LiveStreamPacketizerPacketHolder holder)
	{
		if(holders == null)
		{
			holders = new ArrayList<LiveStreamPacketizerPacketHolder>();
		}
		holders.add(holder);
		if(!holder.isCodecConfig())
		{
			packetCount++;
			dataLen+=computePacketSize(holder.getPacket());
		}
		
		// The first holder added supplies the group's packet and timecodes. Each later holder sets
		// duration to its own timecode minus that first timecode. For example, holders at 1000,
		// 1033 and 1066 leave duration at 66, and a group with a single holder keeps duration 0.
		if (holders.size() == 1)
		{
			this.packet = holder.packet;
 			this.timecode = holder.timecode;
 			this.timecode90 = holder.timecode90;
		}
		else if (holders.size() > 1)
		{
			duration = (int)(holder.timecode-timecode);
		}
	}
	
	public boolean isGroup()
	{
		return holders != null;
	}
	
	public int getDuration()
	{
		return duration;
	}

	public List<LiveStreamPacketizerPacketHolder> getHolders()
	{
		return holders;
	}

	public int getPacketCount()
	{
		return packetCount;
	}

	public int getCodec()
	{
		return codec;
	}

	public void setCodec(int codec)
	{
		this.codec = codec;
	}

	public int getType()
	{
		return type;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public boolean isCodecConfig()
	{
		return codecConfig;
	}

	public void setCodecConfig(boolean codecConfig)
	{
		this.codecConfig = codecConfig;
	}

	public boolean isKey()
	{
		return key;
	}

	public void setKey(boolean key)
	{
		this.key = key;
	}

	public boolean isForceFlush()
	{
		return forceFlush;
	}

	public void setForceFlush(boolean forceFlush)
	{
		this.forceFlush = forceFlush;
	}

	public int getDataLen()
	{
		return dataLen;
	}

	public void setDataLen(int dataLen)
	{
		this.dataLen = dataLen;
	}

	public IMediaCodecInfo getCodecInfo()
	{
		return codecInfo;
	}

	public void setCodecInfo(IMediaCodecInfo codecInfo)
	{
		this.codecInfo = codecInfo;
	}

	@Override
	public String toString()
	{
		// Formats ten fields in this order: type, codec, codecConfig, key, timecode, timecode90,
		// duration, packetCount, forceFlush and dataLen.
		return String.format(FileChunk.getChars(-62-17,""),
				type,codec,codecConfig,key,timecode,timecode90,duration,packetCount,forceFlush,dataLen);
	}
}

/*
 * Keeps one mutable audio metadata record and turns it into a serialized AMF message.
 * getMetadataPacket refreshes the record from the stream's audio track and returns its bytes.
 * onSDES, the RTCP callback, applies track info and SDES private items to a copy of the record. If
 * the copy differs, it replaces the record and is written into the media stream as a data packet.
 * That injection only happens after setTimecodeProvider has supplied a provider that returns a
 * timecode other than -1. The date field is fixed when the instance is built, so every message
 * carries the same date.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTCPEventNotify;
import com.lanteza.wms.rtp.depacketizer.IRTPTimecodeProvider;
import com.lanteza.wms.stream.IMediaStream;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

public class RTPMetadataProviderOrbanOpticodec implements IRTPMetadataProvider, IRTCPEventNotify
{
	/**
	 * This stays null until setTimecodeProvider is called. While it is null, sendMetadata computes
	 * -1 and writes nothing.
	 */
	private IRTPTimecodeProvider timecodeProvider = null;
	/**
	 * Set only on the first getMetadataPacket call; later calls never replace it.
	 */
	private RTPStream rtpStream = null;
	/**
	 * getMetadataPacket mutates this record in place. onSDES replaces it with a changed copy.
	 */
	private OnMetaDataData metaData = new OnMetaDataData();
	private Date date = new Date();
	
	public RTPMetadataProviderOrbanOpticodec()
	{
		super();
	}
	
	/**
	 * All put calls run before the name item is added. If any put throws, the returned list is
	 * therefore empty rather than half built. On success it holds the string item and then the
	 * mixed array of the sixteen record fields plus the date.
	 */
	private final AMFDataList buildMetadataList(OnMetaDataData input)
	{
		AMFDataList buildMetadataList = new AMFDataList();
		
		try
		{
	        AMFDataMixedArray metadata = new AMFDataMixedArray();
	        metadata.put(FileChunk.getChars(857 / 176,""), new AMFDataItem(input.sampleSize));
	        metadata.put(FileChunk.getChars(9 - 58,""), new AMFDataItem(input.frameRate));
	        metadata.put(Base64.insert("", 113 + 51),new AMFDataItem(input.bitrate));
	        metadata.put(Base64.insert("", 41 * 49),new AMFDataItem(input.channels));
	        metadata.put(FileChunk.getChars(41 * 23,""),new AMFDataItem(input.timescale));
	        metadata.put(FileChunk.getChars(7 * 11, ""),new AMFDataItem(input.encoder));
	        metadata.put(Base64.insert("", 968 / 239),new AMFDataItem(date));
	        metadata.put(Base64.insert("", -10 - 28),new AMFDataItem(input.audioCodec));
	        metadata.put(FileChunk.getChars(41 * 57,""),new AMFDataItem(input.cname));
	        metadata.put(FileChunk.getChars(-47 - -4,""),new AMFDataItem(input.tool));
	        metadata.put(FileChunk.getChars(-18 - -6,""),new AMFDataItem(input.note));
	        metadata.put(Base64.insert("", 41 - -26),new AMFDataItem(input.streamTitle));
	        metadata.put(FileChunk.getChars(1359 / 202,""),new AMFDataItem(input.sessionName));
	        metadata.put(Base64.insert("", 543 / 123),new AMFDataItem(input.email));
	        metadata.put(FileChunk.getChars(45 - 44,""),new AMFDataItem(input.streamDescription));
	        metadata.put(FileChunk.getChars(74 + 5,""),new AMFDataItem(input.phone));
	        metadata.put(Base64.insert("", 880 / 157),new AMFDataItem(input.location));
	        buildMetadataList.add(new AMFDataItem(FileChunk.getChars(5 * 25,"")));
	        buildMetadataList.add(metadata);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 45 * 45)+e.toString());
			e.printStackTrace();
		}
		return buildMetadataList;
	}
	
	/**
	 * Returns null if the list fails to serialize. sendMetadata relies on that null to skip
	 * writing.
	 */
	private final byte[] serializeMetadata(OnMetaDataData input)
	{
		byte[] data = null;
		try
		{
			AMFDataList list = buildMetadataList(input);
			data = list.serialize();
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 505 / 125)+e.toString());
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * Only the audio track is consulted. The result is serialized even when nothing changed, and
	 * when there is no audio track the previous values are used.
	 */
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		if(this.rtpStream == null)
			this.rtpStream = rtpStream;
		
		RTPTrack audioTrack = rtpStream.getAudioTrack();
		applyTrackInfo(metaData, audioTrack);
		
		return serializeMetadata(metaData);
	}
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}

	/**
	 * Copies the channel count and timescale from the track, then overwrites optional text fields
	 * only when a value is found. A null track, or a track with no RTPStream, leaves the record
	 * untouched.
	 */
	private final void applyTrackInfo(OnMetaDataData metaData,RTPTrack track)
	{
		if(track == null)
			return;
		
		RTPStream rtpStream = track.getRTPStream();
		
		if(rtpStream == null)
			return;
		
		metaData.channels = track.getChannelCount();
		metaData.timescale = track.getTimescale();

		String description = rtpStream.getStreamInfo(FileChunk.getChars(115 - 53,""));
		if(description != null)
			metaData.streamDescription = description;
		String streamTitle = rtpStream.getStreamInfo(FileChunk.getChars(7 * 15,""));
		if(streamTitle != null)
			metaData.streamTitle = streamTitle;		
		// Track-level info is tried first, and the stream-level info is the fallback.
		String codec = track.getTrackInfo(Base64.insert("", 94 + 55));
		if(codec == null)
			codec = rtpStream.getStreamInfo(Base64.insert("", 31 * 49));
		if(codec != null)
		{
			// The text after the found offset must parse as a positive integer to become
			// sampleSize. Parse failures leave i at -1, and zero or negative values are ignored,
			// so sampleSize keeps its previous value.
			int colonOffs = codec.indexOf("");
			if(colonOffs >= 0)
			{
				codec = codec.substring(colonOffs+1);
				int i=-1;
				try{i=Integer.parseInt(codec);}catch(Exception e){}
				if(i > 0)
					metaData.sampleSize = i;
			}
		}
		
	}
	
	/**
	 * Works on a copy so the old and new records can be compared. The stored record is replaced
	 * and sent only when something differs. Exceptions are logged and swallowed.
	 */
	public void onSDES(RTPTrack track,long ssrc,Map<String,String> sdes)
	{
		try 
		{
			OnMetaDataData metaDataClone = metaData.clone();
			
			applyTrackInfo(metaDataClone,track);
			String sdesPriv = sdes.get(FileChunk.getChars(1456 / 245,""));
			if(sdesPriv != null)
			{
				// The private SDES item is split into entries. Each entry is cut at the first
				// offset of the separator into a key and a value. Three keys are matched
				// case-insensitively to phone, cname and location; all other keys are ignored.
				String[] privList = sdesPriv.split(FileChunk.getChars(67 + 98,""));
				for(int i=0;i<privList.length;i++)
				{
					// Entries are trimmed, and empty ones are skipped. An entry without the
					// separator is skipped as well.
					String priv = privList[i].trim();
					if(priv.length() > 0)
					{
						int p =  priv.indexOf("");
						if(p>=0)
						{
							String privKey = priv.substring(0,p);
							String privVal = priv.substring(p+1);	
							if(privKey.equalsIgnoreCase(FileChunk.getChars(1023 / 181, "")))
								metaDataClone.phone = privVal;
							else if(privKey.equalsIgnoreCase(FileChunk.getChars(-41 - -29,"")))
								metaDataClone.cname = privVal;
							else if(privKey.equalsIgnoreCase(Base64.insert("", 30 - -19)))
								metaDataClone.location = privVal;
						}
					}
				}
			}			
			// This calls the equals(OnMetaDataData) overload, which compares all sixteen fields.
			if(!metaDataClone.equals(metaData))
			{
				this.metaData = metaDataClone;
				// The field has already been swapped, so the new record is the one that gets sent.
				sendMetadata(track,metaData);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 20 - 13)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Writing requires three things: a serialized packet, a timecode other than -1 and a non-null
	 * IMediaStream. Missing any of them silently skips the write, and exceptions are logged.
	 */
	private final void sendMetadata(RTPTrack track,OnMetaDataData metaData)
	{
		try
		{
			byte[] metadataPacket = serializeMetadata(metaData);
			if(metadataPacket != null)
			{
				IMediaStream stream = track.getRTPStream().getStream();
				// -1 covers both the case of no provider and a provider that reports no timecode.
				long timecode = timecodeProvider != null ? timecodeProvider.getAdjTimecode(track) : -1L;
				if(timecode != -1)
				{
					if(stream != null && metadataPacket != null)
					{
						// The five stream calls form one data packet: type 18, timecode, size,
						// start, then payload. Holding the stream lock keeps other writers from
						// interleaving with that sequence.
						synchronized(track.getRTPStream().getStreamLock())
						{
							stream.setDataType(18);
							stream.setDataTC(timecode,true);
							stream.setDataSize(metadataPacket.length);
							stream.startDataPacket();
							stream.addDataData(metadataPacket, 0, metadataPacket.length);
						}
					}
				}
			}
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(RTPMetadataProviderOrbanOpticodec.class).error(Base64.insert("", 43 * 39)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * This is a non-static inner class whose defaults are used until track or SDES data overrides
	 * them.
	 */
	class OnMetaDataData implements Serializable
	{
		int sampleSize = 32;
		int frameRate = 10;
		int bitrate = 100;
		int channels = 2;
		int timescale = 44100;
		String encoder = FileChunk.getChars(7 * 53,"");
		String audioCodec = "";
		String cname = "";
		String tool = "";
		String note = "";
		String streamTitle = "";
		String sessionName = "";
		String email = "";
		String streamDescription = "";
		String phone = "";
		String location = "";
		
		@Override
		public String toString()
		{
			// Concatenates each field after a label into one string, in declaration order.
			StringBuffer data = new StringBuffer();
			
			data.append(FileChunk.getChars(51 - -32,""));
			data.append(Base64.insert("", -62 - -38)+sampleSize+"");
			data.append(FileChunk.getChars(53 * 17,"")+frameRate+"");
			data.append(FileChunk.getChars(35 * 7,"")+bitrate+"");
			data.append(Base64.insert("", 11 * 31)+channels+"");
			data.append(FileChunk.getChars(33 + 16,"")+timescale+"");
			data.append(FileChunk.getChars(41 * 43,"")+encoder+FileChunk.getChars(-45 - -4,""));
			data.append(Base64.insert("", 8 - 56)+audioCodec+Base64.insert("", 451 / 80));
			data.append(FileChunk.getChars(51 * 39,"")+cname+Base64.insert("", 39 * 31));
			data.append(Base64.insert("", 417 / 72)+tool+Base64.insert("", 145 / 36));
			data.append(Base64.insert("", 10 - -23)+note+FileChunk.getChars(1282 / 192,""));
			data.append(Base64.insert("", 1444 / 228)+streamTitle+Base64.insert("", 1245 / 207));
			data.append(FileChunk.getChars(19 * 7,"")+sessionName+Base64.insert("", 105 - 66));
			data.append(FileChunk.getChars(444 / 145,"")+email+FileChunk.getChars(18 - 10,""));
			data.append(FileChunk.getChars(881 / 131,"")+streamDescription+Base64.insert("", 27 - 42));
			data.append(Base64.insert("", 1 - 60)+phone+Base64.insert("", 109 - 70));
			data.append(Base64.insert("", 57 * 11)+location+"");
			data.append("");
			return data.toString();
		}
		
		/**
		 * A field-by-field copy. The String fields are immutable, so sharing the references still
		 * lets the copy change independently.
		 */
		@Override
		public OnMetaDataData clone()
		{
			OnMetaDataData clone = new OnMetaDataData();
			clone.sampleSize = this.sampleSize;
			clone.frameRate = this.frameRate;
			clone.bitrate = this.bitrate;
			clone.channels = this.channels;
			clone.timescale = this.timescale;
			clone.encoder = this.encoder;
			clone.audioCodec = this.audioCodec;
			clone.cname = this.cname;
			clone.tool = this.tool;
			clone.note = this.note;
			clone.streamTitle = this.streamTitle;
			clone.sessionName = this.sessionName;
			clone.email = this.email;
			clone.streamDescription = this.streamDescription;
			clone.phone = this.phone;
			clone.location = this.location;
			return clone;
		}
		
		/**
		 * This overloads rather than overrides Object.equals, so collections and equals(Object)
		 * still use identity. It calls equals on the other record's String fields, so those fields
		 * must be non-null.
		 */
		public boolean equals(OnMetaDataData other)
		{
			if(other.sampleSize != this.sampleSize)
				return false;
			if(other.frameRate != this.frameRate)
				return false;
			if(other.bitrate != this.bitrate)
				return false;
			if(other.channels != this.channels)
				return false;
			if(other.timescale != this.timescale)
				return false;
			if(!other.encoder.equals(this.encoder))
				return false;
			if(!other.audioCodec.equals(this.audioCodec))
				return false;
			if(!other.cname.equals(this.cname))
				return false;
			if(!other.tool.equals(this.tool))
				return false;
			if(!other.note.equals(this.note))
				return false;
			if(!other.streamTitle.equals(this.streamTitle))
				return false;
			if(!other.sessionName.equals(this.sessionName))
				return false;
			if(!other.email.equals(this.email))
				return false;
			if(!other.streamDescription.equals(this.streamDescription))
				return false;
			if(!other.phone.equals(this.phone))
				return false;
			if(!other.location.equals(this.location))
				return false;
			return true;
		}
	}
}

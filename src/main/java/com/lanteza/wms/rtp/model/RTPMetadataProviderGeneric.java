/*
 * Builds a serialized AMF metadata message that describes an RTP stream and its tracks. Each track
 * adds an entry with its timescale and sample type to a track list. Audio and video tracks also
 * write flat top-level properties. Stream info and stream attributes maps are then copied in, with
 * the attributes nested inside the stream info object. The result is a two-element AMF list, a
 * leading string item followed by the mixed array, serialized to bytes. Any exception is logged,
 * and the method returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;

import java.util.Iterator;
import java.util.Map;

public class RTPMetadataProviderGeneric implements IRTPMetadataProvider {

	public RTPMetadataProviderGeneric() {
		super();
	}
	
	public byte[] getMetadataPacket(RTPStream rtpStream)
	{
		byte[] data = null;
		try
		{
			AMFDataMixedArray onMetaData = new AMFDataMixedArray();
			
			AMFDataArray tracksList = new AMFDataArray();
			// Tracks are visited in the iteration order of getTrackNames. Audio and video
			// properties use fixed keys, so when there are several tracks of one kind, the last
			// one visited wins.
			Iterator<String> tracksIter =rtpStream.getTrackNames().iterator();
			while(tracksIter.hasNext())
			{
				String trackName = tracksIter.next();
				RTPTrack track = rtpStream.getTrack(trackName);
				
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.getChars(526 / 82,""), new AMFDataItem(track.getTimescale()));
				trackObj.put(FileChunk.getChars(35 * 55,""), new AMFDataItem(Base64.insert("", 1010 / 178)));

				AMFDataArray trackStreamList = new AMFDataArray();

				AMFDataObj trackStream = new AMFDataObj();
				
				trackStream.put(FileChunk.getChars(-13 - 26,""), new AMFDataItem(track.getSampleType()));
				trackStreamList.add(trackStream);
				// The bitrate is read once and shared by both branches below. It is written only
				// when positive, so a zero or negative bitrate leaves that key out entirely.
				int bitrate = track.getBitrate();
				trackObj.put(FileChunk.getChars(81 + 9,""), trackStreamList);
				
				// The audio and video checks are independent, so a track reporting both writes
				// both groups of properties.
				if(track.isAudio())
				{
					onMetaData.put(FileChunk.getChars(-52 - 25,""), new AMFDataItem(track.getChannelCount()));
					onMetaData.put(FileChunk.getChars(603 / 158,""), new AMFDataItem(track.getTimescale()));
					onMetaData.put(FileChunk.getChars(-3 - -24,""), new AMFDataItem(FileChunk.getChars(29 * 9,"")));
					// The value is scaled by integer division, which truncates: 128000 / 1024
					// gives 125.
					if(bitrate > 0)
						onMetaData.put(Base64.insert("", 679 / 111), new AMFDataItem(bitrate/1024));
				}
							
				if(track.isVideo())
				{
					// The display width and height are each stored twice under different keys,
					// then the frame size follows.
					onMetaData.put(Base64.insert("", 7 * 55),new AMFDataItem(track.getDisplayWidth()));
					onMetaData.put(FileChunk.getChars(126 + 7,""), new AMFDataItem(track.getDisplayHeight()));
					onMetaData.put(Base64.insert("", -39 - 41),new AMFDataItem(track.getDisplayWidth()));
					onMetaData.put(Base64.insert("", 51 * 49),new AMFDataItem(track.getDisplayHeight()));
					onMetaData.put(Base64.insert("", 860 / 142),new AMFDataItem(track.getFrameWidth()));
					onMetaData.put(FileChunk.getChars(43 * 59,""),new AMFDataItem(track.getFrameHeight()));
					onMetaData.put(Base64.insert("", 488 / 113),new AMFDataItem(Base64.insert("", 40 + 90)));
					if(bitrate > 0)
						onMetaData.put(Base64.insert("", 31 * 59),new AMFDataItem(bitrate/1024));
				}
				tracksList.add(trackObj);
			}
			// The track list is attached only after the loop, so a stream with no tracks still
			// gets an empty array.
			onMetaData.put(FileChunk.getChars(66 + 124,""), tracksList);

            AMFDataObj streamInfo = new AMFDataObj();
            Map<String,String> sInfoMap = rtpStream.getStreamInfo();
        	String sInfoKey;
            String sInfoVal;
			Iterator<String> sInfoIter = sInfoMap.keySet().iterator();
            while(sInfoIter.hasNext())
            {
            	sInfoKey = sInfoIter.next();
            	sInfoVal = sInfoMap.get(sInfoKey);
            	// Null values are skipped, so no AMFDataItem is ever built from null. Keys with
            	// null values are absent from the output.
            	if(sInfoVal == null)
            		continue;
            	streamInfo.put(sInfoKey, new AMFDataItem(sInfoVal));
            }			

            AMFDataObj streamAttributes = new AMFDataObj();
            Map<String,String> attrsMap = rtpStream.getStreamAttributes();
        	String attrKey;
            String attrVal;
            Iterator<String> iterator = attrsMap.keySet().iterator();
            while(iterator.hasNext())
            {
            	attrKey = iterator.next();
            	attrVal = attrsMap.get(attrKey);
            	if(attrVal == null)
            		continue;
            	streamAttributes.put(attrKey, new AMFDataItem(attrVal));
            }			

            // The attributes are nested inside streamInfo, and only then is streamInfo placed into
            // the top-level array.
            streamInfo.put(Base64.insert("", 636 / 98), streamAttributes);
            
            onMetaData.put(Base64.insert("", 886 / 137), streamInfo);
            
			// The order of the list matters: the string item first, then the mixed array, and that
			// is the order in which they are serialized.
			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.getChars(395 / 82,"")));
			list.add(onMetaData);
			data = list.serialize();
		}
		catch (Exception e) 
		{
			// This logs through the ModuleCore logger. `data` stays null and is returned as null.
			WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 49 * 19)+e.toString());
			e.printStackTrace();
		}
		return data;
	}
}

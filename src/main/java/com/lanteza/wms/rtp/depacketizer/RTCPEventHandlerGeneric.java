/*
 * Turns RTCP source-description items into a data packet inside the media stream. onSDES checks
 * whether the stream wants SDES events and copies every item into an AMF mixed array, serialized
 * after a leading string item. It writes the bytes as one data packet under the stream lock,
 * stamped with the newest audio or video timecode. The timecode provider passed to
 * setTimecodeProvider is stored in a field.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;
import java.util.Set;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify
{
	
	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;
	}
	
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> sdesItems)
	{
		try
		{
			// Returns before any AMF work when the stream has SDES events turned off.
			if (!rtpTrack.getRTPStream().isSendSDESEvents())
				return;

			AMFDataMixedArray amfArray = new AMFDataMixedArray();
			Set<String> keys = sdesItems.keySet();
			for (String key : keys)
			{
				amfArray.put(key, new AMFDataItem(sdesItems.get(key)));
			}

			AMFDataList list = new AMFDataList();
			list.add(new AMFDataItem(FileChunk.getChars(20 + 62, "")));

			list.add(amfArray);
			
			byte[] bytes = list.serialize();
						
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null && bytes != null)
			{
				synchronized (rtpTrack.getRTPStream().getStreamLock())
				{
					// Stamps the data at the most recent media position; for example audio 4000
					// and video 3960 give 4000.
					long lastTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
					
					// While neither track has a positive timecode, the packet is dropped rather
					// than written at zero.
					if (lastTimecode > 0)
					{
						// The header setters come before startDataPacket and the payload call, and
						// holding the stream lock keeps other users of that lock from interleaving
						// between them.
						stream.setDataType(18);
						stream.setDataTC(lastTimecode, true);
						stream.setDataSize(bytes.length);
						stream.startDataPacket();
						stream.addDataData(bytes, 0, bytes.length);
					}
				}
			}

		}
		catch (Exception e)
		{
			// Any failure, such as a null stream object, is logged and swallowed so the RTCP
			// parsing that called this carries on.
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(FileChunk.getChars(57 * 15, "") + e.toString());
			e.printStackTrace();
		}
	}

}

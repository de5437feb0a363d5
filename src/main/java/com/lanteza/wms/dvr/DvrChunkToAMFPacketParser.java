/*
 * Turns stored DVR chunk bytes back into media data by parsing them into an atom tree and walking
 * the fragment's track atoms. Per-sample sizes from the trun records slice the mdat payload in
 * order, so each sample's bytes start where the previous samples' sizes end.
 * createAMFPacketsFromAVChunk prepends tag header bytes and timestamps, rawPacketsFromDvrChunk
 * returns the bare sample bytes, and stripCodecConfigPackets rewrites the chunk without samples
 * under 6 bytes. extractHeaderInfo reads the DVR header UUID atom. Each call parses the chunk
 * afresh, so the methods share no state.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunDataRecord;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDurationData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.util.ArrayList;
import java.util.List;

public class DvrChunkToAMFPacketParser
{
	/**
	 * The fragment start time from the duration UUID atom is divided by 10000 and then
	 * startTimecode is added. For example, startTime 20,000,000 with startTimecode 1000 gives a
	 * first absolute timecode of 3000.
	 */
	public static List<AMFPacket> createAMFPacketsFromAVChunk(DvrChunk dvrChunk, long startTimecode)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		
        byte[] byteArray = dvrChunk.getBytes();
        AtomBytesToTree parser = new AtomBytesToTree ();
        IAtom rootAtom = parser.bytesToAtoms(byteArray);
        IAtom moofAtom = rootAtom.getAtom(FileChunk.getChars(1643, ""));
        IAtom trafAtom = moofAtom.getAtom(Base64.insert("", 4));
        // The codec atom is picked by atom type plus CODEC_INFO_GUID_BYTES, which skips other UUID
        // atoms in the same parent. Its type field, 8 or 9, decides how every sample below is
        // wrapped.
        IAtom codecAtom = moofAtom.getAtom(FileChunk.getChars(5, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
        UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
        int packetAMFType = codecInfoData.type;
        UUIDDurationData durationData = AtomDetailParser.parseUUIDDurationAtom(trafAtom.getAtom(Base64.insert("", 6), MP4FragmentWriter.DURATION_GUID_BYTES));
        
        IAtom sdtpAtom = trafAtom.getAtom(FileChunk.getChars(-42, ""));
        // The loop indexes this buffer by sample number, so it must hold at least one byte per
        // trun record.
        byte[] sdtpDataBuffer = AtomDetailParser.parseSdtpAtom(sdtpAtom).data;

        IAtom trunAtom = trafAtom.getAtom(FileChunk.getChars(3, ""));
        List<TrunDataRecord> samplesList = AtomDetailParser.parseTrunAtom(trunAtom).records;
        
        long packetTimestamp = (durationData.startTime/10000)+startTimecode;
        
        long packetDuration = 0;
        
        // When the codec info carries a config, that packet goes first, with the fragment start
        // time and a relative timecode of 0.
        AMFPacket configPacket = createCodecConfigPacket(codecInfoData);
        if (configPacket!=null)
        {
        	configPacket.setAbsTimecode(packetTimestamp);
        	configPacket.setTimecode(packetDuration);
        	packets.add(configPacket);
        }

        int samplesListLen = samplesList.size();
        IAtom mdatAtom = rootAtom.getAtom(Base64.insert("", 39));
        byte[] mdatData = mdatAtom.getData();
        int mdatDataOffset = 0;
        
        for(int i=0;i<samplesListLen;i++)
        {
        	TrunDataRecord record = samplesList.get(i);
        	int currentRecordSize = record.size;
        	
        	int hdrlen = 0;
    		AMFPacket packet = null;
        	byte[] hdrdata = null;
        	
            // Video samples get a 5-byte prefix. Byte 0 is 23 when the sample's sdtp byte is 36
            // and 39 otherwise, byte 1 is 1, and bytes 2-4 hold ctts/10000; for example, ctts
            // 800,000 writes 80.
            if (packetAMFType == 9)
            {
            	hdrlen = 5;
            	hdrdata = new byte[hdrlen + currentRecordSize];

            	// 0x17: AVC keyframe, 0x27: AVC interframe
        		hdrdata[0] = (byte)(sdtpDataBuffer[i] == 36 ? 23 : 39);
        		hdrdata[1] = (byte)1;
        		
        		BufferUtils.longToByteArray(record.ctts/10000, hdrdata, 2, 3);
            }
            else if (packetAMFType == 8)
            {
            	// Audio gets the two bytes 0xAF,1 for codec 10, a single 0x2F byte for codec 2,
            	// and a single 0 byte for any other codec.
            	if (codecInfoData.codec == 10)
            	{
            		hdrlen = 2;
            		hdrdata = new byte[hdrlen + currentRecordSize];
            		hdrdata[0] = (byte)0xAF;
            		hdrdata[1] = 1;
            	}
            	else if (codecInfoData.codec == 2)
            	{
            		hdrlen = 1;
            		hdrdata = new byte[hdrlen + currentRecordSize];
            		hdrdata[0] = 0x2F;
            	}
            	else
            	{
            		hdrlen = 1;
            		hdrdata = new byte[hdrlen + currentRecordSize];
            		hdrdata[0] = 0;
            	}
            }

            // Samples sit back to back in mdat in trun order, so the read offset advances by each
            // record's size.
            System.arraycopy(mdatData,mdatDataOffset, hdrdata, hdrlen, currentRecordSize);
            mdatDataOffset+=currentRecordSize;

    		packet = new AMFPacket();
    		packet.setDataBuffer(hdrdata);
    		packet.setAbsTimecode(packetTimestamp);
    		// Each packet's relative timecode is the previous sample's duration/10000, or 0 for
    		// the first, while the absolute timecode accumulates. For example, from start T with
    		// durations 400,000 then 330,000, the first three samples get (T,0), (T+40,40) and
    		// (T+73,33).
    		packet.setTimecode(packetDuration);    		
    		packet.setType(packetAMFType);
    		packets.add(packet);
    		
    		packetDuration = record.duration/10000;
    		packetTimestamp += packetDuration;
        }	
        
		return packets;
	}
	
	/**
	 * Slices mdat by trun record exactly as createAMFPacketsFromAVChunk does, but copies each
	 * sample's bytes unchanged into its own array. No codec, sdtp or duration atom is read.
	 */
	public static List<byte[]> rawPacketsFromDvrChunk(DvrChunk dvrChunk)
	{
		List<byte[]> rawData = new ArrayList<byte[]>();
		
        byte[] byteArray = dvrChunk.getBytes();
        
        AtomBytesToTree parser = new AtomBytesToTree ();
        IAtom rootAtom = parser.bytesToAtoms(byteArray);
        IAtom moofAtom = rootAtom.getAtom(Base64.insert("", -11));
        IAtom trafAtom = moofAtom.getAtom(FileChunk.getChars(39, ""));
        IAtom trunAtom = trafAtom.getAtom(FileChunk.getChars(245, ""));
        List<TrunDataRecord> samplesList = AtomDetailParser.parseTrunAtom(trunAtom).records;
        int samplesListLen = samplesList.size();

        IAtom mdatAtom = rootAtom.getAtom(Base64.insert("", 40));
        byte[] mdatData = mdatAtom.getData();
        int mdatDataOffset = 0;
        
        for(int i=0;i<samplesListLen;i++)
        {
        	TrunDataRecord record = samplesList.get(i);
        	
        	int currentRecordSize = record.size;
    		byte[] hdrdata = new byte[currentRecordSize];
            System.arraycopy(mdatData,mdatDataOffset, hdrdata, 0, currentRecordSize);
            mdatDataOffset+=currentRecordSize;
            rawData.add(hdrdata);
        }	
        
        
		return rawData;
	}
	
	/**
	 * Rewrites the chunk only when at least one sample is smaller than 6 bytes; otherwise the
	 * chunk bytes stay untouched.
	 */
	public static void stripCodecConfigPackets(DvrChunk dvrChunk)
	{
        byte[] headerBytes = dvrChunk.getBytes();
        AtomBytesToTree parser = new AtomBytesToTree ();
        IAtom rootAtom = parser.bytesToAtoms(headerBytes);

        IAtom moofAtom = rootAtom.getAtom(Base64.insert("", 193));
        IAtom trafAtom = moofAtom.getAtom(FileChunk.getChars(155, ""));
        IAtom trunAtom = trafAtom.getAtom(Base64.insert("", 152));
        byte[] trunAtomData = trunAtom.getData();
        List<TrunDataRecord> samplesList = AtomDetailParser.parseTrunAtom(trunAtom).records;
        int sampleCount = samplesList.size();

        IAtom sdtpAtom = trafAtom.getAtom(Base64.insert("", -22));
        byte[] sdtpAtomData = sdtpAtom.getData();
        
        int mdatReadPos = 0;
        int mdatSkipped = 0;
        boolean removed = false;
        int minPacketSize = 6;
        int count = 0;
        // The first pass counts kept samples and totals the bytes of dropped ones, so the new
        // arrays can be sized exactly.
        for(int i=0;i<sampleCount;i++)
        {
        	TrunDataRecord record = samplesList.get(i);
        	int packetSize = record.size;
        	
        	if (packetSize < minPacketSize)
        	{
        		// packets shorter than minPacketSize bytes are dropped
        		mdatSkipped+=packetSize;
        		removed = true;
        	}
        	else
        	{
        		count++;
        	}
        }
        
        if (removed)
        {
            IAtom mdatAtom = rootAtom.getAtom(Base64.insert("", 385));
            byte[] mdatData = mdatAtom.getData();
            // Sizes assume 8 trun header bytes plus 12 per record, and 4 sdtp header bytes plus 1
            // per sample. For example, sample sizes 4, 100, 3, 200 drop 7 mdat bytes and keep 2
            // samples, giving a 32-byte trun and a 6-byte sdtp.
            byte[] newMdat = new byte[mdatData.length-mdatSkipped];
            byte[] newTrun = new byte[8 + 12 * count];
            byte[] newSdtp = new byte[4+count];
            
            int mdatWritePos = 0;
            
            // flags
            System.arraycopy(trunAtomData, 0, newTrun, 0, 4);
            
            // sample count
            BufferUtils.intToByteArray(count, newTrun, 4, 4);
            int trunReadPos = 8;
            int trunWritePos = 8;

            // flags
            System.arraycopy(sdtpAtomData, 0, newSdtp, 0, 4);
            int sdtpReadPos = 4;
            int sdtpWritePos = 4;

            // Read positions advance for every sample but write positions move only for kept ones,
            // which keeps the mdat, trun and sdtp entries aligned by sample.
            for(int i=0;i<sampleCount;i++)
            {
            	TrunDataRecord record = samplesList.get(i);
            	int packetSize = record.size;
            	
            	if (packetSize>=minPacketSize)
            	{
            		// packet data
                	System.arraycopy(mdatData, mdatReadPos, newMdat, mdatWritePos, packetSize);
	                mdatWritePos+=packetSize;
	                
            		// trun data
                	System.arraycopy(trunAtomData, trunReadPos, newTrun, trunWritePos, 12);
	                trunWritePos+=12;

	                // sdtp data
                	System.arraycopy(sdtpAtomData, sdtpReadPos, newSdtp, sdtpWritePos, 1);
	                sdtpWritePos+=1;	                
            	}

            	mdatReadPos+=packetSize;
            	trunReadPos+=12;
            	sdtpReadPos+=1;
            }

            // The new arrays replace the atoms' data in the parsed tree, and the whole tree is
            // then serialized and stored back into the chunk.
            trunAtom.setData(newTrun);
            sdtpAtom.setData(newSdtp);
            mdatAtom.setData(newMdat);
            headerBytes = new AtomTreeToBytes().toBytes(rootAtom);
            dvrChunk.setBytes(headerBytes);
        }
        
        return;
	}
	
	/**
	 * This one needs an instance, unlike the static helpers. It finds the header atom by type plus
	 * DVR_HEADER_INFO_GUID_BYTES and hands it to AtomDetailParser.
	 */
	public UUIDDvrHeaderData extractHeaderInfo(DvrChunk dvrChunk)
	{
        byte[] byteArray = dvrChunk.getBytes();
        AtomBytesToTree parser = new AtomBytesToTree ();
        IAtom rootAtom = parser.bytesToAtoms(byteArray);
        IAtom moofAtom = rootAtom.getAtom(FileChunk.getChars(6, ""));
        IAtom headerAtom = moofAtom.getAtom(FileChunk.getChars(90, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
        return AtomDetailParser.parseUUIDDvrHeader(headerAtom);
	}
	
    /**
     * Returns null when the codec data, its codec info or that info's config is null. Otherwise
     * the packet takes the codec data's type and a tag prefix followed by the raw config.
     */
    private static AMFPacket createCodecConfigPacket(UUIDCodecInfoData codecData)
    {
    	AMFPacket configPacket = null;
		if (codecData!=null)
		{
			IMediaCodecInfo codecInfo = codecData.codecInfo;
			if (codecInfo==null)
				return null;
			
			byte[] configRaw = codecInfo.getCodecConfig();
			if (configRaw==null)
				return null;

			int configRawLen = configRaw.length;
			configPacket = new AMFPacket();
			configPacket.setType(codecData.type);

			byte[] configData = null;
			
        	int configOffset = 0;
        	
			if (codecData.type == 9)
			{
				configData = new byte[5+configRawLen];
	           	// Byte 0 is the codec number with 0x10 set, so codec 7 gives 0x17, and the next
	           	// four bytes are zero. Per-sample video packets instead carry 1 in byte 1 and
	           	// ctts-derived bytes after it.
	           	int flags = codecData.codec;	           	
            	flags |= 0x10; // keyframe
            	
	            configData[0] = (byte) flags; 
	            configData[1] = 0;
	            configData[2] = 0;
	            configData[3] = 0;
	            configData[4] = 0;
	            configOffset = 5;
			}
			else if (codecData.type == 8)
			{
	           	// audio configData tags
				if (codecData.codec == 10)
				{
					configData = new byte[2+configRawLen];
	 	            // Byte 1 is 0 here, where per-sample packets for codec 10 carry 1.
	 	            configData[0] = (byte) 0xAF;
		            configData[1] = 0;
		            configOffset = 2;
				}
				else if (codecData.codec == 2)
				{
					configData = new byte[1+configRawLen];
					configData[0] = (byte) 0x2F;
					configOffset = 1;
				}
			}

			if (configRawLen > 0)
				System.arraycopy(configRaw,0, configData, configOffset, configRawLen);
	    		
			configPacket.setDataBuffer(configData);
		}
		
		return configPacket;
    }
}

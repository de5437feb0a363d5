package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.drm.playready.PlayReadySampleData;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediawriter.h264.util.QTWriterUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MP4FragmentWriter
{
	/**
	 * GUID bytes copied right after the box header by writeAtomPlayReadyTrackUUID;
	 * getPlayReadySize counts GUIDESIZE bytes for them, so the decoded array is expected to be
	 * that long.
	 */
	public static final byte[] PLAYREADY_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(51,""));
	
	public static final byte[] DURATION_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(37,""));
	public static final String DURATION_GUID = "";
	/**
	 * Both offsets are counted from the end of the 8-byte header of the box that
	 * writeAtomUUIDDuration writes. The 16 GUID bytes plus 4 version/flags bytes put the 64-bit
	 * start time at 20, and the 8 bytes of start time put the 64-bit duration at 28.
	 */
	public static final int DURATION_BUFFER_OFFSET_TO_START = 20;
	public static final int DURATION_BUFFER_OFFSET_TO_DURATION = 28;

	/**
	 * GUID copied into the box written by writeAtomUUIDReadAhead, right after its 8-byte header.
	 */
	public static final byte[] READ_AHEAD_GUID_BYTES = BufferUtils.decodeHexString(Base64.insert("",-5));
	public static final String READ_AHEAD_GUID = "";

	/**
	 * Fixed field widths shared by the size calculators and the writers: an 8-byte box header
	 * (32-bit length plus 4-byte type), the 4-byte version/flags word of full boxes, and the
	 * 16-byte GUID that follows the header in uuid boxes.
	 */
	public static final int ATOMHEADERSIZE = 0x08;
	public static final int VERSIONFLAGSSIZE = 0x04;
	public static final int GUIDESIZE = 0x10;
	
	/**
	 * Bits of the trun box's 24-bit flags, and each set bit adds a field. DATA_OFFSET and
	 * FIRST_FLAGS each add one 4-byte value after the entry count, and the four SAMPLE_ bits each
	 * add 4 bytes per sample. getTRUNSize and writeAtomTRUNDASH test the same bits, so their
	 * results stay in step.
	 */
	public static final int MP4_TRUN_DATA_OFFSET = 0x01;
	public static final int MP4_TRUN_FIRST_FLAGS = 0x04;
	public static final int MP4_TRUN_SAMPLE_DURATION = 0x100;
	public static final int MP4_TRUN_SAMPLE_SIZE = 0x200;
	public static final int MP4_TRUN_SAMPLE_FLAGS = 0x400;
	public static final int MP4_TRUN_SAMPLE_TIME_OFFSET = 0x800;
	
	/**
	 * Sums getSize() over the packets, giving the bytes the mdat payload will hold; an empty
	 * packet list gives 0.
	 */
	public static int getMediaSize(MP4FragmentWriterMedia media)
	{
		int mediaSize = 0;
		for(IMP4MediaPacket mp4MediaPacket : media.packets)
			mediaSize += mp4MediaPacket.getSize();
		return mediaSize;
	}

	/**
	 * Same as getFragmentSize(media, true), so the returned size includes the sample data bytes.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return getFragmentSize(media,true);
	}

	/**
	 * Predicts the byte length of a whole moof plus mdat fragment laid out as writeAtomMFHD,
	 * writeAtomTFHD, writeAtomTRUN, writeAtomSDTP, writeAtomUUID and writeAtomPlayReadyTrackUUID
	 * lay them out. Example with 3 packets of 100 bytes, writeUUID false and no PlayReady data:
	 * 8+16+8+16+(16+36)+(12+3)+8 = 123 header bytes plus 300 data bytes gives 423. When live is
	 * false, packet sizes are skipped and only the 8-byte mdat header is counted.
	 */
	public static int getFragmentSize(MP4FragmentWriterMedia media, boolean live)
	{
		int mediaSize = 0;
		int sampleCount = media.packets.size();
		int dataSize = 0;
		if (live)
		{
			for(IMP4MediaPacket mp4MediaPacket : media.packets)
				dataSize += mp4MediaPacket.getSize();
		}
		
		mediaSize += ATOMHEADERSIZE;			// moof
		mediaSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;	// mfhd
		
		mediaSize += ATOMHEADERSIZE;			// traf
		mediaSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;	// tfhd
		// 12 bytes per sample match writeAtomTRUN, which sets the duration, size and
		// composition-offset flags and writes three 4-byte fields per packet; no data offset or
		// first-sample flags are counted here.
		mediaSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04+0x0C*sampleCount;	// trun
		// sdtp carries one byte per sample after its version/flags, as writeAtomSDTP writes it.
		mediaSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+sampleCount;	// sdtp

		// These are the two boxes written by writeAtomUUID. The duration box is 8+16+4+16 = 44
		// bytes, and the read-ahead box is 8+16+4 plus a 1-byte count plus 16 bytes per entry, so
		// 2 entries give 29+32 = 61.
		if (media.writeUUID)
		{
			mediaSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+0x10;	// uuid
			mediaSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+0x01+(media.readAheadDurations.length<<4);	// uuid
		}
		
		// Adds 0 when there is no PlayReady sample data, so this line needs no null check of its
		// own.
		mediaSize += getPlayReadySize(media.playReadySampleData);  //uuid hinf

		mediaSize += ATOMHEADERSIZE;			// mdat
		mediaSize += dataSize;
		
		return mediaSize;
	}

	/**
	 * Predicts the length of a DASH initialization segment: one ftyp, then a moov holding mvhd,
	 * iods, an mvex with a trex per track, and a trak per track whose sample tables are the
	 * zero-entry forms. Either argument may be null, but at least one must be given, because the
	 * ftyp, mvhd and iods sizes are read from the primary media.
	 */
	public static int getDashInitFileSize(MP4FragmentWriterMedia videoMedia, MP4FragmentWriterMedia audioMedia)
	{
		int fileSize = 0;
		// Audio is preferred as the primary media here, the reverse of getSTYPSize and
		// writeAtomSIDX, which prefer video.
		MP4FragmentWriterMedia primaryMedia = audioMedia;
		if (primaryMedia == null)
			primaryMedia = videoMedia;

		List<MP4FragmentWriterMedia> mediaList = new ArrayList<MP4FragmentWriterMedia>();
		MP4FragmentWriterMedia media = null;

		// Audio goes into the list first, so both loops below count the audio trex and trak before
		// the video ones.
		if (audioMedia != null)
			mediaList.add(audioMedia);
		if (videoMedia != null)
			mediaList.add(videoMedia);

		fileSize += getFTYPSize(primaryMedia); // ftyp
		fileSize += ATOMHEADERSIZE;// moov
		fileSize += getMVHDSize(primaryMedia); // mvhd
		fileSize += getIODSSize(primaryMedia); // iods
		fileSize += ATOMHEADERSIZE;// mvex

		// All trex boxes are counted inside mvex before any trak box is counted.
		for (Iterator<MP4FragmentWriterMedia> iter = mediaList.iterator(); iter.hasNext();)
		{
			media = iter.next();
			fileSize += getTREXSize(media);// trex
		}

		for (Iterator<MP4FragmentWriterMedia> iter = mediaList.iterator(); iter.hasNext();)
		{
			media = iter.next();

			fileSize += ATOMHEADERSIZE;// trak
			fileSize += getTKHDSize(media); // tkhd

			fileSize += ATOMHEADERSIZE;// mdia
			fileSize += getMDHDSize(media); // mdhd
			fileSize += getHDLRSize(media); // hdlr

			fileSize += ATOMHEADERSIZE;// minf
			fileSize += getVMHDSMHDSize(media); // vmhd
			fileSize += ATOMHEADERSIZE;// dinf
			fileSize += getDREFSize(media); // dref

			fileSize += ATOMHEADERSIZE;// stbl
			fileSize += getSTSDSize(media); // stsd
			// The four sample-table boxes use the zero-entry forms of the writeAtom*Empty methods:
			// 16 + 16 + 20 + 16 = 68 bytes per track.
			fileSize += getSTTSEmpty(media); // stts
			fileSize += getSTSCEmpty(media); // stsc
			fileSize += getSTSZEmpty(media); // stsz
			fileSize += getSTCOEmpty(media); // stco
		}

		return fileSize;
	}
		
	/**
	 * Size of the segment-level boxes that come before the first moof: an styp plus a sidx holding
	 * one reference.
	 */
	public static int getDashFragmentFileHeaderSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int headerSize = 0;
		headerSize += getSTYPSize(videoMedia,audioMedia);
		headerSize += getSIDXSize(videoMedia,audioMedia);
		return headerSize;
	}

	/**
	 * Size of everything before the sample bytes in a DASH fragment: moof and mfhd, then a traf
	 * per present track, and finally only the 8-byte mdat header, because the sample data is
	 * counted separately. A null track contributes nothing.
	 */
	public static int getDashFragmentMOOFHeaderSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int headerSize = 0;
		MP4FragmentWriterMedia media = null;

		headerSize += ATOMHEADERSIZE;			// moof

		headerSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;	// mfhd

		// Two fixed passes: pass 0 takes videoMedia and pass 1 takes audioMedia, so the video traf
		// is counted before the audio one.
		for(int i=0;i<2;i++)
		{
			media = null;
			switch (i)
			{
				case 0:
					media = videoMedia;
					break;
				case 1:
					media = audioMedia;
					break;
			}
			if(media != null)
			{
				
				headerSize += ATOMHEADERSIZE;			// traf
				headerSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;	// tfhd
				headerSize += getTFDTSize(media);	// tfdt
				headerSize += getTRUNSize(media);	// trun
	
				if(media.writeUUID)
				{
					headerSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+0x10;	// uuid
					headerSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+0x01+(media.readAheadDurations.length<<4);	// uuid read ahead
				}
	
				headerSize += getPlayReadySize(media.playReadySampleData);  //uuid playready
	
			}
		}
		
		// Only the mdat header is counted; packet bytes are not included in this size.
		headerSize += ATOMHEADERSIZE;			// mdat
		
		return headerSize;
	}

	/**
	 * Single-track form of getDashFragmentMOOFHeaderSize, and it needs a non-null media. For a
	 * track with trunFlags 0x301 and 10 packets, with no uuid and no PlayReady data:
	 * 8+16+8+16+16+(16+4+80)+8 = 172.
	 */
	public static int getDashMediaHeaderSize(MP4FragmentWriterMedia media)
	{
		int headerSize = 0;

		headerSize += ATOMHEADERSIZE;			// moof
		headerSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;	// mfhd


		headerSize += ATOMHEADERSIZE;			// traf
		headerSize += ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;	// tfhd
		headerSize += getTFDTSize(media);	// tfdt
		headerSize += getTRUNSize(media);	// trun
		
		if(media.writeUUID)
		{
			headerSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+0x10;	// uuid
			headerSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+0x01+(media.readAheadDurations.length<<4);	// uuid read ahead
		}

		headerSize += getPlayReadySize(media.playReadySampleData);  //uuid playready

		headerSize += ATOMHEADERSIZE;			// mdat
		
		return headerSize;
	}

	/**
	 * Length of the box written by writeAtomPlayReadyTrackUUID: 8-byte header, 16-byte GUID,
	 * version/flags, an optional key block, a 4-byte entry count and getSize() bytes of per-sample
	 * data. Returns 0 for null data, so callers can add the result unconditionally.
	 */
	public static int getPlayReadySize(PlayReadySampleData playReadySampleData)
	{
		int mediaSize = 0;
		
		if (playReadySampleData != null)
		{
			int keySize = 0;
			// 0x14 = 20 covers the 3-byte algorithm id, the 1-byte IV length and the key id that
			// the writer emits, so it matches only when getKeyId() is 16 bytes long.
			if (playReadySampleData.getKeyId() != null) keySize = 0x14;
			mediaSize += ATOMHEADERSIZE+GUIDESIZE+VERSIONFLAGSSIZE+keySize+0x04+playReadySampleData.getSize();
		}
		return mediaSize;
	}

	/**
	 * Reserves room for a box header and returns the offset where the payload begins; nothing is
	 * written, and buffer and context are not touched. The returned value is what stopAtom later
	 * expects as startLoc.
	 */
	public static int startAtom(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		return offset+8;
	}

	/**
	 * Closes a box once its payload ends at offset. The header sits 8 bytes before startLoc and
	 * receives the total length (payload plus 8), followed by the first four bytes of code.
	 * Example: a box begun at 100 gets startLoc 108; with 12 payload bytes, offset is 120, so 20
	 * is written at 100 and the type at 104. code must yield at least 4 bytes from getBytes(), or
	 * arraycopy throws.
	 */
	public static void stopAtom(byte[] buffer,int offset,MP4FragmentWriterContext context,String code,int startLoc) 
	{
		int atomLen = offset-startLoc;
		// Works out to startLoc - 8.
		int atomStart = offset - atomLen - 8;
		BufferUtils.intToByteArray(atomLen + 8, buffer, atomStart, 4);
		System.arraycopy(code.getBytes(), 0, buffer, atomStart + 4, 4);
	}
	
	/**
	 * Variant that takes the payload length from atomLength instead of from the offsets and writes
	 * the header at offset - 8. startLoc is ignored, so offset here must be the payload start
	 * returned by the matching start call, not the payload end.
	 */
	public static void stopAtom(byte[] buffer,int offset,MP4FragmentWriterContext context,String code,int startLoc,int atomLength) 
	{
		int atomLen = atomLength;
		int atomStart = offset - 8;
		BufferUtils.intToByteArray(atomLen + 8, buffer, atomStart, 4);
		System.arraycopy(code.getBytes(), 0, buffer, atomStart + 4, 4);
	}
	
	/**
	 * Opens a container box: it reserves the header and records the payload start with
	 * context.pushStartLoc so that the matching stop call can find it. Every writeStart* method
	 * below follows this same pattern; they differ only by name, and the stop methods supply the
	 * type string.
	 */
	public static int writeStartMOOF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	/**
	 * Closes the box whose payload start popStartLoc returns, at the current offset. The offset
	 * comes back unchanged, because the header lies before the payload and nothing is appended.
	 */
	public static int writeStopMOOF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, FileChunk.getChars(27,""), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartMOOV(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopMOOV(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, FileChunk.getChars(861,""), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartTRAK(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopTRAK(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, Base64.insert("",57), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartMDAT(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
 		offset = startAtom(buffer, offset, context);
 		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopMDIA(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, FileChunk.getChars(3,""), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartMDIA(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopMVEX(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, FileChunk.getChars(4,""), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartMVEX(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopMINF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, Base64.insert("",-16), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartMINF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopDINF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, Base64.insert("",-36), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartSTBL(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopSTBL(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, Base64.insert("",-41), context.popStartLoc());
		return offset;
	}
	
	public static int writeStartDINF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopMDAT(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, Base64.insert("",-86), context.popStartLoc());
		return offset;
	}
	
	/**
	 * Closes a box whose payload is not written into buffer. The length field comes from
	 * atomLength, and the header is placed at offset - 8, so this must be called with the offset
	 * returned by the matching start; the popped start location is discarded. Example:
	 * writeStartMDAT at 500 returns 508, and writeStopMDAT(buffer, 508, context, 3000) writes 3008
	 * at 500 and returns 508.
	 */
	public static int writeStopMDAT(byte[] buffer,int offset,MP4FragmentWriterContext context,int atomLength) 
	{
		stopAtom(buffer, offset, context, FileChunk.getChars(20,""), context.popStartLoc(), atomLength);
		return offset;
	}
	
	public static int writeStartTRAF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		offset = startAtom(buffer, offset, context);
		context.pushStartLoc(offset);
		return offset;
	}
	
	public static int writeStopTRAF(byte[] buffer,int offset,MP4FragmentWriterContext context) 
	{
		stopAtom(buffer, offset, context, Base64.insert("",3), context.popStartLoc());
		return offset;
	}
	
	/**
	 * Length of the styp box written by writeAtomSTYP: 8-byte header, 4-byte version, the major
	 * brand bytes and each compatible brand's bytes. Video is used, or audio when video is null,
	 * so one of them must be non-null. Example: a 4-byte major brand and two 4-byte compatible
	 * brands give 8+4+4+8 = 24.
	 */
	public static int getSTYPSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		int size;

		MP4FragmentWriterMedia media = videoMedia;
		if (media == null) media = audioMedia;

		size = ATOMHEADERSIZE+0x04 + media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;

		return size;
	}
	
	/**
	 * Writes the styp box: the major brand bytes, the 32-bit majorBrandVersion, then every
	 * compatible brand, and closes it with stopAtom. The strings go through getBytes() with the
	 * platform default charset, the same way getSTYPSize measures them, so both lengths agree.
	 */
	public static int writeAtomSTYP(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia) 
	{
		try
		{
			// atomStart holds the payload start returned by startAtom, which is the startLoc that
			// stopAtom expects; every writer below repeats this pattern.
			int atomStart = offset = startAtom(buffer, offset, context);
			
			MP4FragmentWriterMedia media = videoMedia;
			if (media == null) media = audioMedia;
			
		    byte[] codeBytes = media.majorBrand.getBytes();
		    System.arraycopy(codeBytes, 0, buffer, offset, codeBytes.length);
		    offset += codeBytes.length;
	
		    BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
		    offset += 4;
	
		    for (int i = 0; i < media.compatibleBrands.length; i++)
		    {
		        codeBytes = media.compatibleBrands[i].getBytes();
		        System.arraycopy(codeBytes, 0, buffer, offset, codeBytes.length);
		        offset += codeBytes.length;
		    }
	
		    stopAtom(buffer, offset, context, FileChunk.getChars(74,""), atomStart);
		}
		catch(Exception e)
		{
			// On any exception, the writers in this class print a message and return the offset
			// reached so far, so a box may be left without its header written.
			System.out.println(FileChunk.getChars(1845,"")+e.toString());
		}
		return offset;
	}
	
	/**
	 * Same layout as getSTYPSize, but for the single media passed in; getDashInitFileSize uses it
	 * for the ftyp box of the init segment.
	 */
	public static int getFTYPSize(MP4FragmentWriterMedia media)
	{
		int size;

		size = ATOMHEADERSIZE+0x04 + media.majorBrand.getBytes().length;
		for (int i = 0; i < media.compatibleBrands.length; i++)
			size += media.compatibleBrands[i].getBytes().length;

		return size;
	}
	
	/**
	 * Writes ftyp in the same field order as writeAtomSTYP; it differs only in its type string and
	 * in taking a single media.
	 */
	public static int writeAtomFTYP(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
		    byte[] codeBytes = media.majorBrand.getBytes();
		    System.arraycopy(codeBytes, 0, buffer, offset, codeBytes.length);
		    offset += codeBytes.length;
	
		    BufferUtils.intToByteArray(media.majorBrandVersion, buffer, offset, 4);
		    offset += 4;
	
		    for (int i = 0; i < media.compatibleBrands.length; i++)
		    {
		        codeBytes = media.compatibleBrands[i].getBytes();
		        System.arraycopy(codeBytes, 0, buffer, offset, codeBytes.length);
		        offset += codeBytes.length;
		    }
	
		    stopAtom(buffer, offset, context, FileChunk.getChars(931,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",5)+e.toString());
		}
		return offset;
	}

	/**
	 * Fixed at 44 bytes: 8-byte header, version/flags, and 32 payload bytes holding reference id,
	 * timescale, earliest time, first offset, reserved, reference count and one 12-byte reference,
	 * all with the 32-bit time fields of version 0.
	 */
	public static int getSIDXSize(MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia)
	{
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x20);
	}
	
	/**
	 * Writes a version 0 sidx with exactly one reference. Reference id, timescale, first offset
	 * and duration come from video if present, else from audio. The referenced size is mediaSize
	 * plus the mediaSize field of each non-null track, and the earliest time is the smaller
	 * startTimecode of the two. Example: mediaSize 600, video mediaSize 50000 and audio mediaSize
	 * 8000 give 58600; start times 9000 and 8990 give 8990.
	 */
	public static int writeAtomSIDX(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia,int mediaSize) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			MP4FragmentWriterMedia media = videoMedia;
			if(media == null) media = audioMedia;

			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(media.sidxReferenceId, buffer, offset, 4);
			offset += 4;
			
			BufferUtils.longToByteArray(media.timescale,buffer,offset,4);									// timescale
			offset += 4;
			
			int refMediaSize = mediaSize;
			long startTimecode = Long.MAX_VALUE;
			
			if (videoMedia != null)
			{
				refMediaSize += videoMedia.mediaSize;
				if(videoMedia.startTimecode < startTimecode) startTimecode = videoMedia.startTimecode;
			}
			if (audioMedia != null)	
			{
				refMediaSize += audioMedia.mediaSize;
				if(audioMedia.startTimecode < startTimecode) startTimecode = audioMedia.startTimecode;
			}
			
			BufferUtils.longToByteArray(startTimecode,buffer,offset,4);									// startTimecode
			offset += 4;
			
			BufferUtils.longToByteArray(media.sidxFirstOffset,buffer,offset,4);							// first offset
			offset += 4;
			
			BufferUtils.intToByteArray(0x0000,buffer,offset,2);											// reserved
			offset += 2;
			
			BufferUtils.intToByteArray(0x0001,buffer,offset,2);											// ref count
			offset += 2;
		
			// First (and only) reference
			BufferUtils.intToByteArray(refMediaSize,buffer,offset,4);									// reference size
			offset += 4;
			
			BufferUtils.longToByteArray(media.duration,buffer,offset,4);								// duration
			offset += 4;
			
			// The value is either 0 or only the top bit of the final word, set when an audio track
			// is present; in sidx that bit marks the reference as starting with a stream access
			// point, and SAP type and delta stay 0.
			long sap = 0;
			if (audioMedia != null)
				sap = 0x80000000;

			BufferUtils.longToByteArray(sap, buffer, offset,4);											// reference flags
			offset += 4;
	
			stopAtom(buffer, offset, context, FileChunk.getChars(91,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(4,"")+e.toString());
		}
		return offset;
	}
	
	/**
	 * mfhd is version/flags 0 followed by the 32-bit sequenceNumber, 16 bytes in all, as the size
	 * methods count it.
	 */
	public static int writeAtomMFHD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(media.sequenceNumber, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,  Base64.insert("",64), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",315)+e.toString());
		}
		return offset;
	}

	/**
	 * tfhd with all flags cleared, so no per-fragment defaults are overridden and only the trackId
	 * follows; 16 bytes, as the size methods count.
	 */
	public static int writeAtomTFHD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,  FileChunk.getChars(3,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(48,"")+e.toString());
		}
		return offset;
	}

	/**
	 * Zero-entry sample-table box: version/flags plus a zero entry count, 16 bytes. getSTSCEmpty
	 * and getSTCOEmpty give the same, and getSTSZEmpty adds a zero sample-size word for 20.
	 */
	public static int getSTTSEmpty(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+0x08);
	}
	
	/**
	 * Writes the 16-byte zero-entry form counted by getSTTSEmpty; writeAtomSTSCEmpty and
	 * writeAtomSTCOEmpty write the same bytes under other type strings.
	 */
	public static int writeAtomSTTSEmpty(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,  Base64.insert("",1045), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(15,"")+e.toString());
		}
		return offset;
	}
	
	public static int getSTSCEmpty(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+0x08);
	}
	
	public static int writeAtomSTSCEmpty(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,  Base64.insert("",4), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",1517)+e.toString());
		}
		return offset;
	}
	
	public static int getSTSZEmpty(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+0x0C);
	}
	
	/**
	 * Writes a zero sample size followed by a zero sample count, the 20 bytes that getSTSZEmpty
	 * returns.
	 */
	public static int writeAtomSTSZEmpty(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
			offset += 4;

			BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,  FileChunk.getChars(1147,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(4,"")+e.toString());
		}
		return offset;
	}
	
	public static int getSTCOEmpty(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+0x08);
	}
	
	public static int writeAtomSTCOEmpty(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context,  FileChunk.getChars(5,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(77,"")+e.toString());
		}
		return offset;
	}
	
	/**
	 * iods length: 8 + 4 + 7 payload bytes + a 2-byte descriptor header (tag 0x10, with one size
	 * byte since 7 < 128), so 21 bytes.
	 */
	public static int getIODSSize(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x07+  getDescriptorHeaderSize(0x10,0x07));
	}
	
	/**
	 * Writes the iods with one descriptor of tag 0x10 and 7 payload bytes: a 16-bit 0x4F word,
	 * then five profile bytes. Two are fixed at 0xFF, one follows video presence, one follows
	 * audio presence, and the last is 0xFF. Both tracks may be null.
	 */
	public static int writeAtomIODS(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia videoMedia,MP4FragmentWriterMedia audioMedia) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			offset = writeDescriptorHeader(buffer, offset, 0x10,0x07);
			
			BufferUtils.intToByteArray(0x4F, buffer, offset, 2);
			offset += 2;
			
			buffer[offset] = (byte)0xFF;
			offset++;
			buffer[offset] = (byte)0xFF;
			offset++;
			// 0xFE when the corresponding track is present, 0xFF when it is null.
			buffer[offset] = (byte)((videoMedia != null)?0xFE:0xFF);
			offset++;
			buffer[offset] = (byte)((audioMedia != null)?0xFE:0xFF);
			offset++;
			buffer[offset] = (byte)0xFF;
			offset++;
			
			stopAtom(buffer, offset, context,  Base64.insert("",114), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",-4)+e.toString());
		}
		return offset;
	}
	
	/**
	 * 32 bytes: version/flags, then the track id and four 32-bit default values.
	 */
	public static int getTREXSize(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x14);
	}
	
	/**
	 * Writes trex with default sample description index, duration and size all set to 1, and
	 * default sample flags chosen by track type as the comment below describes.
	 */
	public static int writeAtomTREX(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = 0;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(media.trackId, buffer, offset, 4);
			offset += 4;
			
			BufferUtils.intToByteArray(0x000001, buffer, offset, 4);
			offset += 4;
			
			BufferUtils.intToByteArray(0x000001, buffer, offset, 4);
			offset += 4;
			
			BufferUtils.intToByteArray(0x000001, buffer, offset, 4);
			offset += 4;
			
			// track type 9 is video: its samples default to non-sync, audio samples are all sync
			BufferUtils.intToByteArray((media.trackType == 9)?0x00010000:0x00000000, buffer, offset, 4);
			offset += 4;
			
			stopAtom(buffer, offset, context, FileChunk.getChars(2491,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",2457)+e.toString());
		}
		return offset;
	}

	/**
	 * trun length from media.trunFlags, matching writeAtomTRUNDASH field for field: 16 bytes of
	 * header and entry count, 4 for each optional header field, and 4 per enabled per-sample field
	 * per packet. Example: flags 0x301 (data offset, duration, size) with 10 packets give 16+4+80
	 * = 100.
	 */
	public static int getTRUNSize(MP4FragmentWriterMedia media)
	{
		int atomLen = ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;
		int trunFlags = media.trunFlags;
		
		if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			atomLen += 0x04;
		if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			atomLen += 0x04;
		
		int entries = media.packets.size();
		if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
			atomLen += 0x04*entries;
		if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
			atomLen += 0x04*entries;
		if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
			atomLen += 0x04*entries;
		if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
			atomLen += 0x04*entries;

		return atomLen;
	}

	/**
	 * mvhd length: 108 bytes with 32-bit times and duration for version 0, and 120 with 64-bit
	 * ones; any mvhdVersion above 0 takes the wide form here and in writeAtomMVHD.
	 */
	public static int getMVHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.mvhdVersion>0?0x10:0x08)+0x04+(media.mvhdVersion>0?0x08:0x04)+0x04+0x02+0x02+0x04+0x04+0x24+0x18+0x04;
	}
	
	/**
	 * Writes mvhd. Creation and modification time both take createTime, and the time fields widen
	 * to 8 bytes when mvhdVersion > 0, exactly as getMVHDSize counts. The next-track-id field
	 * receives the media's own trackId.
	 */
	public static int writeAtomMVHD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)media.mvhdVersion;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime,buffer,offset,8);
				offset += 8;
				BufferUtils.longToByteArray(media.createTime,buffer,offset,8);
				offset += 8;
				
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,buffer,offset,4);
				offset += 4;
				BufferUtils.longToByteArray(media.createTime,buffer,offset,4);
				offset += 4;
			}
			
			BufferUtils.longToByteArray(media.timescale,buffer,offset,4);									// timescale
			offset += 4;

			if (media.mvhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.duration,buffer,offset,8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.duration,buffer,offset,4);
				offset += 4;
			}
			
			BufferUtils.longToByteArray(0x00010000,buffer,offset,4);										// 1.0 Playback Speed
			offset += 4;
			
			BufferUtils.longToByteArray(0x0100,buffer,offset,2);											// Volume
			offset += 2;
			
			BufferUtils.longToByteArray(0x0000,buffer,offset,2);											// Reserved
			offset += 2;
			
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// Reserved
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// Reserved
			offset += 4;
			
			BufferUtils.longToByteArray(0x00010000,buffer,offset,4);										// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00010000,buffer,offset,4);										// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x40000000,buffer,offset,4);										// matrix
			offset += 4;
			
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// pre-defined
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// pre-defined
			offset += 4;
			
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// pre-defined
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// pre-defined
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// pre-defined
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// pre-defined
			offset += 4;
			
			BufferUtils.longToByteArray(media.trackId,buffer,offset,4);										// nextTrackId
			offset += 4;
			
			stopAtom(buffer, offset, context, FileChunk.getChars(-2,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(69,"")+e.toString());
		}
		return offset;
	}

	/**
	 * tkhd length: 92 bytes for version 0 and 104 for version 1, because creation, modification
	 * and duration widen from 4 to 8 bytes.
	 */
	public static int getTKHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.tkhdVersion>0?0x10:0x08)+0x04+0x04+(media.tkhdVersion>0?0x08:0x04)+0x04+0x04+0x04+0x02+0x02+0x24+0x04+0x04;
	}
	
	public static int writeAtomTKHD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)media.tkhdVersion;
			
			// Flag 0x1 is set for every track; types 9 and 8 also get 0x6, so they end up with
			// 0x7.
			int trackFlags = 0x000001;
			// video (9) and audio (8) tracks
			if (media.trackType == 9 || media.trackType == 8)
				trackFlags |= 0x000006;
			
			BufferUtils.intToByteArray(trackFlags, buffer, offset, 3);
			offset += 3;
			
			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime,buffer,offset,8);
				offset += 8;
				BufferUtils.longToByteArray(media.createTime,buffer,offset,8);
				offset += 8;
				
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,buffer,offset,4);
				offset += 4;
				BufferUtils.longToByteArray(media.createTime,buffer,offset,4);
				offset += 4;
			}
			
			BufferUtils.longToByteArray(media.trackId,buffer,offset,4);										// trackid
			offset += 4;
			
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// reserved
			offset += 4;

			if (media.tkhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,offset,8);							// trackDuration
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,offset,4);							// trackDuration
				offset += 4;
			}
			
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// reserved
			offset += 4;
			
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// reserved
			offset += 4;
			
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// layer and alternate group
			offset += 4;
			
			BufferUtils.longToByteArray(0x0100,buffer,offset,2);											// volume
			offset += 2;
			
			BufferUtils.longToByteArray(0x0000,buffer,offset,2);											// reserved
			offset += 2;
			
			BufferUtils.longToByteArray(0x00010000,buffer,offset,4);										// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00010000,buffer,offset,4);										// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x00,buffer,offset,4);												// matrix
			offset += 4;
			BufferUtils.longToByteArray(0x40000000,buffer,offset,4);										// matrix
			offset += 4;
			
			if (media.trackType == 9)
			{
				// Width and height are written as 16.16 fixed point: a width of 1280 becomes 1280
				// << 16 = 0x05000000. Other track types get zeros here.
				BufferUtils.longToByteArray(media.trackWidth << 16,buffer,offset,4);						// trackWidth
				offset += 4;
				BufferUtils.longToByteArray(media.trackHeight << 16,buffer,offset,4);						// trackHeight
				offset += 4;
			}
			else
			{
				BufferUtils.longToByteArray(0x00,buffer,offset,4);											// reserved
				offset += 4;
	
				BufferUtils.longToByteArray(0x00,buffer,offset,4);											// reserved
				offset += 4;
			}
			
			stopAtom(buffer, offset, context, Base64.insert("",3), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(5,"")+e.toString());
		}
		return offset;
	}
	
	/**
	 * mdhd length: 32 bytes for version 0 and 44 for version 1.
	 */
	public static int getMDHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+(media.mdhdVersion>0?0x10:0x08)+0x04+(media.mdhdVersion>0?0x08:0x04)+0x02+0x02;
	}
	
	/**
	 * Writes mdhd with the same widening of the time fields as mvhd, but uses trackTimescale and
	 * trackDuration; the 16-bit language word is a fixed constant.
	 */
	public static int writeAtomMDHD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)media.mdhdVersion;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.createTime,buffer,offset,8);
				offset += 8;
				BufferUtils.longToByteArray(media.createTime,buffer,offset,8);
				offset += 8;
				
			}
			else
			{
				BufferUtils.longToByteArray(media.createTime,buffer,offset,4);
				offset += 4;
				BufferUtils.longToByteArray(media.createTime,buffer,offset,4);
				offset += 4;
			}
			
			BufferUtils.longToByteArray(media.trackTimescale,buffer,offset,4);
			offset += 4;

			if (media.mdhdVersion > 0)
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,offset,8);
				offset += 8;
			}
			else
			{
				BufferUtils.longToByteArray(media.trackDuration,buffer,offset,4);
				offset += 4;
			}
			
			BufferUtils.longToByteArray(0x00001547,buffer,offset,2);										// language
			offset += 2;

			BufferUtils.longToByteArray(0x00,buffer,offset,2);												// pre-defined
			offset += 2;

			stopAtom(buffer, offset, context, Base64.insert("",55), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",70)+e.toString());
		}
		return offset;
	}

	/**
	 * hdlr length: 8-byte header plus 24 fixed bytes (version/flags, pre-defined, a 4-byte handler
	 * subtype and 12 reserved), plus the componentName bytes and a terminating zero byte. This
	 * matches the writer only when the chosen subtype string yields 4 bytes. Example: a 12-byte
	 * name gives 8+24+13 = 45.
	 */
	public static int getHDLRSize(MP4FragmentWriterMedia media)
	{
		 return (ATOMHEADERSIZE+0x18+(media.componentName.getBytes().length+1));
	}
	
	public static int writeAtomHDLR(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;

		    BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);				// 0 quicktime type
		    offset += 4;

		    // The subtype is chosen by track type: one string for 9, one for 8, and a third for
		    // any other type.
		    String hsubtype = null;
			switch (media.trackType)
			{
				case 9:		// video
					hsubtype = Base64.insert("", 1537);
					break;
				case 8:		// audio
					hsubtype = FileChunk.getChars(-53,"");
					break;
				default:
					hsubtype = FileChunk.getChars(99,"");
					break;
		    }
		    byte[] codeBytes = hsubtype.getBytes();
		    System.arraycopy(codeBytes, 0, buffer, offset, codeBytes.length);								// handler subtype
		    offset += codeBytes.length;

		    BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);				// Reserved
		    offset += 4;
		    BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);				// Reserved
		    offset += 4;
		    BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);				// Reserved
		    offset += 4;

		    codeBytes = media.componentName.getBytes();								// Name
		    System.arraycopy(codeBytes, 0, buffer, offset, codeBytes.length);
		    offset += codeBytes.length;
		    
		    // Terminating zero after the name, counted by the +1 in getHDLRSize.
		    buffer[offset++] = 0;

			stopAtom(buffer, offset, context, FileChunk.getChars(5,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",125)+e.toString());
		}
		return offset;
	}
	
	/**
	 * Media header length by track type: 20 for type 9 (8-byte payload), 16 for type 8 (4-byte
	 * payload), and 12 for any other type.
	 */
	public static int getVMHDSMHDSize(MP4FragmentWriterMedia media)
	{
		return ATOMHEADERSIZE+VERSIONFLAGSSIZE+((media.trackType == 9)?0x08:((media.trackType == 8)?0x04:0x00));
	}

	/**
	 * Writes the media header box with flags 1: a 4-byte all-zero payload under one type string
	 * for type 8, and an 8-byte all-zero payload under another for every other type. Both branches
	 * close at the same atomStart, so one box is emitted per call.
	 */
	public static int writeAtomVMHDSMHD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			BufferUtils.intToByteArray(0x000001, buffer, offset, 3);
			offset += 3;
			
			// audio track
			if (media.trackType == 8)
			{
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				
				stopAtom(buffer, offset, context, FileChunk.getChars(190,""), atomStart);	
			}
			else
			{
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
	
				stopAtom(buffer, offset, context, FileChunk.getChars(45,""), atomStart);
			}
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",3481)+e.toString());
		}
		return offset;
	}

	/**
	 * Standalone 16-byte form holding only the 4-byte zero payload, with flags 0 rather than the 1
	 * that writeAtomVMHDSMHD writes for type 8.
	 */
	public static int getSMHDSize(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04);
	}
	
	public static int writeAtomSMHD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
			offset += 2;
			BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
			offset += 2;
			
			stopAtom(buffer, offset, context, FileChunk.getChars(3,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(5,"")+e.toString());
		}
		return offset;
	}
	
	/**
	 * 28 bytes: 8 for the dref header, 8 for version/flags and entry count, then one 12-byte child
	 * entry (header plus version/flags).
	 */
	public static int getDREFSize(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+0x08+ATOMHEADERSIZE+0x04);
	}
	
	/**
	 * Writes a dref with one nested child box that has flags 1 and no payload. The child is opened
	 * with startAtom and closed with stopAtom before the parent, and both close at the same offset
	 * because nothing follows the child.
	 */
	public static int writeAtomDREF(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.intToByteArray(0x000001, buffer, offset, 4);
			offset += 4;
			
			int atomStartURL = offset = startAtom(buffer, offset, context);
			buffer[offset++] = (byte)0x00;
			BufferUtils.intToByteArray(0x000001, buffer, offset, 3);
			offset += 3;
			stopAtom(buffer, offset, context, Base64.insert("",6), atomStartURL);
			
			stopAtom(buffer, offset, context, FileChunk.getChars(6,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(43,"")+e.toString());
		}
		return offset;
	}
	
    /**
     * Total bytes of an MPEG-4 descriptor with a descSize-byte payload: one tag byte, the size in
     * 7-bit groups, and the payload. The loop adds a size byte while descSize still has bits above
     * the groups counted so far. Example: 7 needs 1 size byte, giving 9; 200 needs 2 (200 >> 7 =
     * 1), giving 203; 0 needs 1, giving 2.
     */
    static int getDescriptorSize(int descSize)
    {
        int mp4DescSize = 1;    // number of size bytes
        int over = descSize;
        while (over>>(7*mp4DescSize)>0)
            mp4DescSize++;

        mp4DescSize = descSize + 1 + mp4DescSize;    // type byte, size bytes and payload
        return mp4DescSize;
    }
    
    /**
     * Bytes of tag plus size field for a descSize-byte payload: 2, plus one per extra size byte,
     * so 2 below 128 and 3 from 128 to 16383. The type argument does not affect the result.
     */
    static int getDescriptorHeaderSize(int type, int descSize)
    {
        int hdr = 2; // type byte and last size byte
        try
        {
            hdr += getDescriptorSize(descSize)-descSize-2;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(84,"")+e.toString());
        }

        return hdr;
    }
    
    /**
     * Writes the tag and the size field counted by getDescriptorHeaderSize, and returns the offset
     * where the payload starts. Leading size bytes carry the high bits with 0x80 set, and the last
     * carries the low 7 bits without it. Example: tag 0x04 with size 200 writes 0x04, 0x81, 0x48.
     */
    static int writeDescriptorHeader(byte[] buffer, int atomOffset, int type, int descSize)
    {
        int offset = atomOffset;

        try
        {
            int sizeLen = getDescriptorSize(descSize)-descSize-2;
            
            buffer[offset] = (byte)type;
            offset++;
            // Emits the high groups first: for sizeLen 2, the first byte carries descSize >> 14
            // and the second descSize >> 7, each with bit 7 set.
            while (sizeLen>0)
            {
                buffer[offset] = (byte)((descSize>>(7*sizeLen))|(1<<7));
                offset++;
                sizeLen--;
            }
            buffer[offset] = (byte)(descSize&0x7F);
            offset++;
        }
        catch(Exception e)
        {
            WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(103,"")+e.toString());
        }
        return offset;
    }


	/**
	 * stsd length: 16 bytes of header, version/flags and entry count, plus one sample entry for
	 * the three handled cases: type 9 with codec 7, type 8 with codec 10, and type 8 with codec 2.
	 * Any other combination stays at 16, which matches writeAtomSTSD writing a zero entry count.
	 */
	public static int getSTSDSize(MP4FragmentWriterMedia media)
	{
		int atomLen = ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04;
		
		// video track with AVC codec
		if (media.trackType == 9 && media.trackCodec == 7)
		{
			// 0x4E = 78 bytes of visual sample entry fields after the 8-byte entry header, the sum
			// of the fields writeAtomSTSD writes before the optional child box.
			final int SIZE_OF_VISUALSAMPLEENTRY=0x4E;
			atomLen += ATOMHEADERSIZE+SIZE_OF_VISUALSAMPLEENTRY;
			// The child box holding trackAVCCBytes adds its own 8-byte header; without those bytes
			// the child box is left out of both the size and the writer.
			if (media.trackAVCCBytes != null)
				atomLen += ATOMHEADERSIZE+media.trackAVCCBytes.length;
		}

		// audio track with AAC codec
		else if (media.trackType == 8 && media.trackCodec == 10)
		{
			// 36 = 8-byte entry header plus 28 bytes of audio fields.
			final int SIZE_OF_AUDIOSAMPLEENTRY=0x24;
			atomLen += SIZE_OF_AUDIOSAMPLEENTRY;
			int SIZE_OF_AUDIOMP4SAMPLEENTRY=0;

			byte[] trackAACConfigBytes = media.trackAACConfigBytes;
			int aacAtomLen = 0;
			if (trackAACConfigBytes != null)
			{
				// aacAtomLen is the whole size of the tag 0x05 descriptor that wraps the AAC
				// config bytes, or 0 when there are none.
				aacAtomLen = getDescriptorSize(trackAACConfigBytes.length);
			}
			// The esds payload is a tag 0x03 descriptor holding a 2-byte id and a 1-byte flags
			// field (the 3), a tag 0x04 descriptor of 13 fixed bytes plus the optional 0x05
			// descriptor, and a 1-byte tag 0x06 descriptor. This block adds their headers and
			// payloads in writing order. Example with 2 config bytes: aacAtomLen 4, tag 0x04
			// payload 17, tag 0x03 payload 3+19+3 = 25, block total 27.
			SIZE_OF_AUDIOMP4SAMPLEENTRY += getDescriptorHeaderSize(0x03, 3+  getDescriptorSize(13+aacAtomLen)+  getDescriptorSize(1));
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 2;
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 1;
			SIZE_OF_AUDIOMP4SAMPLEENTRY += getDescriptorHeaderSize(0x04, 13+aacAtomLen);
			// These five lines add 1+1+3+4+4 = 13, the fixed payload of the tag 0x04 descriptor
			// that the 13 above refers to.
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 1;
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 1;
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 3;
			
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 4;
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 4;
			
			if (trackAACConfigBytes != null)
			{
				SIZE_OF_AUDIOMP4SAMPLEENTRY += getDescriptorHeaderSize(0x05, trackAACConfigBytes.length);
				SIZE_OF_AUDIOMP4SAMPLEENTRY += trackAACConfigBytes.length;
			}
			SIZE_OF_AUDIOMP4SAMPLEENTRY += getDescriptorHeaderSize(0x06, 1);
			SIZE_OF_AUDIOMP4SAMPLEENTRY += 1;

			atomLen += SIZE_OF_AUDIOMP4SAMPLEENTRY;
			// esds header and its version/flags word.
			atomLen += ATOMHEADERSIZE+VERSIONFLAGSSIZE;	// esds
		}
		else if (media.trackType == 8 && media.trackCodec == 2)
		{
			// Sample entry fields only, with no child box.
			final int SIZE_OF_AUDIOSAMPLEENTRY=0x24;
			atomLen += SIZE_OF_AUDIOSAMPLEENTRY;
		}

		return atomLen;
	}
	
	/**
	 * Writes the stsd box, choosing the sample entry by trackType and trackCodec the same way
	 * getSTSDSize does; each byte written here is counted there, so the two must change together.
	 */
	public static int writeAtomSTSD(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);

			// version and flags
			buffer[offset++] = (byte)0x00;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			// video track with AVC codec
			if (media.trackType == 9 && media.trackCodec == 7)
			{
				int sampleEntryAtomStart;
				BufferUtils.intToByteArray(0x000001, buffer, offset, 4);  // entry count
				offset += 4;
			
				String codecType = Base64.insert("", 115);
				// The sample entry's type string is applied last, when stopAtom closes the entry
				// after its optional child box.
				sampleEntryAtomStart = offset = startAtom(buffer, offset, context);
				BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x01, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(media.trackWidth, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(media.trackHeight, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);  // Horizontal resolution
				offset += 4;
				BufferUtils.intToByteArray(0x00480000, buffer, offset, 4);  // Vertical resolution
				offset += 4;
				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(0x01, buffer, offset, 2);  // Frame Count
				offset += 2;
				// The compressor name field is 32 bytes: a length byte, then the name, with the
				// offset moved 31 past the length byte. componentName must be at most 31 bytes to
				// stay inside the field.
				byte[] codeBytes = media.componentName.getBytes();
				buffer[offset] = (byte) (codeBytes.length & 0x00FF);
				offset++;
				System.arraycopy(codeBytes, 0, buffer, offset, codeBytes.length);
				offset += 31;  // rest of the 32-byte compressor name field
				BufferUtils.intToByteArray(0x0018, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0xFFFF, buffer, offset, 2);
				offset += 2;
				// Optional child box carrying trackAVCCBytes verbatim.
				if (media.trackAVCCBytes != null)
				{
					int trackAvccAtomStart = offset = startAtom(buffer, offset, context);
					System.arraycopy(media.trackAVCCBytes, 0, buffer, offset, media.trackAVCCBytes.length);
					offset += media.trackAVCCBytes.length;

					stopAtom(buffer, offset, context, Base64.insert("", 163), trackAvccAtomStart);
				}
				stopAtom(buffer, offset, context, codecType, sampleEntryAtomStart);
			}
			// audio track with AAC codec
			else if (media.trackType == 8 && media.trackCodec == 10)
			{
				String codecType;
				int sampleEntryAtomStart;
				BufferUtils.intToByteArray(0x00000001, buffer, offset, 4);
				offset += 4;

				codecType = Base64.insert("", 195);
				sampleEntryAtomStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x01, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;

				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);
				offset += 4;
				// Channel count, then a 16-bit sample size of 0x10 (16); trackAudioSampleRate goes
				// into the 16-bit slot after it.
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x10, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				// sample rate field holds the track timescale in 16 bits
				BufferUtils.longToByteArray(media.trackTimescale, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;

				// The esds child box is opened after the 28 audio fields; the zero written next is
				// its version/flags word.
				int esdsAtomStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);
				offset += 4;

				// Same descriptor arithmetic as getSTSDSize, so the size written into each
				// descriptor header matches the bytes that follow it.
				int esdAtomLen  = 0;
				byte[] trackAACConfigBytes = media.trackAACConfigBytes;
				if (trackAACConfigBytes != null)
					esdAtomLen = getDescriptorSize(trackAACConfigBytes.length);

				offset = writeDescriptorHeader(buffer, offset, 
						0x03,  3+getDescriptorSize(13+esdAtomLen)+  getDescriptorSize(1));
				// The 16-bit id inside the tag 0x03 descriptor is trackId + 1, followed by a zero
				// flags byte.
				BufferUtils.intToByteArray(media.trackId+1, buffer, offset, 2);
				offset += 2;
				buffer[offset] = (byte)0x00;
				offset += 1;
				offset = writeDescriptorHeader(buffer, offset, 
						0x04, 13+esdAtomLen);

				// Two fixed bytes open the tag 0x04 payload, followed by a zero buffer size (3
				// bytes), zero max bitrate and zero average bitrate, making up the 13 fixed bytes
				// counted in the sizes.
				buffer[offset] = (byte)0x40;
				offset += 1;
				buffer[offset] = (byte)0x15;
				offset += 1;

				int bufferSize=0;
				int maxBitrate=0;
				int avgBitrate=0;
				BufferUtils.intToByteArray(bufferSize, buffer, offset, 3); offset += 3;
				BufferUtils.intToByteArray(maxBitrate, buffer, offset, 4); offset += 4;
				BufferUtils.intToByteArray(avgBitrate, buffer, offset, 4); offset += 4;
				// The config descriptor is written only when config bytes exist, matching
				// aacAtomLen = 0 otherwise.
				if (trackAACConfigBytes != null)
				{
					offset = writeDescriptorHeader(buffer, offset, 
							0x05, trackAACConfigBytes.length);
					System.arraycopy(trackAACConfigBytes, 0, buffer, offset, trackAACConfigBytes.length);
					offset += trackAACConfigBytes.length;
				}
				// Tag 0x06 descriptor with the single payload byte 0x02.
				offset = writeDescriptorHeader(buffer, offset, 
						0x06, 1);
				buffer[offset] = (byte)0x02;
				offset += 1;
				// The esds box is closed before the sample entry that contains it, both at the
				// same end offset.
				stopAtom(buffer, offset, context, Base64.insert("",-3), esdsAtomStart);
				stopAtom(buffer, offset, context, codecType, sampleEntryAtomStart);
			}
			else if (media.trackType == 8 && media.trackCodec == 2)
			{
				String codecType;
				int sampleEntryAtomStart;
				BufferUtils.intToByteArray(0x00000001, buffer, offset, 4);
				offset += 4;

				codecType = FileChunk.getChars(665,"");
				sampleEntryAtomStart = offset = startAtom(buffer, offset, context);

				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x01, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;

				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);
				offset += 4;
				BufferUtils.intToByteArray(media.trackAudioChannelCount, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(media.trackAudioSampleRate, buffer, offset, 2);
				offset += 2;
				BufferUtils.intToByteArray(0x0000, buffer, offset, 2);
				offset += 2;
				stopAtom(buffer, offset, context, codecType, sampleEntryAtomStart);
				
			}
			else
			{
				// Unhandled type/codec pair: entry count 0 and no sample entry.
				BufferUtils.intToByteArray(0x000000, buffer, offset, 4);
				offset += 4;
			}
			
			stopAtom(buffer, offset, context, FileChunk.getChars(41,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",103)+e.toString());
		}
		return offset;
	}
	
	/**
	 * Writes trun for DASH fragments from media.trunFlags, emitting exactly the fields getTRUNSize
	 * counts. mediaDataOffset is written only when the data-offset flag is set, and first-sample
	 * and per-sample flags are written as 0. Durations and composition offsets are written in the
	 * packets' own units, with no timescaleAdjust applied. The entry count is the packet count
	 * even when no per-sample bit is set.
	 */
	public static int writeAtomTRUNDASH(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media,long mediaDataOffset) 
	{
		try
		{
		    int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			
			int trunFlags = media.trunFlags;
			
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);
			offset += 3;
		

			int entries = media.packets.size();
			BufferUtils.intToByteArray(entries, buffer, offset, 4);
			offset += 4;
		
			if((trunFlags & MP4_TRUN_DATA_OFFSET) == MP4_TRUN_DATA_OFFSET)
			{
				BufferUtils.longToByteArray(mediaDataOffset, buffer, offset,4);
				offset += 4;
			}
			
			if((trunFlags & MP4_TRUN_FIRST_FLAGS) == MP4_TRUN_FIRST_FLAGS)
			{			
				BufferUtils.intToByteArray(0x00000000, buffer, offset, 4);
				offset += 4;
			}
		
			long timecodeAccum = 0;
			long duration = 0;
			int size = 0;
			long cts = 0;
			int flags = 0x00000000;
			// Each sample's duration is the gap to the next packet's timecode, and the last one
			// runs to media.lastTimecode. Example: timecodes 0, 40 and 80 with lastTimecode 120
			// give durations 40, 40 and 40. An empty packet list writes no entries.
			for(int e=0;e<entries;e++)
			{
				if(e==entries-1)
					duration = media.lastTimecode-media.packets.get(e).getTimecode();
				else
					duration = media.packets.get(e+1).getTimecode()-media.packets.get(e).getTimecode();
				
				size = media.packets.get(e).getSize();
				cts = media.packets.get(e).getCTTS();
				timecodeAccum += duration;
				
				if((trunFlags & MP4_TRUN_SAMPLE_DURATION) == MP4_TRUN_SAMPLE_DURATION)
				{
					BufferUtils.longToByteArray(duration, buffer, offset,4);
					offset += 4;
				}
				
				if((trunFlags & MP4_TRUN_SAMPLE_SIZE) == MP4_TRUN_SAMPLE_SIZE)
				{
					BufferUtils.intToByteArray(size, buffer, offset, 4);
					offset += 4;
				}

				if((trunFlags & MP4_TRUN_SAMPLE_FLAGS) == MP4_TRUN_SAMPLE_FLAGS)
				{
					BufferUtils.intToByteArray(flags, buffer, offset, 4);
					offset += 4;
				}

				if((trunFlags & MP4_TRUN_SAMPLE_TIME_OFFSET) == MP4_TRUN_SAMPLE_TIME_OFFSET)
				{
					BufferUtils.longToByteArray(cts, buffer, offset,4);
					offset += 4;
				}
			}
			
			stopAtom(buffer, offset, context, Base64.insert("",5), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(5,"")+e.toString());
		}
		return offset;
	}

	
	/**
	 * Writes trun with a fixed flag set of duration, size and composition offset (0xB00), so each
	 * packet gets exactly 12 bytes, as getFragmentSize counts; no data offset is written.
	 */
	public static int writeAtomTRUN(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
		    int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;

			int trunFlags = MP4_TRUN_SAMPLE_DURATION |
							MP4_TRUN_SAMPLE_SIZE |
							MP4_TRUN_SAMPLE_TIME_OFFSET;
			
			BufferUtils.intToByteArray(trunFlags, buffer, offset, 3);
			offset += 3;
		
			int entries = media.packets.size();
			BufferUtils.intToByteArray(entries, buffer, offset, 4);
			offset += 4;
		
			long timecodeAccum = 0;
			long duration = 0;
			int size = 0;
			long cts = 0;		
			// Durations are computed as in writeAtomTRUNDASH, then both the duration and the
			// composition offset are multiplied by media.timescaleAdjust before being written;
			// sizes are not scaled. Example: a gap of 40 with a timescaleAdjust of 2 is written as
			// 80.
			for(int e=0;e<entries;e++)
			{
				if(e==entries-1)
					duration = media.lastTimecode-media.packets.get(e).getTimecode();
				else
					duration = media.packets.get(e+1).getTimecode()-media.packets.get(e).getTimecode();
				
				// scale to the output timescale
				duration *= media.timescaleAdjust;

				size = media.packets.get(e).getSize();
				cts = media.packets.get(e).getCTTS();

				// scale to the output timescale
				cts *= media.timescaleAdjust;

				timecodeAccum += duration;
				BufferUtils.longToByteArray(duration, buffer, offset,4);
				offset += 4;
				BufferUtils.intToByteArray(size, buffer, offset, 4);
				offset += 4;
				BufferUtils.longToByteArray(cts, buffer, offset,4);
				offset += 4;
			}
			
			stopAtom(buffer, offset, context, FileChunk.getChars(4,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",-77)+e.toString());
		}
		return offset;
	}
	
	/**
	 * Writes sdtp with one byte per packet after version/flags, matching the per-sample byte in
	 * getFragmentSize. In the sdtp byte layout, both values set sample_is_depended_on to 1; 0x24
	 * sets sample_depends_on to 2 (depends on no other sample) and 0x14 sets it to 1.
	 */
	public static int writeAtomSDTP(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
		    int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;

			int entries = media.packets.size();
			
			for(int e=0;e<entries;e++)
			{
				// frame type 1 is a key frame
				BufferUtils.longToByteArray((media.packets.get(e).getFrameType() == 1)? 0x24:0x14, buffer, offset, 1);
				offset++;
			}
			
			stopAtom(buffer, offset, context, Base64.insert("",7), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",5)+e.toString());
		}
		return offset;
	}

	/**
	 * 16 bytes: a version 0 tfdt with a 32-bit base decode time.
	 */
	public static int getTFDTSize(MP4FragmentWriterMedia media)
	{
		return (ATOMHEADERSIZE+VERSIONFLAGSSIZE+0x04);
	}
	
	/**
	 * Writes tfdt from media.startTimecode, the same field writeAtomSIDX uses when picking the
	 * earliest time.
	 */
	public static int writeAtomTFDT(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 4);		// base media decode time, 32 bits
			offset += 4;
		
			stopAtom(buffer, offset, context, FileChunk.getChars(66,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(157,"")+e.toString());
		}
		return offset;
	}
	
	/**
	 * Writes the PlayReady sample box: GUID, version 0 with flags derived from the sample data,
	 * the optional key block, the entry count from getCount(), then the bytes of each
	 * PacketFragment in list order. Its length matches getPlayReadySize only when the fragment
	 * lengths add up to getSize(). media.playReadySampleData must be non-null.
	 */
	public static int writeAtomPlayReadyTrackUUID(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// uuid
			System.arraycopy(PLAYREADY_GUID_BYTES, 0, buffer, offset, PLAYREADY_GUID_BYTES.length);
			offset += PLAYREADY_GUID_BYTES.length;
			
			// version and flags
			buffer[offset++] = (byte)0x00;
			byte[] keyId = media.playReadySampleData.getKeyId();
			// The flags are 0x01 when a key id is present and 0x02 when the data has subsamples;
			// both together give 0x03.
			int hinfFlags = (keyId == null ? 0 : 0x01) + (media.playReadySampleData.isSubSamples() ? 0x02 : 0x00);
			BufferUtils.intToByteArray(hinfFlags, buffer, offset, 3);
			offset += 3;
			
			// Key block: 3-byte algorithm id, 1-byte IV length, then the key id bytes, 20 bytes
			// for a 16-byte key id.
			if (keyId != null)
			{
				int algorithmId = media.playReadySampleData.getAlgorithmId();
				int ivLen = media.playReadySampleData.getIvLen();
				BufferUtils.intToByteArray(algorithmId, buffer, offset, 3);
				offset += 3;
				BufferUtils.intToByteArray(ivLen, buffer, offset, 1);
				offset += 1;
				System.arraycopy(keyId, 0, buffer, offset, keyId.length);
				offset += keyId.length;
			}
						
			int entries = media.playReadySampleData.getCount();
			BufferUtils.intToByteArray(entries, buffer, offset, 4);
			offset += 4;

			for (PacketFragment pFrag : media.playReadySampleData.getFragments())
			{
				System.arraycopy(pFrag.getBuffer(),pFrag.getOffset(), buffer, offset, pFrag.getLen());
				offset += pFrag.getLen();
				
			}
			stopAtom(buffer, offset, context, FileChunk.getChars(989,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(Base64.insert("",17)+e.toString());
		}
		return offset;
	}

	/**
	 * Writes the duration box, then the read-ahead box, the same order as the two uuid terms in
	 * the size methods; the returned offset is past both boxes.
	 */
	public static int writeAtomUUID(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			offset = writeAtomUUIDDuration(buffer, offset, context, media);
			offset = writeAtomUUIDReadAhead(buffer, offset, context, media);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(129,"")+e.toString());
		}
		return offset;
	}

	/**
	 * Writes a 44-byte uuid box: 16 GUID bytes, version 1 with zero flags, then startTimecode and
	 * duration as 64-bit values. The GUID is decoded from its string on every call.
	 */
	public static int writeAtomUUIDDuration(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// uuid
			byte[] uuid = BufferUtils.decodeHexString(Base64.insert("",2257));
			System.arraycopy(uuid, 0, buffer, offset, uuid.length);
			offset += uuid.length;
			
			// version and flags
			buffer[offset++] = (byte)0x01;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			BufferUtils.longToByteArray(media.startTimecode, buffer, offset, 8);		
			offset += 8;
			
			BufferUtils.longToByteArray(media.duration, buffer, offset, 8);		
			offset += 8;
	
			stopAtom(buffer, offset, context, Base64.insert("",3213), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(4,"")+e.toString());
		}
		return offset;
	}
	
	/**
	 * Read-ahead uuid box: GUID, version 1, a 1-byte entry count, then a 64-bit start time and a
	 * 64-bit duration per entry. The length of readAheadDurations sets the count, as in the size
	 * methods, so readAheadStartTimes must be at least that long.
	 */
	public static int writeAtomUUIDReadAhead(byte[] buffer,int offset,MP4FragmentWriterContext context,MP4FragmentWriterMedia media) 
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
			
			// uuid
			System.arraycopy(READ_AHEAD_GUID_BYTES, 0, buffer, offset, READ_AHEAD_GUID_BYTES.length);
			offset += READ_AHEAD_GUID_BYTES.length;
	
			// version and flags
			buffer[offset++] = (byte)0x01;
			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;
			
			// The count is written into a single byte.
			int count = media.readAheadDurations.length;
			BufferUtils.intToByteArray(count, buffer, offset, 1);		
			offset += 1;
			for(int i=0;i<count;i++)
			{
				BufferUtils.longToByteArray(media.readAheadStartTimes[i], buffer, offset, 8);		
				offset += 8;
				
				BufferUtils.longToByteArray(media.readAheadDurations[i], buffer, offset, 8);		
				offset += 8;
			}
	
			stopAtom(buffer, offset, context, FileChunk.getChars(24,""), atomStart);
		}
		catch(Exception e)
		{
			System.out.println(FileChunk.getChars(1197,"")+e.toString());
		}
		return offset;
	}

}

/*
 * Reads, writes and inspects FLV-style tagged media. A stream is a 13-byte file header followed by
 * tags, and each tag is an 11-byte header, a payload and a 4-byte trailing size. Packets travel as
 * AMFPacket objects: readChunk and readChunkHeader parse tags, and writeChunk emits them after
 * writeHeader or writeShortHeader has written the file header. interleavePackets and writePackets
 * merge separate audio, video and data queues into one timecode-ordered sequence, carrying each
 * queue's last absolute timecode in a caller-owned long[] indexed by the FLV_TCINDEX constants.
 * The other helpers map codec ids to and from strings, pull codec and frame-type bits from a
 * payload's first bytes, and read or patch AMF metadata and cue-point values.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Holds only static methods and static final constants, so calls share no state apart from the
 * arrays and lists the caller passes in.
 */
public final class FLVUtils
{
	/**
	 * Slot indices into the int[] filled by readChunkHeader and readPrevChunkHeader: tag type,
	 * payload size, full 32-bit timecode, then the payload's first and second bytes.
	 * FLV_CHUNKHEADER_VALUESIZE (5) is the array length callers must allocate.
	 */
	public final static int FLV_CHUNKHEADER_ITYPE = 0;
	public final static int FLV_CHUNKHEADER_ISIZE = FLV_CHUNKHEADER_ITYPE + 1;
	public final static int FLV_CHUNKHEADER_ITIMECODE = FLV_CHUNKHEADER_ISIZE + 1;
	public final static int FLV_CHUNKHEADER_FIRSTBYTE = FLV_CHUNKHEADER_ITIMECODE + 1;
	public final static int FLV_CHUNKHEADER_SECONDBYTE = FLV_CHUNKHEADER_FIRSTBYTE + 1;
	
	/**
	 * A tag header is 11 bytes (type 1, size 3, timecode 4, stream id 3). The read buffer is 13
	 * bytes so the header readers also capture the first two payload bytes, which hold the codec
	 * and frame-type bits.
	 */
	public final static int FLV_CHUNKHEADER_HEADERSIZE = 11; 
	public final static int FLV_CHUNKHEADER_BUFFERSIZE = FLV_CHUNKHEADER_HEADERSIZE + 2; 
	public final static int FLV_CHUNKHEADER_VALUESIZE = 1 + 1 + 1 + 1 + 1; 

	/**
	 * Frame-type values as returned by getFrameType from bits 4 and 5 of a video payload's first
	 * byte.
	 */
	public final static int FLV_UFRAME = 0x00;
	public final static int FLV_KFRAME = 0x01;
	public final static int FLV_DFRAME = 0x03;
	public final static int FLV_PFRAME = 0x02;
		
	/**
	 * Positions in the timecodes array passed to interleavePackets and writePackets, each holding
	 * one queue's last absolute timecode.
	 */
	public final static int FLV_TCINDEXAUDIO = 0;
	public final static int FLV_TCINDEXVIDEO = 1;
	public final static int FLV_TCINDEXDATA = 2;

	/**
	 * Returns a fixed string from FileChunk.getChars; id 0 selects a different one and every other
	 * id gets the default.
	 */
	public static String streamCodecToString(int streamCodec)
	{
		String streamCodecStr = FileChunk.getChars(1278 / 202, "");
		switch (streamCodec)
		{
			case 0:
				streamCodecStr = FileChunk.getChars(888 / 157, "");
				break;
		}
		return streamCodecStr;
	}


	/**
	 * Matches the argument case-insensitively against fixed strings and returns the audio codec
	 * id, or -1 when nothing matches; several spellings map to 0x0a. The argument must be non-null
	 * because equalsIgnoreCase is called on it.
	 */
	public static int audioCodecStringToId(String audioCodec)
	{
		int codecId = -1;
		if (audioCodec.equalsIgnoreCase(FileChunk.getChars(83 + 30, ""))
				|| audioCodec.equalsIgnoreCase(FileChunk.getChars(271 / 49, ""))
				|| audioCodec.equalsIgnoreCase(FileChunk.getChars(102 + 74, "")))
			codecId = 0x0a;
		else if (audioCodec.equalsIgnoreCase(Base64.insert("", 30 + 114)))
			codecId = 0x02;
		else if (audioCodec.equalsIgnoreCase(FileChunk.getChars(62 + 42, "")))
			codecId = 0x09;
		else if (audioCodec.equalsIgnoreCase(FileChunk.getChars(1407 / 224, "")))
			codecId = 0x0b;
		else if (audioCodec.equalsIgnoreCase(FileChunk.getChars(126 - 47, "")))
			codecId = 0x00;
		else if (audioCodec.equalsIgnoreCase(Base64.insert("", 900 / 136)))
			codecId = 0x01;
		else if (audioCodec.equalsIgnoreCase(FileChunk.getChars(24 - -55, "")))
			codecId = 0x03;
		else if (audioCodec.equalsIgnoreCase(Base64.insert("", 57 * 41)))
			codecId = 0x04;
		else if (audioCodec.equalsIgnoreCase(Base64.insert("", 56 - -32)))
			codecId = 0x05;
		else if (audioCodec.equalsIgnoreCase(Base64.insert("", 9 - -15)))
			codecId = 0x06;
		else if (audioCodec.equalsIgnoreCase(FileChunk.getChars(78 + 15, "")))
			codecId = 0x07;
		else if (audioCodec.equalsIgnoreCase(Base64.insert("", 102 - 90)))
			codecId = 0x08;
		else if (audioCodec.equalsIgnoreCase(Base64.insert("", 49 - 43)))
			codecId = 0x0f;
		return codecId;
	}


	/**
	 * Ids 2 through 11 each select their own string; any other id, including 0 and negatives,
	 * keeps the default.
	 */
	public static String videoCodecToMetaDataString(int videoCodec)
	{
		String videoCodecStr = Base64.insert("", 210 / 48);
		switch (videoCodec)
		{
			case 2:
				videoCodecStr = Base64.insert("", 27 * 13);
				break;
			case 3:
				videoCodecStr = Base64.insert("", 9 * 47);
				break;
			case 4:
				videoCodecStr = FileChunk.getChars(21 * 19, "");
				break;
			case 5:
				videoCodecStr = FileChunk.getChars(19 * 39, "");
				break;
			case 6:
				videoCodecStr = Base64.insert("", 3 - -47);
				break;
			case 7:
				videoCodecStr = FileChunk.getChars(23 + 13, "");
				break;
			case 8:
				videoCodecStr = Base64.insert("", 47 - 29);
				break;
			case 9:
				videoCodecStr = FileChunk.getChars(39 - 44, "");
				break;
			case 10:
				videoCodecStr = FileChunk.getChars(26 + 61, "");
				break;
			case 11:
				videoCodecStr = FileChunk.getChars(-47 - 52, "");
				break;
		}
		return videoCodecStr;
	}

	/**
	 * Covers ids 0 to 11 and 15; ids 12 to 14 and anything else return the default string.
	 */
	public static String audioCodecToMetaDataString(int audioCodec)
	{
		String audioCodecStr = Base64.insert("", 18 - 37);
		switch (audioCodec)
		{
			case 0:
				audioCodecStr = Base64.insert("", -59 - -14);
				break;
			case 1:
				audioCodecStr = FileChunk.getChars(120 + 73, "");
				break;
			case 2:
				audioCodecStr = Base64.insert("", 624 / 120);
				break;
			case 3:
				audioCodecStr = Base64.insert("", 682 / 176);
				break;
			case 4:
				audioCodecStr = FileChunk.getChars(13 * 11, "");
				break;
			case 5:
				audioCodecStr = FileChunk.getChars(77 + 85, "");
				break;
			case 6:
				audioCodecStr = Base64.insert("", 76 - 53);
				break;
			case 7:
				audioCodecStr = Base64.insert("", 36 - -62);
				break;
			case 8:
				audioCodecStr = Base64.insert("", 565 / 172);
				break;
			case 9:
				audioCodecStr = FileChunk.getChars(687 / 184, "");
				break;
			case 10:
				audioCodecStr = FileChunk.getChars(13 * 51, "");
				break;
			case 11:
				audioCodecStr = FileChunk.getChars(17 * 5, "");
				break;
			case 15:
				audioCodecStr = Base64.insert("", -42 - -60);
				break;
		}
		return audioCodecStr;
	}


	/**
	 * An unmatched id yields a fixed prefix followed by the decimal id, so id 13 gives that prefix
	 * plus "13".
	 */
	public static String audioCodecToString(int audioCodec)
	{
		String audioCodecStr = Base64.insert("", 3 + 56)+audioCodec+"";
		switch (audioCodec)
		{
			case 0:
				audioCodecStr = Base64.insert("", 10 - 8);
				break;
			case 1:
				audioCodecStr = Base64.insert("", 83 - 35);
				break;
			case 2:
				audioCodecStr = Base64.insert("", 43 * 49);
				break;
			case 3:
				audioCodecStr = Base64.insert("", 110 + 80);
				break;
			case 4:
				audioCodecStr = Base64.insert("", 945 / 166);
				break;
			case 5:
				audioCodecStr = FileChunk.getChars(-13 - -55, "");
				break;
			case 6:
				audioCodecStr = FileChunk.getChars(40 - 45, "");
				break;
			case 7:
				audioCodecStr = Base64.insert("", 37 * 35);
				break;
			case 8:
				audioCodecStr = Base64.insert("", 570 / 90);
				break;
			case 9:
				audioCodecStr = FileChunk.getChars(9 * 49, "");
				break;
			case 10:
				audioCodecStr = Base64.insert("", 1182 / 172);
				break;
			case 11:
				audioCodecStr = FileChunk.getChars(6 - 15, "");
				break;
			case 15:
				audioCodecStr = Base64.insert("", 78 - 6);
				break;
		}
		return audioCodecStr;
	}


	/**
	 * Video counterpart of audioCodecStringToId: matching is case-insensitive, the result is -1
	 * when no string matches, and ids 0x07, 0x0a, 0x0B and 0x09 each accept several spellings.
	 */
	public static int videoCodecStringToId(String videoCodec)
	{
		int codecId = -1;
		if (videoCodec.equalsIgnoreCase(Base64.insert("", -20 - 56))
				|| videoCodec.equalsIgnoreCase(FileChunk.getChars(24 - -22, ""))
				|| videoCodec.equalsIgnoreCase(Base64.insert("", 224 / 34)))
			codecId = 0x07;
		else if (videoCodec.equalsIgnoreCase(FileChunk.getChars(975 / 211, "")))
			codecId = 0x02;
		else if (videoCodec.equalsIgnoreCase(FileChunk.getChars(21 * 33, "")))
			codecId = 0x03;
		else if (videoCodec.equalsIgnoreCase(Base64.insert("", 108 / 31)))
			codecId = 0x04;
		else if (videoCodec.equalsIgnoreCase(Base64.insert("", 246 / 37)))
			codecId = 0x05;
		else if (videoCodec.equalsIgnoreCase(Base64.insert("", 529 / 138)))
			codecId = 0x06;
		else if (videoCodec.equalsIgnoreCase(Base64.insert("", -43 - -10)))
			codecId = 0x08;
		else if (videoCodec.equalsIgnoreCase(FileChunk.getChars(39 - 36, ""))
				|| videoCodec.equalsIgnoreCase(Base64.insert("", 76 + 58))
				|| videoCodec.equalsIgnoreCase(FileChunk.getChars(174 / 32, ""))
				|| videoCodec.equalsIgnoreCase(FileChunk.getChars(491 / 98, "")))
			codecId = 0x0a;
		else if (videoCodec.equalsIgnoreCase(FileChunk.getChars(734 / 152, ""))
				|| videoCodec.equalsIgnoreCase(FileChunk.getChars(770 / 222, ""))
				|| videoCodec.equalsIgnoreCase(FileChunk.getChars(-47 - 27, ""))
				|| videoCodec.equalsIgnoreCase(FileChunk.getChars(283 / 58, "")))
			codecId = 0x0B; // 11
		else if (videoCodec.equalsIgnoreCase(FileChunk.getChars(27 * 7, ""))
				|| videoCodec.equalsIgnoreCase(FileChunk.getChars(49 - -46, "")))
			codecId = 0x09; // 9
		return codecId;
	}

	/**
	 * As in audioCodecToString, an unmatched id is appended to a fixed prefix; ids 2 to 11 have
	 * their own strings.
	 */
	public static String videoCodecToString(int videoCodec)
	{
		String videoCodecStr = Base64.insert("", 35 * 31)+videoCodec+"";
		switch (videoCodec)
		{
			case 2:
				videoCodecStr = FileChunk.getChars(15 + 84, "");
				break;
			case 3:
				videoCodecStr = Base64.insert("", 64 - 60);
				break;
			case 4:
				videoCodecStr = FileChunk.getChars(71 - 63, "");
				break;
			case 5:
				videoCodecStr = Base64.insert("", 585 / 165);
				break;
			case 6:
				videoCodecStr = Base64.insert("", 5 + 62);
				break;
			case 7:
				videoCodecStr = Base64.insert("", 242 / 53);
				break;
			case 8:
				videoCodecStr = Base64.insert("", 5 * 13);
				break;
			case 9:
				videoCodecStr = Base64.insert("", 44 - 32);
				break;
			case 10:
				videoCodecStr = Base64.insert("", 11 * 17);
				break;
			case 11:
				videoCodecStr = Base64.insert("", 986 / 179);
				break;
		}
		return videoCodecStr;
	}

	public static String frameTypeToString(int frameType)
	{
		String frameTypeStr = "";
		switch (frameType)
		{
			case 0x01:
				frameTypeStr = "";
				break;
			case 0x02:
				frameTypeStr = "";
				break;
			case 0x03:
				frameTypeStr = "";
				break;
		}
		return frameTypeStr;
	}

	/**
	 * The frame type sits in bits 4-5 of the first video byte. For 0x17, shifting by 4 gives 1 and
	 * masking with 0x03 keeps 1 (FLV_KFRAME); 0x27 gives 2.
	 */
	public static int getFrameType(int firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * The shift sign-extends a negative byte, but the mask keeps only bits 4-5, so (byte)0x97
	 * still yields 1, the same as the int 0x97.
	 */
	public static int getFrameType(byte firstByte)
	{
		return (firstByte >> 4) & 0x03;
	}

	/**
	 * The audio codec is the whole upper nibble of the first audio byte: 0xAF gives 10 and 0x2F
	 * gives 2.
	 */
	public static int getAudioCodec(int firstByte)
	{
		return (firstByte >> 4) & 0x0f;
	}
	
	/**
	 * The video codec is the lower nibble: both 0x17 and 0x27 give 7.
	 */
	public static int getVideoCodec(int firstByte)
	{
		return firstByte & 0x0f;
	}

	/**
	 * Uses the same bits as getFrameType(int), read from the FIRSTBYTE slot that readChunkHeader
	 * or readPrevChunkHeader filled.
	 */
	public static int getFrameType(final int infoArray[])
	{
		return (infoArray[FLV_CHUNKHEADER_FIRSTBYTE] >> 4) & 0x03;
	}

	/**
	 * Reads one tag in order: a type byte, a 3-byte payload size, a 3-byte timecode, then 4 bytes
	 * whose first byte becomes timecode bits 24-31 while the other three are dropped, then the
	 * payload and the 4-byte trailing size. A null stream returns null at once.
	 */
	public static AMFPacket readChunk(InputStream is)
	{
		int fBytes = 0;
		byte[] buffer = new byte[4];
		AMFPacket chunk = null;

		if (is == null) return null;

		try
		{
			if ((fBytes = is.read(buffer, 0, 1)) != -1)
			{
				// Masking with 0x0ff turns the signed byte into the range 0-255, so tag type 0x92
				// stays 146 instead of becoming -110.
				int type = ((int)buffer[0])&0x0ff;
				if ((fBytes = is.read(buffer, 0, 3)) != -1)
				{
					int packetSize = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
					if ((fBytes = is.read(buffer, 0, 3)) != -1)
					{
						long timecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
						if ((fBytes = is.read(buffer, 0, 4)) != -1)
						{
							// The fourth timecode byte is the extended high byte, so timecode
							// bytes 00 03 E8 with an extension byte of 01 give 0x010003E8.
							timecode |= (long)(buffer[0] & 0xFF) << 24;
							chunk = new AMFPacket(type, 0, packetSize);
							chunk.setTimecode(timecode);
							byte[] mbuffer = new byte[packetSize];
							if ((fBytes = is.read(mbuffer)) != -1)
							{
								chunk.addData(mbuffer, 0, packetSize);
								// This read consumes the 4-byte trailing size so the stream is
								// left at the next tag; its result matters only to the
								// end-of-stream test below.
								fBytes = is.read(buffer, 0, 4);
							}
						}
					}
				}
			}
			// any read hitting the end of the stream invalidates the chunk
			if (fBytes == -1)
				chunk = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(11 - 41, "") + e.toString());
		}
		return chunk;
	}

	/**
	 * Uses the same layout as readChunk(InputStream), but readFully either fills each field or
	 * throws. A truncated tag therefore ends in the catch and returns null, and nothing is logged.
	 */
	public static AMFPacket readChunk(DataInput dis)
	{
		byte[] buffer = new byte[4];
		AMFPacket chunk = null;

		if (dis == null) return null;

		try
		{
			dis.readFully(buffer, 0, 1);
			int type = ((int)buffer[0])&0x0ff;
			dis.readFully(buffer, 0, 3);
			int packetSize = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
			dis.readFully(buffer, 0, 3);
			long timecode = BufferUtils.byteArrayToInt(buffer, 0, 3, false);
			dis.readFully(buffer, 0, 4);
			timecode |= (long)(buffer[0] & 0xFF) << 24;
			chunk = new AMFPacket(type, 0, packetSize);
			chunk.setTimecode(timecode);
			byte[] mbuffer = new byte[packetSize];
			dis.readFully(mbuffer);
			chunk.addData(mbuffer, 0, packetSize);
			dis.readFully(buffer, 0, 4);
		}
		catch (Exception e)
		{
			chunk = null;
		}
		return chunk;
	}

	/**
	 * Steps back one tag; the file pointer must sit just after a tag's 4-byte trailing size. It
	 * reads that size, seeks back size + 4 bytes to the tag's start, fills infoArray and leaves
	 * the pointer at the payload start. Example: with pointer 1000 and trailing size 311, it seeks
	 * to 996, reads back to 1000, seeks to 685, reads 13 bytes to 698 and finally sits at 696,
	 * which is 685 + 11.
	 */
	public static void readPrevChunkHeader(final RandomAccessFile file,  byte buffer[],  int infoArray[])
	{
		// Type 127 is set before anything else, so a null file, a trailing size of 0 or less, or
		// an exception all leave this marker in the type slot.
		infoArray[FLV_CHUNKHEADER_ITYPE] = 127;
		if (file == null) return;

		try
		{
			file.seek(file.getFilePointer() - 4);
			file.readFully(buffer, 0, 4);
			int packetSize = BufferUtils.byteArrayToInt(buffer, 0, 4, false);
			if (packetSize > 0)
			{
				file.seek(file.getFilePointer() - (packetSize + 4));
				file.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
				infoArray[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 255;
				infoArray[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 255;
				infoArray[FLV_CHUNKHEADER_ISIZE] <<= 8;
				infoArray[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 255;
				infoArray[FLV_CHUNKHEADER_ISIZE] <<= 8;
				infoArray[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 255;
				// The timecode is rebuilt with byte 7, the extended byte, as the top 8 bits and
				// bytes 4-6 below it: bytes 00 03 E8 01 give 0x010003E8.
				infoArray[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 255;
				infoArray[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				infoArray[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 255;
				infoArray[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				infoArray[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 255;
				infoArray[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
				infoArray[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 255;
				// BUFFERSIZE-2 and BUFFERSIZE-1 are indices 11 and 12, the payload's first two
				// bytes.
				infoArray[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[FLV_CHUNKHEADER_BUFFERSIZE-2] & 255;
				infoArray[FLV_CHUNKHEADER_SECONDBYTE] = buffer[FLV_CHUNKHEADER_BUFFERSIZE-1] & 255;
				// Backing up 2 bytes undoes the two payload bytes read past the header, so the
				// caller reads the payload next.
				file.seek(file.getFilePointer() - 2);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("",4+7) + e.toString());
		}
	}

	/**
	 * Reads the tag header at the current pointer into infoArray, then seeks to chunkPos + 11 so
	 * the payload follows, whatever extra was read. The first and second payload bytes are stored
	 * here as signed bytes; the bit extractors mask them, and isVideoKeyFrame(int[]) masks the
	 * second byte itself. Any exception, including fewer than 13 bytes left in the file, resets
	 * the type slot to 127.
	 */
	public static void readChunkHeader(final RandomAccessFile file,  byte buffer[],  int infoArray[])
	{
		infoArray[FLV_CHUNKHEADER_ITYPE] = 127;
		if (file == null) return;

		long chunkPos = 0L;

		try
		{
			chunkPos = file.getFilePointer();
			file.readFully(buffer, 0, FLV_CHUNKHEADER_BUFFERSIZE);
			infoArray[FLV_CHUNKHEADER_ITYPE] = buffer[0] & 255;
			infoArray[FLV_CHUNKHEADER_ISIZE] = buffer[1] & 255;
			infoArray[FLV_CHUNKHEADER_ISIZE] <<= 8;
			infoArray[FLV_CHUNKHEADER_ISIZE] |= buffer[2] & 255;
			infoArray[FLV_CHUNKHEADER_ISIZE] <<= 8;
			infoArray[FLV_CHUNKHEADER_ISIZE] |= buffer[3] & 255;
			infoArray[FLV_CHUNKHEADER_ITIMECODE] = buffer[7] & 255;
			infoArray[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			infoArray[FLV_CHUNKHEADER_ITIMECODE] |= buffer[4] & 255;
			infoArray[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			infoArray[FLV_CHUNKHEADER_ITIMECODE] |= buffer[5] & 255;
			infoArray[FLV_CHUNKHEADER_ITIMECODE] <<= 8;
			infoArray[FLV_CHUNKHEADER_ITIMECODE] |= buffer[6] & 255;
			infoArray[FLV_CHUNKHEADER_FIRSTBYTE] = buffer[FLV_CHUNKHEADER_HEADERSIZE]; // 11
			infoArray[FLV_CHUNKHEADER_SECONDBYTE] = buffer[FLV_CHUNKHEADER_HEADERSIZE+1]; // 12
			file.seek(chunkPos+FLV_CHUNKHEADER_HEADERSIZE);
		}
		catch (Exception e)
		{
			infoArray[FLV_CHUNKHEADER_ITYPE] = 127;
		}
	}

	/**
	 * Skips the 13-byte file header: 4 bytes of signature and version, 1 flags byte, the 4-byte
	 * header length and the first 4-byte trailing size. Nothing read is checked; a null stream or
	 * an end-of-stream result gives false.
	 */
	public static boolean readHeader(InputStream is)
	{
		int fBytes = 0;
		byte[] buffer = new byte[4];
		
		if (is == null) return false; 
		
		try
		{
			if ((fBytes=is.read(buffer, 0, 4)) != -1)
			{
				if ((fBytes=is.read(buffer, 0, 1)) != -1)
				{
					if ((fBytes=is.read(buffer, 0, 4)) != -1)
					{
						fBytes=is.read(buffer, 0, 4);
					}
				}
			}
			if (fBytes == -1)
				return false;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 5 - -62) + e.toString());
		}
		return true;
	}

	/**
	 * Skips the same 13 bytes using readFully. An exception, including a header shorter than 13
	 * bytes, is logged and gives false.
	 */
	public static boolean readHeader(DataInput dis)
	{
		byte[] buffer = new byte[4];
		
		if (dis == null) return false; 
		
		try
		{
			dis.readFully(buffer, 0, 4);
			dis.readFully(buffer, 0, 1);
			dis.readFully(buffer, 0, 4);
			dis.readFully(buffer, 0, 4);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(7 * 23, "") + e.toString());
			return false;
		}
		return true;
	}
	
	/**
	 * Writes the 13-byte file header: "FLV", version 1, flags 5 (audio bit 4 plus video bit 1),
	 * header length 9, and a zero trailing size for the tag that comes before the first one. A
	 * null stream is logged and nothing is written.
	 */
	public static void writeShortHeader(OutputStream os)
	{
		byte[] buffer = new byte[4];
		
		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 36 + 96));
			return;
		}

		try
		{
			buffer[0] = 'F';
			buffer[1] = 'L';
			buffer[2] = 'V';
			buffer[3] = 1;
			os.write(buffer);
			buffer[0] = 5;
			os.write(buffer, 0, 1);
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 9;
			os.write(buffer);
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			os.write(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 87 + 96) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes byte for byte the same 13 bytes as writeShortHeader(OutputStream), to a DataOutput.
	 */
	public static void writeShortHeader(DataOutput dos)
	{
		byte[] buffer = new byte[4];
		
		if (dos == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-52 - 6, ""));
			return;
		}

		try
		{
			buffer[0] = 'F';
			buffer[1] = 'L';
			buffer[2] = 'V';
			buffer[3] = 1;
			dos.write(buffer);
			buffer[0] = 5;
			dos.write(buffer, 0, 1);
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 9;
			dos.write(buffer);
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			dos.write(buffer);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(98 + 82, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Passes -1 for width and height and a null encoder, so only duration, the date and the given
	 * properties go into the metadata tag.
	 */
	public static void writeHeader(OutputStream os, double duration, Map properties)
	{
		FLVUtils.writeHeader(os, duration, -1, -1, null, properties);
	}
	
	/**
	 * Writes the same 13-byte file header as writeShortHeader and then one script-data tag (type
	 * 18) at timecode 0. Its payload is an AMF list: a fixed string item followed by a mixed
	 * array. The array holds the duration, the current date formatted in the default time zone and
	 * locale, width and height when not negative, the encoder when non-null, and each properties
	 * entry converted by AMFUtils.convertParams. An entry whose conversion returns null is left
	 * out.
	 */
	@SuppressWarnings("unchecked")
	public static void writeHeader(OutputStream os, double duration, int width, int height, String encoder, Map properties)
	{
		byte[] buffer = new byte[4];
		
		
		if (os == null)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 107 - 13));
			return;
		}

		try
		{
			buffer[0] = 'F';
			buffer[1] = 'L';
			buffer[2] = 'V';
			buffer[3] = 1;
			os.write(buffer);
			buffer[0] = 5;
			os.write(buffer, 0, 1);
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 9;
			os.write(buffer);
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			buffer[3] = 0;
			os.write(buffer);
			// 18 is the script-data tag type, the same default that interleavePackets and
			// writePackets use for data packets.
			int chunkType = 18;
			int dataSize = 0;
			byte[] chunkBuffer;

			Date now = new Date();
			FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(39 * 55, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
			String dateString = dateFormat.format(now);

			AMFDataList amfData = new AMFDataList();
			AMFDataMixedArray amfMixedArray = new AMFDataMixedArray();

			amfMixedArray.put(Base64.insert("", 2 + 1), new AMFDataItem(duration));
			amfMixedArray.put(FileChunk.getChars(21 - -2, ""), new AMFDataItem(dateString));
			
			if (height >= 0)
				amfMixedArray.put(FileChunk.getChars(63 - 27, ""), new AMFDataItem(height));
			
			if (width >= 0)
				amfMixedArray.put(FileChunk.getChars(23 * 63, ""), new AMFDataItem(width));

			if (encoder != null)
				amfMixedArray.put(FileChunk.getChars(42 - -44, ""), new AMFDataItem(encoder));
			
			if (properties != null)
			{
				// One reusable single-element array passes each value to AMFUtils.convertParams,
				// and only the first converted element is stored under the original key.
				Object objects[] = new Object[1];
				for (String key : (Set<String>)properties.keySet())
				{
					objects[0] = properties.get(key);
					AMFData[] amfObjs = AMFUtils.convertParams(objects);
					if (amfObjs != null)
						amfMixedArray.put(key, amfObjs[0]);
				}
			}
			
			amfData.add(new AMFDataItem(Base64.insert("", 83 - 32)));
			amfData.add(amfMixedArray);

			// The serialized length becomes both the tag's size field and the count of bytes
			// writeChunk copies; the trailing size is then this length plus 11.
			chunkBuffer = amfData.serialize();
			dataSize = chunkBuffer.length;
			writeChunk(os, ByteBuffer.wrap(chunkBuffer), dataSize, 0, (byte)chunkType);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 49 * 43) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Writes one complete tag: the 11-byte header, dataSize payload bytes and the 4-byte trailing
	 * size. Payload bytes come from the buffer's backing array starting at arrayOffset, so the
	 * buffer's position is ignored and dataSize must not exceed what the array holds past that
	 * offset. A null data buffer writes the header and trailer with no payload. The size field
	 * holds only 24 bits, so dataSize must stay below 16,777,216.
	 */
	public static void writeChunk(OutputStream os, ByteBuffer data, int dataSize, long timeCode, byte chunkType)
	{
		byte[] buffer = new byte[4];
		int i;
		
		if (os == null) return;
		
		try
		{
			buffer[0] = chunkType;
			os.write(buffer,0, 1);
			buffer[0] = (byte)(0x0ff & (dataSize >> 16));
			buffer[1] = (byte)(0x0ff & (dataSize >> 8));
			buffer[2] = (byte)(0x0ff & dataSize);
			os.write(buffer, 0, 3);
			// The timecode's low 24 bits go first, most significant byte first, and bits 24-31 go
			// last as the extended byte: 0x01234567 is written as 23 45 67 01.
			buffer[0] = (byte)(0x0ffL & (timeCode >> 16));
			buffer[1] = (byte)(0x0ffL & (timeCode >> 8));
			buffer[2] = (byte)(0x0ffL & (timeCode));
			buffer[3] = (byte)(0x0ffL & (timeCode >> 24));
			os.write(buffer, 0, 4);
			// These three zero bytes fill the stream id field.
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			os.write(buffer, 0, 3);

			if (data != null)
			{
				byte[] b = data.array();
				i = data.arrayOffset();

				if (b != null)
					os.write(b, i, dataSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 43 * 57) + dataSize);
			}
			// The trailing size counts header plus payload, which lets a reader step back over a
			// tag: a 300-byte payload gives 311, written big-endian as 00 00 01 37.
			int chunkSize = dataSize + FLV_CHUNKHEADER_HEADERSIZE;
			buffer[0] = (byte)(0x0ff & (chunkSize >> 24));
			buffer[1] = (byte)(0x0ff & (chunkSize >> 16));
			buffer[2] = (byte)(0x0ff & (chunkSize >> 8));
			buffer[3] = (byte)(0x0ff & chunkSize);
			os.write(buffer);
		}
		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(37 * 9, "") + e.toString());
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 50 - 41) + chunkType);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(65 + 81, "")+ data);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 33 * 11) + timeCode);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(44 + 43, "") + dataSize);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -26 - -52) + buffer);
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 92 + 106) + os);
			
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(996 / 173, "")+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * DataOutput twin of writeChunk(OutputStream), with the same layout, the same backing-array
	 * rule and the same 24-bit size limit.
	 */
	public static void writeChunk(DataOutput dos, ByteBuffer data, int dataSize, long timeCode, byte chunkType)
	{
		byte[] buffer = new byte[4];
		int i;
		
		if (dos == null) return;
		
		try
		{
			buffer[0] = chunkType;
			dos.write(buffer,0, 1);
			buffer[0] = (byte)(0x0ff & (dataSize >> 16));
			buffer[1] = (byte)(0x0ff & (dataSize >> 8));
			buffer[2] = (byte)(0x0ff & dataSize);
			dos.write(buffer, 0, 3);
			buffer[0] = (byte)(0x0ffL & (timeCode >> 16));
			buffer[1] = (byte)(0x0ffL & (timeCode >> 8));
			buffer[2] = (byte)(0x0ffL & (timeCode));
			buffer[3] = (byte)(0x0ffL & (timeCode >> 24));
			dos.write(buffer, 0 , 4);
			buffer[0] = 0;
			buffer[1] = 0;
			buffer[2] = 0;
			dos.write(buffer, 0 , 3);

			if (data != null)
			{
				byte b[] = data.array();
				i = data.arrayOffset();
				if (b != null)
					dos.write(b, i, dataSize);
				else
					WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 93 + 115) + dataSize);
			}
			int chunkSize = dataSize + FLV_CHUNKHEADER_HEADERSIZE;
			buffer[0] = (byte)(0x0ff & (chunkSize >> 24));
			buffer[1] = (byte)(0x0ff & (chunkSize >> 16));
			buffer[2] = (byte)(0x0ff & (chunkSize >> 8));
			buffer[3] = (byte)(0x0ff & chunkSize);
			dos.write(buffer);
		}
		catch (Exception e)
		{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(547 / 86, "") + e.toString());
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -65 - 46) + chunkType);
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(593 / 189, "")+ data);
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(22 - -29, "") + timeCode);
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 41 * 47) + dataSize);
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -64 - -27)+ buffer);
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(136 / 42, "")+ dos);

			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(724 / 165, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Delegates with no dataTypes, so every data packet gets type 18.
	 */
	@SuppressWarnings("rawtypes")
	public static List interleavePackets(List audioList, List videoList, List dataList, List audioTCList, List videoTCList, List dataTCList, long[] timecodes)
	{
		return FLVUtils.interleavePackets(audioList, videoList, dataList, audioTCList, videoTCList, dataTCList, null, timecodes);
	}

	/**
	 * Merges three queues into one list ordered by absolute timecode without changing the input
	 * lists. Each TC list holds per-queue deltas: an entry's absolute time is its delta plus the
	 * absolute time of the previous entry from the same queue, starting from the value in
	 * timecodes. Each round takes the smallest head; ties go to data, then video, then audio. The
	 * payload lists and dataTypes must run parallel to their TC lists.
	 */
	@SuppressWarnings({"unchecked","rawtypes"})
	public static List<AMFPacket> interleavePackets(List audioList, List videoList, List dataList, List audioTCList, List videoTCList, List dataTCList, List dataTypes, long[] timecodes)
	{
		List<AMFPacket> packets = new ArrayList<AMFPacket>();
		try
		{
			// last absolute timecodes per list, copied back to timecodes once all lists are consumed
			long audioTimecodeLast = timecodes[FLV_TCINDEXAUDIO];
			long videoTimecodeLast = timecodes[FLV_TCINDEXVIDEO];
			long dataTimecodeLast = timecodes[FLV_TCINDEXDATA];
			int timecodeIndexAudio = 0;
			int timecodeIndexVideo = 0;
			int timecodeIndexData = 0;
			AMFPacket chunk = null;
			ByteBuffer data = null;
			long audioTimecodeAbs;
			long videoTimecodeAbs;
			long dataTimecodeAbs;
			long dataTimecode = 0L;
			long videoTimecode = 0L;
			long audioTimecode = 0L;
			// Example: audio deltas [0, 23], video [0, 33], no data and timecodes {100, 100, 0}.
			// The rounds pick video at 100 (the tie goes to video), audio at 100, audio at 123 and
			// video at 133, and timecodes ends as {123, 133, 0}.
			while(true)
			{
				// The loop ends only when all three indexes have reached their list sizes.
				if (audioTCList.size() == timecodeIndexAudio && videoTCList.size() == timecodeIndexVideo && dataTCList.size() == timecodeIndexData)
					break;
					
				// Resetting to Long.MAX_VALUE each round makes an exhausted queue lose every
				// comparison.
				dataTimecodeAbs = videoTimecodeAbs = audioTimecodeAbs = Long.MAX_VALUE;
				dataTimecode = videoTimecode = audioTimecode = 0L;
				if (audioTCList.size() > timecodeIndexAudio)
				{
					audioTimecode = (Long)audioTCList.get(timecodeIndexAudio);
					audioTimecodeAbs = audioTimecode+audioTimecodeLast;
				}
				
				if (videoTCList.size() > timecodeIndexVideo)
				{
					videoTimecode = (Long)videoTCList.get(timecodeIndexVideo);
					videoTimecodeAbs = videoTimecode+videoTimecodeLast;
				}
				
				if (dataTCList.size() > timecodeIndexData)
				{
					dataTimecode = (Long)dataTCList.get(timecodeIndexData);
					dataTimecodeAbs = dataTimecode+dataTimecodeLast;
				}
				
				chunk = null;
				// The <= tests break ties: data first, then video before audio.
				if (dataTimecodeAbs <= videoTimecodeAbs && dataTimecodeAbs <= audioTimecodeAbs)
				{
					data = (ByteBuffer)dataList.get(timecodeIndexData);
					byte dataType = 18;
					if(dataTypes != null)
					{
						dataType = ((Integer)dataTypes.get(timecodeIndexData)).byteValue();
					}
					
					chunk = new AMFPacket();
					chunk.setType(dataType);
					// The packet keeps both the raw delta and the absolute time;
					// writePackets(OutputStream, List, long) writes the absolute one.
					chunk.setTimecode(dataTimecode);
					chunk.setAbsTimecode(dataTimecodeAbs);
					chunk.setDataBuffer(data);
					dataTimecodeLast = dataTimecodeAbs;
					timecodeIndexData++;
				}
				else if (videoTimecodeAbs <= audioTimecodeAbs && videoTimecodeAbs <= dataTimecodeAbs)
				{
					data = (ByteBuffer)videoList.get(timecodeIndexVideo);
					chunk = new AMFPacket();
					chunk.setType(9);
					chunk.setTimecode(videoTimecode);
					chunk.setAbsTimecode(videoTimecodeAbs);
					chunk.setDataBuffer(data);
					videoTimecodeLast = videoTimecodeAbs;
					timecodeIndexVideo++;
				}
				else
				{
					data = (ByteBuffer)audioList.get(timecodeIndexAudio);
					chunk = new AMFPacket();
					chunk.setType(8);
					chunk.setTimecode(audioTimecode);
					chunk.setAbsTimecode(audioTimecodeAbs);
					chunk.setDataBuffer(data);
					audioTimecodeLast = audioTimecodeAbs;
					timecodeIndexAudio++;
				}
				if (chunk != null)
					packets.add(chunk);
			}
			// These are written back only on a normal exit; after an exception the array keeps its
			// old values while the partial list is still returned.
			timecodes[FLV_TCINDEXAUDIO] = audioTimecodeLast;
			timecodes[FLV_TCINDEXVIDEO] = videoTimecodeLast;
			timecodes[FLV_TCINDEXDATA] = dataTimecodeLast;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(53 * 59, "") + audioTCList.size() + FileChunk.getChars(455 / 98, "") + videoTCList.size()+ Base64.insert("", 45 * 49)+dataTCList.size() + FileChunk.getChars(-19 - 19, "") + e.toString());
			e.printStackTrace();
		}
		return packets;
	}
	
	/**
	 * Writes already interleaved packets, shifting each absolute timecode down by ofsDW. A result
	 * below zero is logged as a warning and written as 0, so absolute 40 with offset 100 becomes
	 * 0.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void writePackets(OutputStream os, List packets, long ofsDW)
	{
		try
		{
			ByteBuffer data = null;
			long timecodeAbs = 0L;

			for (AMFPacket chunk : (List<AMFPacket>)packets)
			{
				data = chunk.getDataBuffer();
				timecodeAbs = chunk.getAbsTimecode()-ofsDW;

				if(timecodeAbs<0)
				{
					WMSLoggerFactory.getLogger(FLVUtils.class).warn(FileChunk.getChars(17 * 35, "")+chunk.getAbsTimecode()+""+ofsDW);
					timecodeAbs=0L;
				}

				// writeChunk reads from the backing array at arrayOffset, so the buffer's limit
				// must equal the payload length counted from there.
				FLVUtils.writeChunk(os, data, data.limit(), timecodeAbs, (byte)chunk.getType());

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-30 - -58, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Delegates with no dataTypes, so data tags use type 18.
	 */
	@SuppressWarnings("rawtypes")
	public static void writePackets(OutputStream os, List audioList, List videoList, List dataList, List audioTCList, List videoTCList, List dataTCList, long[] timecodes)
	{
		writePackets(os,audioList,videoList, dataList, audioTCList, videoTCList, dataTCList, null, timecodes);
	}

	/**
	 * Delegates with no timecode adjuster.
	 */
	@SuppressWarnings("rawtypes")
	public static void writePackets(OutputStream os, List audioList, List videoList, List dataList, List audioTCList, List videoTCList, List dataTCList, List dataTypes, long[] timecodes)
	{
		writePackets(os,audioList,videoList, dataList, audioTCList, videoTCList, dataTCList, dataTypes, timecodes, null);
	}

	/**
	 * Uses the same merge and tie order as interleavePackets, but writes each tag as soon as it is
	 * chosen. It then removes that entry from the front of its payload, TC and dataTypes lists, so
	 * the lists must be mutable and are empty on success. Tags carry the absolute timecode, not
	 * the delta. For data tags the adjuster may return a replacement buffer, and null keeps the
	 * original. After an exception the lists stay partly consumed while timecodes keeps its old
	 * values.
	 */
	@SuppressWarnings("rawtypes")
	public static void writePackets(OutputStream os, List audioList, List videoList, List dataList, List audioTCList, List videoTCList, List dataTCList, List dataTypes, long[] timecodes, IFLVWriterAdjustTimecode iFLVWriterAdjustTimecode)
	{
		try
		{
			ByteBuffer data = null;
			
			// last absolute timecodes per list, copied back to timecodes once all lists are written
			long audioTimecodeLast = timecodes[FLV_TCINDEXAUDIO];
			long videoTimecodeLast = timecodes[FLV_TCINDEXVIDEO];
			long dataTimecodeLast = timecodes[FLV_TCINDEXDATA];
			long audioTimecodeAbs;
			long videoTimecodeAbs;
			long dataTimecodeAbs;
			
			byte dataType = 18;
			while(true)
			{
				// Because entries are removed as they are written, the loop tests for three empty
				// TC lists instead of comparing indexes.
				if (audioTCList.size() == 0 && videoTCList.size() == 0 && dataTCList.size() == 0)
					break;
					
				dataTimecodeAbs = videoTimecodeAbs = audioTimecodeAbs = Long.MAX_VALUE;
				if (audioTCList.size() > 0)
				{
					audioTimecodeAbs = ((Long)audioTCList.get(0)).longValue()+audioTimecodeLast;
				}
				
				if (videoTCList.size() > 0)
				{
					videoTimecodeAbs = ((Long)videoTCList.get(0)).longValue()+videoTimecodeLast;
				}
				
				if (dataTCList.size() > 0)
				{
					dataTimecodeAbs = ((Long)dataTCList.get(0)).longValue()+dataTimecodeLast;
				}
				
				if (dataTimecodeAbs <= videoTimecodeAbs && dataTimecodeAbs <= audioTimecodeAbs)
				{
					data = (ByteBuffer)dataList.get(0);
					
					dataType = 18;
					if(dataTypes != null)
					{
						dataType = ((Integer)dataTypes.get(0)).byteValue();
					}
					
					// The adjuster receives the absolute timecode the tag will carry, and the
					// returned buffer's limit sets the written size.
					ByteBuffer newData=data;
					if(iFLVWriterAdjustTimecode!=null)
					{
						newData = iFLVWriterAdjustTimecode.adjustDataTimecode(data, dataType, dataTimecodeAbs);
						if(newData==null)
							newData = data;
					}
					
					FLVUtils.writeChunk(os, newData, newData.limit(), dataTimecodeAbs, dataType);
					dataTimecodeLast = dataTimecodeAbs;
					// dataTypes is trimmed in step with dataList and dataTCList, so index 0 refers
					// to the same entry in all three.
					if(dataTypes != null)
						dataTypes.remove(0);
					dataList.remove(0);
					dataTCList.remove(0);
				}
				else if (videoTimecodeAbs <= audioTimecodeAbs && videoTimecodeAbs <= dataTimecodeAbs)
				{
					data = (ByteBuffer)videoList.get(0);
					FLVUtils.writeChunk(os, data, data.limit(), videoTimecodeAbs, (byte)9);
					videoTimecodeLast = videoTimecodeAbs;
					videoList.remove(0);
					videoTCList.remove(0);
				}
				else
				{
					data = (ByteBuffer)audioList.get(0);
					FLVUtils.writeChunk(os, data, data.limit(), audioTimecodeAbs, (byte)8);
					audioTimecodeLast = audioTimecodeAbs;
					audioList.remove(0);
					audioTCList.remove(0);
				}
			}
			timecodes[FLV_TCINDEXAUDIO] = audioTimecodeLast;
			timecodes[FLV_TCINDEXVIDEO] = videoTimecodeLast;
			timecodes[FLV_TCINDEXDATA] = dataTimecodeLast;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 19 * 55) + audioTCList.size() + Base64.insert("", 29 * 25) + videoTCList.size()+ FileChunk.getChars(33 - 19, "")+dataTCList.size() + Base64.insert("", 7 + 24) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebases the three queues on their common start: it finds the smallest first timecode,
	 * subtracts it from the first entry of each non-empty list and returns it. Example: audio
	 * first 1500, video first 1480 and data empty give 1480, leaving audio at 20 and video at 0.
	 * Later entries are left unchanged. If all three lists are empty it returns Long.MAX_VALUE and
	 * changes nothing.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static long adjustFirstPacketTCs(List audioTCList, List videoTCList, List dataTCList)
	{
		long audioFirstTC = (audioTCList.size() > 0)?((Long)audioTCList.get(0)).longValue():Long.MAX_VALUE;
		long videoFirstTC = (videoTCList.size() > 0)?((Long)videoTCList.get(0)).longValue():Long.MAX_VALUE;
		long dataFirstTC = (dataTCList.size() > 0)?((Long)dataTCList.get(0)).longValue():Long.MAX_VALUE;
		// Empty lists contribute Long.MAX_VALUE, so they never become the minimum.
		long orgFirstTC = Math.min(audioFirstTC, Math.min(videoFirstTC,dataFirstTC));
		long tc;
		
		if (audioTCList.size() > 0)
		{
			tc = ((Long)audioTCList.get(0)).longValue();
			tc -= orgFirstTC;
			audioTCList.set(0, new Long(tc));
		}
									
		if (videoTCList.size() > 0)
		{
			tc = ((Long)videoTCList.get(0)).longValue();
			tc -= orgFirstTC;
			videoTCList.set(0, new Long(tc));
		}
									
		if (dataTCList.size() > 0)
		{
			tc = ((Long)dataTCList.get(0)).longValue();
			tc -= orgFirstTC;
			dataTCList.set(0, new Long(tc));
		}
		
		return orgFirstTC;
	}
	
	/**
	 * Patches the duration number in the file's first script tag in place. It first compares 8
	 * bytes at offset 44 with a fixed string and, on a match, overwrites the 8-byte double at
	 * offset 53, skipping the single byte at 52. Otherwise it parses the first tag after the file
	 * header and, for type 18 or 15, searches the payload for the duration entry. Closing happens
	 * in a separate step, so the file is released even when patching fails.
	 */
	public static void writeDuration(File inFile,  double duration)
	{
		RandomAccessFile raFile = null;
		
		try
		{
				raFile = new WowzaRandomAccessFile(inFile.toString(), FileChunk.getChars(89 + 38, ""));
				raFile.seek(44);
				byte[] b = new byte[8];
				raFile.read(b);
				String filemetadata = "";
				try
				{
					// new String(b) decodes with the platform default charset, and the comparison
					// below is exact and case-sensitive.
					filemetadata = new String(b);
				}
				catch (Exception e) {}

				boolean processed = false;
				if (processed == false && filemetadata != null && filemetadata.equals(FileChunk.getChars(20 + 126, "")))
				{
					raFile.seek(53);
					raFile.writeDouble(duration);
					processed = true;
				}
				
				if (processed == false)
				{
					// Offset 13 is the first tag, right after the file header; readChunkHeader
					// then leaves the pointer at its payload.
					raFile.seek(13);
					int infoArray[] = new int[FLVUtils.FLV_CHUNKHEADER_VALUESIZE];
					byte buffer[] = new byte[FLVUtils.FLV_CHUNKHEADER_BUFFERSIZE];
					FLVUtils.readChunkHeader(raFile, buffer, infoArray);
					if (infoArray[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 18 || infoArray[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 15)
					{
						byte[] b2 = new byte[infoArray[FLVUtils.FLV_CHUNKHEADER_ISIZE]];
						raFile.read(b2,0,b2.length);
						
						// find the AMF property name "duration" and overwrite the number that follows it
						for(int i=0;i<b2.length-10;i++)
						{
							// The leading 8 is the low byte of the key's 2-byte length and the
							// trailing 0 is the AMF0 number marker, so the double starts at i +
							// 10. The loop bound keeps i + 9 inside the array.
							if(	b2[i+0] == 8 &&
								b2[i+1] == 'd' &&
								b2[i+2] == 'u' &&
								b2[i+3] == 'r' &&
								b2[i+4] == 'a' &&
								b2[i+5] == 't' &&
								b2[i+6] == 'i' &&
								b2[i+7] == 'o' &&
								b2[i+8] == 'n' &&
								b2[i+9] == (byte)0)
							{
								// After reading the payload the pointer is at payloadStart + size,
								// so subtracting size and adding i + 10 lands on the double: a
								// payload at 24 with a match at i = 30 is written at 64.
								raFile.seek(raFile.getFilePointer()-infoArray[FLVUtils.FLV_CHUNKHEADER_ISIZE]+
										i+10);
								raFile.writeDouble(duration);
								processed=true;
								break;
							}
						}
					}
				}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 479 / 94) + e.toString());
			e.printStackTrace();
		}
		try
		{
			if (raFile != null)
				raFile.close();
			raFile = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(5 * 41, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the file's last timecode in milliseconds, or 0 when neither approach works. First it
	 * reads the header and first tag as a stream. If that tag is type 18 and its second AMF item
	 * is a mixed array with the expected key, the value there is multiplied by 1000 and rounded,
	 * so 12.3456 gives 12346. Otherwise it reads the timecode of the last tag through random
	 * access.
	 */
	public static long getLastTC(File inFile)
	{
		long lastTC = 0L;
		boolean processed = false;
		
		if (processed == false)
		{
			BufferedInputStream bis = null;
			try
			{
				bis = new BufferedInputStream(new FileInputStream(inFile));
				// readHeader's result is not checked; readChunk returns null on a short file and
				// the resulting exception is logged, which leads to the random-access fallback.
				FLVUtils.readHeader(bis);
				
				AMFPacket metaData = FLVUtils.readChunk(bis);
				if (metaData.getType() == 18)
				{
					AMFDataList amfList = new AMFDataList(metaData.getData());
					
					// AMF type 8 is the mixed array, the only container this check accepts.
					if (amfList.size() > 1 && amfList.get(1).getType() == 8)
					{
						AMFDataMixedArray props = (AMFDataMixedArray)amfList.get(1);
						if(props.containsKey(FileChunk.getChars(59 * 45, "")))
						{
							double duration = props.getDouble(Base64.insert("", 43 * 47));
							lastTC = Math.round(duration * 1000);
							
							processed = true;
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 55 - 57) + e.toString());
			}
			try
			{
				if (bis != null)
					bis.close();
				bis = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", -3 - 12) + e.toString());
			}
		}

		if (processed == false)
		{
			long chunkSize = 0;
			RandomAccessFile raFile = null;
			try
			{
				raFile = new WowzaRandomAccessFile(inFile.toString(),"");
				chunkSize = raFile.length();
				// More than 17 bytes means the 13-byte header plus at least one trailing 4-byte
				// size.
				if (chunkSize > 17)
				{
					// The last 4 bytes are the final tag's trailing size, and stepping back size +
					// 4 from the end reaches that tag's start: length 5000 and size 311 give 4685.
					raFile.seek(chunkSize - 4);
					int packetSize = raFile.readInt();
					if (packetSize > 0)
					{
						raFile.seek(chunkSize - (packetSize + 4));
						
						int infoArray[] = new int[FLV_CHUNKHEADER_VALUESIZE];
						byte buffer[] = new byte[FLV_CHUNKHEADER_BUFFERSIZE];
								
						readChunkHeader(raFile, buffer, infoArray);
						// The mask reads the 32-bit timecode as unsigned, so 0xFFFFFFFF gives
						// 4294967295 instead of -1.
						lastTC = (infoArray[FLV_CHUNKHEADER_ITIMECODE]&0x0ffffffffL);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 48 - 10) + e.toString());
			}
			
			try
			{
				if (raFile != null)
					raFile.close();
				raFile = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(11 * 51, "") + e.toString());
			}
		}
		return lastTC;
	}
	
	/**
	 * A video tag (type 9) with at least 2 bytes counts as a key frame when its frame type is
	 * FLV_KFRAME. For codec 7 the second byte must also be 1, so first bytes 0x17 0x00 are
	 * rejected while 0x17 0x01 pass. Other tag types or shorter payloads give false.
	 */
	public static boolean isVideoKeyFrame(AMFPacket packet)
	{
		boolean ret = false;
		if(packet.getType() == 9 && packet.getSize()>=2)
		{
			int firstByte = packet.getFirstByte();
			ret = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (ret)
			{
				int secondByte = packet.getSecondByte();
				if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					ret = false;		// not an I-frame
				}
			}
		}
		return ret;
	}
	
	/**
	 * True for a video tag whose codec is 7, 8, 10 or 11 and whose second byte is 0, for example
	 * first bytes 0x17 0x00.
	 */
	public static boolean isVideoCodecConfig(AMFPacket packet)
	{
		boolean ret = false;
		if(packet.getType() == 9 && packet.getSize()>=2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int videoCodec = FLVUtils.getVideoCodec(firstByte);
			if((videoCodec == 7 || videoCodec == 10 || videoCodec == 11 || videoCodec == 8) && secondByte == 0)
			{
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * True for an audio tag (type 8) with codec 10 or 9 and second byte 0, for example 0xAF 0x00.
	 */
	public static boolean isAudioCodecConfig(AMFPacket packet)
	{
		boolean ret = false;
		if(packet.getType() == 8 && packet.getSize()>=2)
		{
			int firstByte = packet.getFirstByte();
			int secondByte = packet.getSecondByte();
			int audioCodec = FLVUtils.getAudioCodec(firstByte);
			if((audioCodec == 10 || audioCodec == 9) && secondByte == 0)
			{
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Only codec 2 with at least 5 payload bytes reaches MP3Utils.getLayer, which gets the data
	 * from offset 1 with length size - 1, skipping the first byte; anything else returns -1.
	 */
	public static int getAudioMP3Layer(AMFPacket packet)
	{
		int ret=-1;
		if(packet.getType()==8 && packet.getSize()>=2)
		{
			int firstByte = packet.getFirstByte();
			if(FLVUtils.getAudioCodec(firstByte) == 2 && packet.getSize()>=5)
			{
				ret = MP3Utils.getLayer(packet.getData(),1,packet.getSize()-1);
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 for non-audio packets or empty payloads, otherwise the upper nibble of the first
	 * byte.
	 */
	public static int getAudioCodec(AMFPacket packet)
	{
		int ret=-1;
		if(packet.getType()==8 && packet.getSize()>=1)
		{
			int firstByte = packet.getFirstByte();
			ret = FLVUtils.getAudioCodec(firstByte);
		}
		
		return ret;
	}
	
	/**
	 * Returns -1 for non-video packets or empty payloads, otherwise the lower nibble of the first
	 * byte.
	 */
	public static int getVideoCodec(AMFPacket packet)
	{
		int ret=-1;
		if(packet.getType()==9 && packet.getSize()>=1)
		{
			int firstByte = packet.getFirstByte();
			ret = FLVUtils.getVideoCodec(firstByte);
		}
		
		return ret;
	}
	
	/**
	 * Returns 2 (FLV_PFRAME), not -1, when the packet is not video or is empty.
	 */
	public static int getVideoFrameType(AMFPacket packet)
	{
		int ret=2;
		if(packet.getType()==9 && packet.getSize()>=1)
		{
			int firstByte = packet.getFirstByte();
			ret = FLVUtils.getFrameType(firstByte);
		}
		
		return ret;
	}
	
	/**
	 * Checks only video packets of at least 5 bytes; the byte[] overload it calls repeats the
	 * codec test.
	 */
	public static int getVideoTimecodeOffset(AMFPacket packet)
	{
		int ret=0;
		int videoCodec;
		if(packet.getType()==9 && packet.getSize()>=5)
		{
			byte[] data = packet.getData();
			videoCodec = FLVUtils.getVideoCodec(data[0]);
			if(videoCodec == 7 || videoCodec==11 || videoCodec == 10 || videoCodec == 8)
			{
				ret = FLVUtils.getVideoTimecodeOffset(data);
			}
		}
		
		return ret;
	}
	
	/**
	 * For codecs 7, 8, 10 and 11 with at least 5 bytes, reads the 3 bytes at index 2 through
	 * BufferUtils.byteArrayToInt and sign-extends bit 23. A read value of 0xFFFFF6 therefore
	 * becomes -10. Other codecs or shorter data give 0.
	 */
	public static int getVideoTimecodeOffset(byte[] data)
	{
		int ret=0;
		int videoCodec;
		
		if(data.length >=5)
		{
			videoCodec = FLVUtils.getVideoCodec(data[0]);
			if(videoCodec == 7 || videoCodec==11 || videoCodec == 10 || videoCodec == 8)
			{
				ret = BufferUtils.byteArrayToInt(data,2,3);
				// Setting the top byte when bit 23 is set turns the 24-bit two's-complement value
				// into a negative int.
				if((ret & 0x00800000) == 0x00800000)
				{
					ret |= 0xFF000000;
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Applies the same test as isVideoKeyFrame(AMFPacket) using absolute get(0) and get(1), so the
	 * buffer's position is neither used nor changed. No tag type is checked, so the caller must
	 * know it holds a video payload.
	 */
	public static boolean isVideoKeyFrame(ByteBuffer data)
	{
		boolean ret = false;

		if(data.limit()>=2)
		{
			int firstByte = data.get(0)&0xff;
			ret = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (ret)
			{
				int secondByte = data.get(1)&0xff;
				if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					ret = false;		// not an I-frame
				}
			}
		}
		return ret;
	}

	/**
	 * Array version of the same test; no tag type is checked here either.
	 */
	public static boolean isVideoKeyFrame(byte[] data)
	{
		boolean ret = false;
		
		if(data.length>=2)
		{
			int firstByte = data[0]&0xff;
			ret = FLVUtils.getFrameType(firstByte) == FLVUtils.FLV_KFRAME;
			if (ret)
			{
				int secondByte = data[1]&0xff;
				if(FLVUtils.getVideoCodec(firstByte) == 7 && secondByte != 1)
				{
					ret = false;		// not an I-frame
				}
			}
		}
		return ret;
	}
	
	/**
	 * Works on the infoArray from the header readers: the type slot must be 9, and no size is
	 * checked. The second byte is masked because readChunkHeader stores it as a signed byte.
	 */
	public static boolean isVideoKeyFrame(int[] header)
	{
		boolean ret = false;

		if(header[FLVUtils.FLV_CHUNKHEADER_ITYPE] == 9)
		{
			ret = FLVUtils.getFrameType(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == FLVUtils.FLV_KFRAME;
			if (ret)
			{
				int secondByte = header[FLVUtils.FLV_CHUNKHEADER_SECONDBYTE]&0xff;
				if(FLVUtils.getVideoCodec(header[FLVUtils.FLV_CHUNKHEADER_FIRSTBYTE]) == 7 && secondByte != 1)
				{
					ret = false;		// not an I-frame
				}
			}
		}
		return ret;
	}

	/**
	 * Returns a new packet with the same type, src, timecode and absolute timecode, carrying the
	 * rewritten cue-point payload. It returns null when the packet is empty, has no buffer, was
	 * not changed, or an exception was logged.
	 */
	public static AMFPacket updateOnCuePointTimecode(AMFPacket packet, long timecode)
	{
		AMFPacket newPacket = null;
		
		try
		{
			if(packet.getSize()>0)
			{
				ByteBuffer buff = packet.getDataBuffer();
				if(buff != null)
				{
					buff = FLVUtils.updateOnCuePointTimecode(buff, packet.getType(), timecode);
					if(buff != null)
					{
						// The array is sized to the limit and filled from the current position.
						// The buffer from ByteBuffer.wrap in the other overload starts at 0, so
						// the whole payload is copied, and the position is restored afterwards.
						byte[] data = new byte[buff.limit()];
						int pos = buff.position();
						buff.get(data);
						buff.position(pos);
						
						newPacket = new AMFPacket(packet.getType(), packet.getSrc(), data.length);
						newPacket.setTimecode(packet.getTimecode());
						newPacket.setAbsTimecode(packet.getAbsTimecode());
						newPacket.addData(data, 0, data.length);
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 124 - 8) + ex.toString());
		}

		return newPacket;
	}
	
	/**
	 * Parses the payload as an AMF list. When the first item is a string matching a fixed name,
	 * and the second is an object (3) or mixed array (8) containing a fixed key, it stores
	 * timecode / 1000 as a double under a fixed key and serializes the list again; 12500 gives
	 * 12.5. Returns null whenever nothing changed or parsing failed.
	 */
	public static ByteBuffer updateOnCuePointTimecode(ByteBuffer data, int chunkType, long timecode)
	{
		ByteBuffer ret = null;
		
		try
		{
			if(data != null && data.limit()>0)
			{
				AMFDataList adl = new AMFDataList(data);
				if(adl != null && adl.size()>=2)
				{
					if(adl.get(0).getType()==2 && adl.getString(0).equalsIgnoreCase(Base64.insert("", 28 + 87)))
					{
						int amfType = adl.get(1).getType();
						if(amfType==3 || amfType==8)
						{
							boolean modified=false;
							switch(amfType)
							{
								case 3:		//  anonymous object
								{
									AMFDataObj amfMainObj = (AMFDataObj)adl.get(1);
									if(amfMainObj.containsKey(Base64.insert("", 526 / 107)))
									{
										amfMainObj.put(FileChunk.getChars(16 + 29, ""), new AMFDataItem(((double)timecode)/1000.0));
										modified=true;
									}
									
								}break;
								case 8:	//  mixed array
								{
									AMFDataMixedArray amfMainArray = (AMFDataMixedArray)adl.get(1);
									if(amfMainArray.containsKey(FileChunk.getChars(18 - 9, "")))
									{
										amfMainArray.put(Base64.insert("", 31 * 37), new AMFDataItem(((double)timecode)/1000.0));
										
										modified=true;
									}
								}break;
							}
							
							if(modified)
							{
								// Chunk type 15 is serialized with argument 3, and every other
								// type with 0.
								byte[] buff = adl.serialize((chunkType==15) ? 3 : 0);
								if(buff!=null)
								{
									ret = ByteBuffer.wrap(buff);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(FileChunk.getChars(-21 - -4, "")+ex.toString());
		}
		
		return ret;
	}
	
	/**
	 * For tags of type 18 or 15, checks whether the payload is a metadata message. A leading zero
	 * byte is skipped, and if the first string equals a fixed name the test moves one item
	 * further. The string there must match another fixed name and be followed by at least one more
	 * item.
	 */
	public static boolean isOnMetadataPacket(AMFPacket packet)
	{
		boolean ret=false;
		int type = packet.getType();
		
		if(type == 18 || type == 15)
		{
			int offset=0;
			byte[] data = packet.getData();
			if(data != null && data.length>0)
			{
				if(data[0]==0)
					offset++;

				AMFDataList amfList = new AMFDataList(data,offset,data.length-offset);
				// Requiring more than one item ensures a value can follow the name.
				if(amfList.size()>1 && amfList.get(0).getType()==2) // a Amf string is expected
				{
					String name = amfList.getString(0);
									
					offset = 0;
					
					if(name.equals(Base64.insert("", 634 / 169)))
						offset++;
					
					// With offset 1 the list needs at least three items: the first name, the
					// checked name and its value.
					if(amfList.size()>(offset+1) && amfList.get(offset).getType()==2 && amfList.getString(offset).equalsIgnoreCase(Base64.insert("", 53 - 49)))
					{
						ret=true;
					}
				}
			}
		}
		
		return ret;
	}

	/**
	 * Parses a metadata payload like isOnMetadataPacket, but removes the optional first string
	 * instead of offsetting past it, and copies the keys of the object or mixed array into a map.
	 * Each OnMetadataBasic field is set in its own try block, so a missing key or a wrongly typed
	 * item leaves only that field at its default. Returns null when the shape does not match or
	 * the packet data is null or empty. Unlike isOnMetadataPacket, the tag type is not checked.
	 */
	@SuppressWarnings("unchecked")
	public static OnMetadataBasic getOnMetadataData(AMFPacket packet)
	{
		OnMetadataBasic ret=null;
		try
		{
		byte[] data = packet.getData();
		if(data != null && data.length>0)
		{
			int offset=0;
			// A leading zero byte is skipped before parsing, as in isOnMetadataPacket.
			if(data[0]==0)
				offset++;

			AMFDataList amfList = new AMFDataList(data,offset,data.length-offset);
			if(amfList.size()>1 && amfList.get(0).getType()==2) // a Amf string is expected
			{
				if(amfList.getString(0).equals(Base64.insert("", 802 / 212)))
					amfList.remove(0);
				
				if(amfList.size()>1 && amfList.get(0).getType()==2 && amfList.getString(0).equalsIgnoreCase(Base64.insert("", 33 * 13)))
				{
					int amfDataType = amfList.get(1).getType();
					if(amfDataType==3 || amfDataType==8)
					{
						// Copying into a plain map lets the object and mixed-array cases share the
						// field extraction below.
						Map<String,AMFData> map = new HashMap<String,AMFData>();
						
						switch(amfDataType)
						{
							case 3:		//  anonymous object
							{
								AMFDataObj amfObj = (AMFDataObj)amfList.get(1);
								
								for (String name : (List<String>)amfObj.getKeys())
								{
									map.put(name, amfObj.get(name));
								}
								
							}break;
							case 8:	//  mixed array
							{
								AMFDataMixedArray amfArray = (AMFDataMixedArray)amfList.get(1);
								
								for (String name : (List<String>)amfArray.getKeys())
								{
									map.put(name, amfArray.get(name));
								}
								
							}break;
						}
						
						ret = new OnMetadataBasic();

						try
						{
							// Text fields take the toString() of whatever AMFData is stored under
							// the key.
							if(map.containsKey(FileChunk.getChars(45 * 43, "")))
								ret.author = map.get(FileChunk.getChars(53 - 18, "")).toString();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", 111 + 42)))
								ret.copyright = map.get(Base64.insert("", 31 * 37)).toString();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", 169 / 43)))
								ret.description = map.get(Base64.insert("", 66 + 102)).toString();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(FileChunk.getChars(861 / 156, "")))
								ret.keywords = map.get(Base64.insert("", 28 - 16)).toString();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(30 + 36, "")))
								ret.rating = map.get(FileChunk.getChars(-64 - 38, "")).toString();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(Base64.insert("", -37 - 45)))
								ret.title = map.get(Base64.insert("", 25 * 29)).toString();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(41 * 41, "")))
								ret.presetname = map.get(Base64.insert("", -64 - -20)).toString();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(25 * 39, "")))
								ret.creationdate = map.get(Base64.insert("", 70 + 50)).toString();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(FileChunk.getChars(63 * 49, "")))
								ret.videodevice = map.get(Base64.insert("", 27 * 3)).toString();
						} catch(Exception ex){}
						
						try
						{
							// Numeric fields cast to AMFDataItem and read doubleValue; a
							// ClassCastException from any other AMF type is swallowed by the
							// per-field catch.
							if(map.containsKey(FileChunk.getChars(21 * 13, "")))
								ret.framerate = ((AMFDataItem)map.get(Base64.insert("", -51 - 23))).doubleValue();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(88 + 69, "")))
								ret.width = ((AMFDataItem)map.get(FileChunk.getChars(16 + 99, ""))).doubleValue();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(Base64.insert("", 871 / 176)))
								ret.height = ((AMFDataItem)map.get(FileChunk.getChars(711 / 161, ""))).doubleValue();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(62 - -50, "")))
								ret.displayWidth = ((AMFDataItem)map.get(FileChunk.getChars(86 - 79, ""))).doubleValue();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(47 * 45, "")))
								ret.displayHeight = ((AMFDataItem)map.get(Base64.insert("", 1602 / 248))).doubleValue();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(Base64.insert("", 1340 / 254)))
								ret.frameWidth = ((AMFDataItem)map.get(FileChunk.getChars(19 * 43, ""))).doubleValue();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(4 + 25, "")))
								ret.frameHeight = ((AMFDataItem)map.get(Base64.insert("", -38 - -20))).doubleValue();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(FileChunk.getChars(121 - 21, "")))
								ret.videocodecid = map.get(Base64.insert("", 9 * 27)).toString();
						} catch(Exception ex){}
						
						try
						{
							if(map.containsKey(Base64.insert("", 49 + 33)))
								ret.videodatarate = ((AMFDataItem)map.get(Base64.insert("", 102 + 11))).doubleValue();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(FileChunk.getChars(64 - 11, "")))
								ret.avclevel = ((AMFDataItem)map.get(Base64.insert("", 7 * 21))).doubleValue();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(FileChunk.getChars(-35 - 16, "")))
								ret.avcprofile = ((AMFDataItem)map.get(FileChunk.getChars(59 - 44, ""))).doubleValue();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", 438 / 144)))
								ret.videokeyframe_frequency = ((AMFDataItem)map.get(Base64.insert("", 374 / 109))).doubleValue();
						} catch(Exception ex){}
							
						try
						{
							if(map.containsKey(FileChunk.getChars(1002 / 156, "")))
								ret.audiodevice = map.get(Base64.insert("", -49 - -60)).toString();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", 45 * 39)))
								ret.audiosamplerate = ((AMFDataItem)map.get(FileChunk.getChars(25 * 17, ""))).doubleValue();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", 103 + 94)))
								ret.audiochannels = ((AMFDataItem)map.get(Base64.insert("", 907 / 187))).doubleValue();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", 48 - 38)))
								ret.audioinputvolume = ((AMFDataItem)map.get(Base64.insert("", 39 * 29))).doubleValue();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", 51 * 63)))
								ret.audiocodecid = map.get(FileChunk.getChars(21 * 27, "")).toString();
						} catch(Exception ex){}

						try
						{
							if(map.containsKey(Base64.insert("", -42 - -49)))
								ret.audiodatarate = ((AMFDataItem)map.get(Base64.insert("", 41 * 41))).doubleValue();
						} catch(Exception ex){}
					}
				}
			}
		}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(FLVUtils.class).error(Base64.insert("", 67 - 25) + ex.toString());
			ex.printStackTrace();
		}
		return ret;
	}
}

/*
 * Writes the custom UUID atoms that a DVR chunk carries inside an MP4 fragment, and works out how
 * large a buffer they need. getFragmentSize starts from MP4FragmentWriter's base fragment size and
 * adds fixed byte allowances plus the serialized sizes of the encryption and codec data, so a
 * caller can allocate dst before writing. Each writer opens an atom with startAtom and writes the
 * decoded UUID bytes, a version byte, three zero flag bytes and its payload. It then closes the
 * atom with stopAtom and returns the position just past its output, so calls can be chained into
 * one array.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

public class DvrChunkCreator extends MP4FragmentWriter
{
	
	public static final String CODEC_INFO_GUID = "";	
	public static final String DVR_HEADER_INFO_GUID = "";	
    /**
     * DvrChunkToAMFPacketParser passes these byte arrays to getAtom to tell these atoms apart from
     * other atoms of the same type.
     */
    public static final byte[] CODEC_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.insert("", 97));
    public static final byte[] DVR_HEADER_INFO_GUID_BYTES = BufferUtils.decodeHexString(FileChunk.getChars(5, ""));
	
	public static int getFragmentSize(MP4FragmentWriterMedia writerMedia, DvrPacketHolder packetHolder, boolean isVideo)
	{
		// Adds a fixed 68 and 4 bytes, then the holder's serialized size, which is 0 when it holds
		// nothing. It then adds a fixed 36 and the codec info's serialized size; a null holder or
		// null codec info adds only the fixed amounts.
		int size = MP4FragmentWriter.getFragmentSize(writerMedia, true);
		size += 68;
		size += 4;
		DvrEncryptionInfoHolder encryptHolder = packetHolder.getEncryptions();
		if (encryptHolder!=null)
			size += encryptHolder.getSerializeSize();	
		size += 36;
		IMediaCodecInfo codecInfo = packetHolder.getCodecInfo();
		if (codecInfo!=null)
			size += codecInfo.getSerializeSize();	
		return size;
	}
	
	/**
	 * After the UUID the payload is 48 fixed bytes: version, flags, 8-byte track id, three 8-byte
	 * timecodes, 4-byte packet id, 4-byte packet count and a 4-byte encryption length. The
	 * encryption bytes follow, so 30 encryption bytes give 78 bytes after the UUID.
	 */
	public static int writeAtomUUIDDvrChunkHeader(byte[] dst, int position, MP4FragmentWriterContext context, DvrPacketHolder packetHolder, long trackId, int packetId, int packetCount)
	{
		position = startAtom(dst, position, context);
		int sizePosition = position;

		byte[] uuid = BufferUtils.decodeHexString(Base64.insert("", -23));
		System.arraycopy(uuid,0, dst, position, uuid.length);
		position += uuid.length;
		
		dst[position++]=3; // version
		
		BufferUtils.intToByteArray(0, dst, position, 3); // flags
		position += 3;
		
		// track id
		BufferUtils.longToByteArray(trackId, dst, position, 8);
		position += 8;
		
		BufferUtils.longToByteArray(packetHolder.getUtcTimecode(), dst, position, 8);
		position += 8;
		
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode(), dst, position, 8);
		position += 8;
		
		BufferUtils.longToByteArray(packetHolder.getPacketTimecode90(), dst, position, 8);
		position += 8;
		
		BufferUtils.intToByteArray(packetId, dst, position, 4);
		position += 4;

		BufferUtils.intToByteArray(packetCount, dst, position, 4);
		position += 4;
		
		// encrypt info
		byte[] encByteArray = null;
		int encSize = 0;
		DvrEncryptionInfoHolder encryptionInfoHolder = packetHolder.getEncryptions();
		// A null or empty holder writes a length of 0 and no data, so an empty holder's serialized
		// bytes never reach the chunk.
		if (encryptionInfoHolder!=null && !encryptionInfoHolder.isEmpty())
		{
			encByteArray = encryptionInfoHolder.serialize();
			encSize = encByteArray.length;
		}
		BufferUtils.intToByteArray(encSize, dst, position, 4);
		position += 4;
		
		// encryption data
		if (encSize > 0)
        {
			System.arraycopy(encByteArray,0, dst, position, encSize);
			position += encSize;
        }
		
		stopAtom(dst, position, context, FileChunk.getChars(48, ""), sizePosition);
		
		return position;
	}

	/**
	 * After the UUID the payload is 12 fixed bytes: version, flags, 2-byte track id, 4-byte type
	 * and 2-byte codec length. The codec info's own serialization follows and returns the new
	 * position; unlike the chunk header atom, the track id here takes only 2 bytes.
	 */
	public static int writeAtomUUIDCodecInfo(byte[] dst, int position, MP4FragmentWriterContext context, IMediaCodecInfo codecInfo, int trackId, int type)
	{
		position = startAtom(dst, position, context);
		int sizePosition = position;

		byte[] uuid = BufferUtils.decodeHexString(Base64.insert("", 120));
		System.arraycopy(uuid,0, dst, position, uuid.length);
		position += uuid.length;
		
		dst[position++]=1; // version
		
		BufferUtils.intToByteArray(0, dst, position, 3); // flags
		position += 3;
		
		// track id
		BufferUtils.intToByteArray(trackId, dst, position, 2);
		position += 2;
		
		// type 8:audio 9: video
		BufferUtils.intToByteArray(type, dst, position, 4);
		position += 4;

		int codecSize = 0;
		if (codecInfo!=null)
			codecSize = codecInfo.getSerializeSize();		

		BufferUtils.intToByteArray(codecSize, dst, position, 2);
		position += 2;
		
		// codec info
		if (codecSize > 0 && codecInfo!=null)
			position = codecInfo.serialize(dst, position);
		
		stopAtom(dst, position, context, Base64.insert("", 6), sizePosition);
		
		return position;
	}
		
}

/*
 * Sizes and writes a UUID box that embeds an AMF packet's data into an MP4 fragment buffer.
 * getFragmentSize gives the space to reserve, and writeAtomUUIDMetadataInfo writes the GUID,
 * version, flags, payload length and payload from a given position, returning the position after
 * the payload.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;

public class DvrOnMetadataChunkWriter extends MP4FragmentWriter {
	public static final String METADATA_INFO_GUID = "";
	public static final byte[] METADATA_INFO_GUID_BYTES = BufferUtils.decodeHexString(Base64.insert("", 698 / 119));

	public static int getFragmentSize(AMFPacket packet) {
		int size = 0;
		// UUID metadatainfo box
		int metaDataInfoSize = 0;
		metaDataInfoSize += 8; // box header
		metaDataInfoSize += 32; // guid, etc.
		// Example: a packet with 100 data bytes gives 8 + 32 + 100 = 140, and a null packet or
		// null data gives 40.
		if (packet != null && packet.getData() != null)
			metaDataInfoSize += packet.getData().length;
		size += metaDataInfoSize;

		return size;
	}

	public static int writeAtomUUIDMetadataInfo(byte[] moofData, int moofAtomStartPos, MP4FragmentWriterContext context, AMFPacket packet) {
		int uuidAtomStartPos = moofAtomStartPos;
		uuidAtomStartPos = startAtom(moofData, uuidAtomStartPos, context);

		int pos = uuidAtomStartPos;

		System.arraycopy(METADATA_INFO_GUID_BYTES, 0, moofData, pos, METADATA_INFO_GUID_BYTES.length);
		pos += METADATA_INFO_GUID_BYTES.length;

		// Version byte 1 and three zero flag bytes follow the GUID, then comes a 4-byte payload
		// length that is written even when it is 0.
		moofData[pos++] = 1;
		int flags = 0;
		BufferUtils.intToByteArray(flags, moofData, pos, 3);
		pos += 3;

		int metadataSize = 0;
		byte[] metaData = null;
		if (packet != null) {
			metaData = packet.getData();
			if (metaData != null)
				metadataSize = metaData.length;
		}

		BufferUtils.intToByteArray(metadataSize, moofData, pos, 4);
		pos += 4;

		if (metadataSize > 0 && metaData != null) {
			System.arraycopy(metaData, 0, moofData, pos, metadataSize);
			pos += metadataSize;
		}

		// stopAtom receives the end position and the start returned by startAtom to close the box.
		stopAtom(moofData, pos, context, Base64.insert("", 21 * 41), uuidAtomStartPos);

		return pos;
	}
}

/*
 * Turns the data of single MP4 fragment atoms into value objects. Each method reads fields at
 * fixed offsets in IAtom.getData(); for the full atoms, byte 0 is the version and bytes 1 to 3 the
 * flags. Optional fields are present only when their flag bit is set, so the read position moves
 * past only the fields that exist, and a wrong flag shifts every later field. The uuid atoms have
 * the 16 byte uuid first, then their own layout.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;
import com.lanteza.wms.dvr.DvrUUIDPlayReadyAtom;
import com.lanteza.wms.dvr.DvrUUIDReadAheadAtom;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.util.ArrayList;
import java.util.List;

/*
 * Reads the fields of the fragment atoms that MP4FragmentWriter, DvrChunkCreator and DvrOnMetadataChunkWriter write.
 * An atom's data starts after its 8 byte header; a uuid atom's data starts with the 16 byte uuid.
 */
public class AtomDetailParser
{
	private static final int UUID_SIZE = 16;

	public static MfhdData parseMfhdAtom(IAtom atom)
	{
		// Skips the 4 bytes of version and flags and reads the next 4.
		return new MfhdData(BufferUtils.byteArrayToInt(atom.getData(), 4, 4));
	}

	public static TfhdData parseTfhdAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		int pos = 4;
		int trackId = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// -1 marks a missing base data offset; the other missing tfhd values are -1 too.
		long baseDataOffset = -1;
		if ((flags & 0x01) != 0)
		{
			baseDataOffset = BufferUtils.byteArrayToLong(data, pos, 8);
			pos += 8;
		}
		int[] values = {-1, -1, -1, -1};
		int[] valueFlags = {0x02, 0x08, 0x10, 0x20}; // sample description index, default sample duration, size, flags
		// The optional fields in their fixed order, 4 bytes each; e.g. flags 0x28 put the default
		// duration at 8 and the default flags at 12, leaving index and size at -1.
		for (int i = 0; i < values.length; i++)
		{
			if ((flags & valueFlags[i]) != 0)
			{
				values[i] = BufferUtils.byteArrayToInt(data, pos, 4);
				pos += 4;
			}
		}
		return new TfhdData(data[0], flags, trackId, baseDataOffset, values[0], values[1], values[2], values[3]);
	}

	public static TrunData parseTrunAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int flags = BufferUtils.byteArrayToInt(data, 1, 3);
		// The sample count sits at 4; the optional data offset (flag 0x01) and first sample flags
		// (flag 0x04) follow at 8 in that order.
		int count = BufferUtils.byteArrayToInt(data, 4, 4);
		int pos = 8;
		int dataOffset = -1;
		if ((flags & 0x01) != 0)
		{
			dataOffset = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		int firstSampleFlags = -1;
		if ((flags & 0x04) != 0)
		{
			firstSampleFlags = BufferUtils.byteArrayToInt(data, pos, 4);
			pos += 4;
		}
		List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();
		for (int i = 0; i < count; i++)
		{
			// Missing per-sample values are 0, not -1 as in tfhd.
			int[] values = {0, 0, 0, 0};
			for (int j = 0; j < values.length; j++)
			{
				// Bits 0x100, 0x200, 0x400 and 0x800 in that order; e.g. flags 0x300 make each
				// record 8 bytes, duration then size, with flags and offset 0.
				if ((flags & (0x100 << j)) != 0) // sample duration, size, flags, composition time offset
				{
					values[j] = BufferUtils.byteArrayToInt(data, pos, 4);
					pos += 4;
				}
			}
			records.add(new TrunDataRecord(values[0], values[1], values[2], values[3]));
		}
		return new TrunData(data[0], flags, dataOffset, firstSampleFlags, records);
	}

	public static SdtpData parseSdtpAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Every byte after version and flags is one sample's entry; the atom needs at least those
		// 4 bytes.
		byte[] sampleFlags = new byte[data.length - 4];
		System.arraycopy(data, 4, sampleFlags, 0, sampleFlags.length);
		return new SdtpData(data[0], sampleFlags);
	}

	public static UUIDDurationData parseUUIDDurationAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the uuid and 4 bytes of version and flags; start time comes before duration,
		// though the constructor takes duration first.
		int pos = UUID_SIZE + 4;
		long startTime = BufferUtils.byteArrayToLong(data, pos, 8);
		long duration = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		return new UUIDDurationData(duration, startTime);
	}

	public static DvrUUIDReadAheadAtom parseUUIDReadAheadAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE + 4;
		// One unsigned byte, so at most 255 entries, each 16 bytes: start time, then duration.
		int count = data[pos++] & 0xff;
		long[] startTimes = new long[count];
		long[] durations = new long[count];
		for (int i = 0; i < count; i++)
		{
			startTimes[i] = BufferUtils.byteArrayToLong(data, pos, 8);
			durations[i] = BufferUtils.byteArrayToLong(data, pos + 8, 8);
			pos += 16;
		}
		return new DvrUUIDReadAheadAtom(startTimes, durations);
	}

	public static DvrUUIDPlayReadyAtom parseUUIDPlayreadyAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the uuid and the version byte; the 3 byte flags follow.
		int pos = UUID_SIZE + 1;
		int flags = BufferUtils.byteArrayToInt(data, pos, 3);
		pos += 3;
		int algorithmId = -1;
		int ivLen = -1;
		byte[] keyId = null;
		// Flag 0x01 adds 20 bytes: 3 byte algorithm id, 1 byte iv length, 16 byte key id; without
		// it they stay -1, -1 and null.
		if ((flags & 0x01) != 0)
		{
			algorithmId = BufferUtils.byteArrayToInt(data, pos, 3);
			ivLen = data[pos+3] & 0xff;
			keyId = new byte[16];
			System.arraycopy(data, pos + 4, keyId, 0, keyId.length);
			pos += 20;
		}
		int count = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		// Everything after the 4 byte count is kept raw as sample data.
		byte[] sampleData = new byte[data.length - pos];
		System.arraycopy(data, pos, sampleData, 0, sampleData.length);
		return new DvrUUIDPlayReadyAtom(flags, algorithmId, ivLen, keyId, count, sampleData);
	}

	// DvrChunkCreator.writeAtomUUIDCodecInfo: track id (2), type (4: 8 audio, 9 video), codec info size (2), codec info
	public static UUIDCodecInfoData parseUUIDCodecAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		// Skips the uuid, 4 bytes of version and flags, and the 2 byte track id.
		int pos = UUID_SIZE + 4 + 2;
		int type = BufferUtils.byteArrayToInt(data, pos, 4);
		pos += 4;
		int codecSize = BufferUtils.byteArrayToInt(data, pos, 2);
		pos += 2;
		IMediaCodecInfo codecInfo = null;
		int codec = -1;
		// With size 0 the result has no codec info and codec -1; any type other than 9 is read as
		// audio.
		if (codecSize > 0)
		{
			codecInfo = type == 9 ? new MediaCodecInfoVideo() : new MediaCodecInfoAudio();
			codecInfo.deserialize(data, pos, codecSize);
			codec = codecInfo.getCodecId();
		}
		return new UUIDCodecInfoData(type, codec, codecInfo);
	}

	// DvrChunkCreator.writeAtomUUIDDvrChunkHeader: four 8 byte times, two 4 byte values, then the encryption info
	public static UUIDDvrHeaderData parseUUIDDvrHeader(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE;
		// The version is the byte after the uuid, read signed; pos += 4 then skips it and the
		// flags.
		int version = data[pos];
		pos += 4;
		long dvrStart = BufferUtils.byteArrayToLong(data, pos, 8);
		long realStart = BufferUtils.byteArrayToLong(data, pos + 8, 8);
		long packetStart = BufferUtils.byteArrayToLong(data, pos + 16, 8);
		long packetStart90 = BufferUtils.byteArrayToLong(data, pos + 24, 8);
		pos += 32;
		int duration = BufferUtils.byteArrayToInt(data, pos, 4);
		int bitrate = BufferUtils.byteArrayToInt(data, pos + 4, 4);
		int encSize = BufferUtils.byteArrayToInt(data, pos + 8, 4);
		pos += 12;
		DvrEncryptionInfoHolder encrypts = null;
		// A size of 0 leaves the encryption info null.
		if (encSize > 0)
		{
			byte[] encBytes = new byte[encSize];
			System.arraycopy(data, pos, encBytes, 0, encSize);
			encrypts = new DvrEncryptionInfoHolder();
			encrypts.deserialize(encBytes);
		}
		return new UUIDDvrHeaderData(version, dvrStart, realStart, packetStart, packetStart90, duration, bitrate, encrypts);
	}

	// DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo: size (4) and the metadata packet's bytes
	public static UUIDMetadataData parseUUIDMetadataAtom(IAtom atom)
	{
		byte[] data = atom.getData();
		int pos = UUID_SIZE + 4;
		// The size field says how many metadata bytes follow it.
		int size = BufferUtils.byteArrayToInt(data, pos, 4);
		byte[] metadata = new byte[size];
		System.arraycopy(data, pos + 4, metadata, 0, size);
		return new UUIDMetadataData(metadata);
	}
}

/*
 * Checks MP4 fragment atom writing against the atom parser by building one fixed three-sample
 * track, writing its atoms into buffers sized by the matching size methods, then parsing them
 * back. Each writeAtom call takes a buffer, a start position, a fresh context and the media, and
 * returns the position after its atom, so calls chain by feeding each result into the next. The
 * parsed fields, the flag-selected DASH trun fields, the trex default flags and the header size
 * fields are then compared with what the media held.
 */
package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.*;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.AtomTreeToBytes;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.TrunData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class MP4FragmentWriterTest
{
	/**
	 * A fixed test packet: it returns exactly the size, timecode, composition offset and frame
	 * type it was built with.
	 */
	static class Sample implements IMP4MediaPacket
	{
		int size;
		long timecode;
		long ctts;
		int frameType;

		Sample(int size, long timecode, long ctts, int frameType)
		{
			this.size = size;
			this.timecode = timecode;
			this.ctts = ctts;
			this.frameType = frameType;
		}

		public int getSize() { return size; }
		public long getTimecode() { return timecode; }
		public long getCTTS() { return ctts; }
		public int getFrameType() { return frameType; }
	}

	/**
	 * Three samples of 100, 50 and 60 bytes at 0, 40 and 80 ms, the second with an 80 ms
	 * composition offset, and frame types 1, 2 and 3. Each duration comes from the next timecode,
	 * so lastTimecode 120 gives the last sample 120 - 80 = 40 ms, the same as the others.
	 */
	private static MP4FragmentWriterMedia media()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
		packets.add(new Sample(100, 0, 0, 1));
		packets.add(new Sample(50, 40, 80, 2));
		packets.add(new Sample(60, 80, 0, 3));
		media.packets = packets;
		media.lastTimecode = 120;
		media.sequenceNumber = 7;
		media.trackId = 2;
		return media;
	}

	// a fragment's mfhd, tfhd, trun and sdtp atoms written, parsed back into a tree and their fields, and written again
	@Test
	public void fragmentAtomsReadBack()
	{
		MP4FragmentWriterMedia media = media();
		// Each atom writer returns the position after its atom, so the buffer is cut at the last
		// returned position before parsing; the tree parser then sees only the four atoms written.
		byte[] buffer = new byte[MP4FragmentWriter.getFragmentSize(media)];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		int pos = MP4FragmentWriter.writeAtomMFHD(buffer, 0, context, media);
		pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, context, media);
		pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, context, media);
		pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, context, media);
		byte[] data = Arrays.copyOf(buffer, pos);

		IAtom root = new AtomBytesToTree().bytesToAtoms(data);
		List<IAtom> atoms = root.getAtoms();
		assertEquals(4, atoms.size());
		assertEquals(7, AtomDetailParser.parseMfhdAtom(atoms.get(0)).sequence);
		assertEquals(2, AtomDetailParser.parseTfhdAtom(atoms.get(1)).trackId);
		TrunData trun = AtomDetailParser.parseTrunAtom(atoms.get(2));
		assertEquals(3, trun.records.size());
		// The 40 ms gap between timecodes 0 and 40 is scaled by 10000, giving 400000.
		assertEquals(400000, trun.records.get(0).duration); // 40 ms in 100 ns units
		assertEquals(50, trun.records.get(1).size);
		// The second sample's 80 ms offset, scaled the same way: 80 * 10000 = 800000.
		assertEquals(800000, trun.records.get(1).ctts);
		assertEquals(400000, trun.records.get(2).duration);
		// One dependency byte per sample, in sample order; the first sample's byte differs from
		// the other two.
		assertArrayEquals(new byte[]{0x24, 0x14, 0x14}, AtomDetailParser.parseSdtpAtom(atoms.get(3)).data);

		// Writing the parsed tree again must reproduce the input byte for byte.
		assertArrayEquals(data, new AtomTreeToBytes().toBytes(root));
	}

	// the DASH trun writes only the fields its flags name: here the data offset, first sample flags and sizes
	@Test
	public void dashTrunOptionalFields()
	{
		MP4FragmentWriterMedia media = media();
		// Sample durations and offsets are left out of these flags, so they are not written and
		// parse back as 0, as the asserts on the third record check.
		media.trunFlags = MP4FragmentWriter.MP4_TRUN_DATA_OFFSET | MP4FragmentWriter.MP4_TRUN_FIRST_FLAGS | MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE;
		// getTRUNSize must agree with the flags; the writer's returned position has to land
		// exactly on the end of this buffer.
		byte[] buffer = new byte[MP4FragmentWriter.getTRUNSize(media)];
		int pos = MP4FragmentWriter.writeAtomTRUNDASH(buffer, 0, new MP4FragmentWriterContext(), media, 1234);
		assertEquals(buffer.length, pos);

		TrunData trun = AtomDetailParser.parseTrunAtom(new AtomBytesToTree().bytesToAtom(buffer));
		assertEquals(1234, trun.dataOffset);
		assertEquals(0, trun.firstSampleFlags);
		assertEquals(60, trun.records.get(2).size);
		assertEquals(0, trun.records.get(2).duration);
	}

	// the track defaults: every audio sample is a sync sample, video samples are not unless a fragment says so
	@Test
	public void trackDefaultsMarkAudioSamplesAsSync()
	{
		MP4FragmentWriterMedia media = media();
		// The trex buffer is sized before trackType is set, so both writes below reuse one buffer
		// of the same length.
		byte[] trex = new byte[MP4FragmentWriter.getTREXSize(media)];
		media.trackType = 8;
		MP4FragmentWriter.writeAtomTREX(trex, 0, new MP4FragmentWriterContext(), media);
		// The default sample flags are the last four bytes of trex: 0 for the type 8 track and
		// 0x00010000 for the type 9 track.
		assertEquals(0, BufferUtils.byteArrayToInt(trex, trex.length - 4, 4));
		media.trackType = 9;
		MP4FragmentWriter.writeAtomTREX(trex, 0, new MP4FragmentWriterContext(), media);
		assertEquals(0x00010000, BufferUtils.byteArrayToInt(trex, trex.length - 4, 4));
	}

	// a track and media header of version 1 under a movie header of version 0: each is sized by its own version
	@Test
	public void trackHeadersSizedByTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = media();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] tkhd = new byte[MP4FragmentWriter.getTKHDSize(media)];
		MP4FragmentWriter.writeAtomTKHD(tkhd, 0, new MP4FragmentWriterContext(), media);
		// The first four bytes of an atom hold its size, so they must equal the length getTKHDSize
		// gave for version 1.
		assertEquals(tkhd.length, BufferUtils.byteArrayToInt(tkhd, 0, 4));
		byte[] mdhd = new byte[MP4FragmentWriter.getMDHDSize(media)];
		MP4FragmentWriter.writeAtomMDHD(mdhd, 0, new MP4FragmentWriterContext(), media);
		assertEquals(mdhd.length, BufferUtils.byteArrayToInt(mdhd, 0, 4));
	}
}

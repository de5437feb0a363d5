/*
 * Sizes and writes atoms of a text track fragment with the startAtom and stopAtom helpers.
 * getFragmentSize adds fixed byte counts plus 16 bytes per read-ahead sample. Each writer opens an
 * atom, writes a zero version and zero flags, then a fixed payload, and closes the atom with its
 * start offset and a type string. It then returns the offset after the bytes written.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	public static int getFragmentSize(MP4FragmentWriterMedia fragmentWriterMedia)
	{
		// Only the count of readAheadDurations varies the result: with no read-ahead samples the
		// total is 158 bytes, and two samples give 121 + 29 + 32 + 8 = 190.
		int size = 0;
		size += 8;
		size += 16;
		size += 8;
		size += 16;
		size += 16;
		size += 13;
		size += 44;

		// fixed part plus 16 bytes for each read-ahead sample
		size += 29 + (fragmentWriterMedia.readAheadDurations.length<<4);

		size += 8;

		return size;
	}

	public static int writeAtomTRUN(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia fragmentWriterMedia)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
	
			// Version and flags
			buffer[offset++] = (byte)0x00;

			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;

			// Sample count of the run, always one.
			BufferUtils.intToByteArray(1, buffer, offset, 4);
			offset += 4;

			stopAtom(buffer, offset, context, Base64.insert("", 72-9), atomStart);
		}
		catch (Exception e)
		{
			// On failure the error is only printed and the offset reached so far is returned.
			System.out.println(Base64.insert("", 596/102)+e.toString());
		}
		return offset;
	}

	public static int writeAtomSDTP(byte[] buffer, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia fragmentWriterMedia)
	{
		try
		{
			int atomStart = offset = startAtom(buffer, offset, context);
	
			// Version and flags
			buffer[offset++] = (byte)0x00;

			BufferUtils.intToByteArray(0x000000, buffer, offset, 3);
			offset += 3;

			BufferUtils.longToByteArray(0x2A, buffer, offset, 1);
			offset += 1;

			stopAtom(buffer, offset, context, FileChunk.getChars(422/74, ""), atomStart);
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(48+(120), "")+e.toString());
		}
		return offset;
	}
}

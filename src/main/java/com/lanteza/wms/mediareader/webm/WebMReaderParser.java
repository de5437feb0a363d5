/*
 * Parses the Tracks body of a WebM (EBML) stream held in a WebMRandomAccessReaderBuffer.
 * parseTracks steps through elements by id and size and hands each TrackEntry to parseTrackEntry.
 * That method collects the track number, uid, type, default duration, codec strings, private data
 * and Video and Audio child values, then reports them to the listener held in WebMReaderContext.
 * Each loop seeks to the end of every element it looks at, so unknown or partly read elements are
 * skipped and the position stays aligned. The context's listener must be set before parsing.
 */
package com.lanteza.wms.mediareader.webm;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

import java.nio.charset.StandardCharsets;

/*
 * Reads WebM (EBML) TrackEntry elements and tells the context's listener of each.
 */
public class WebMReaderParser
{
	// the TrackEntry elements that start in the next len bytes
	public static void parseTracks(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, int len)
	{
		// end is relative to the buffer's start, like every position here.
		long end = buffer.getFilePointer() + len;
		while (buffer.getFilePointer() < end)
		{
			long id = readId(buffer);
			long size = readSize(buffer);
			long next = buffer.getFilePointer() + size;
			// Other element ids are not read; seek(next) steps over them.
			if (id == WebMConstants.MATROSKA_ID_TRACKENTRY)
				parseTrackEntry(buffer, context, next);
			buffer.seek(next);
		}
	}

	private static void parseTrackEntry(WebMRandomAccessReaderBuffer buffer, WebMReaderContext context, long end)
	{
		long trackNumber = 0;
		long trackUid = 0;
		long trackType = 0;
		long defaultDuration = 0;
		byte[] codecPrivate = null;
		String codecName = null;
		String codecId = null;
		long[] video = null; // pixel width, height, display width, height
		double frameRate = 0.0;
		double[] audio = null; // sampling frequency, output sampling frequency, channels, bit depth

		while (buffer.getFilePointer() < end)
		{
			long id = readId(buffer);
			// Sizes are cast to int here; the element values read below are at most that long.
			int size = (int)readSize(buffer);
			long next = buffer.getFilePointer() + size;
			if (id == WebMConstants.MATROSKA_ID_TRACKNUMBER)
				trackNumber = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKUID)
				trackUid = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKTYPE)
				trackType = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION)
				defaultDuration = readUnsigned(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECPRIVATE)
				codecPrivate = readBytes(buffer, size);
			else if (id == WebMConstants.MATROSKA_ID_CODECNAME)
				codecName = new String(readBytes(buffer, size), StandardCharsets.UTF_8);
			else if (id == WebMConstants.MATROSKA_ID_CODECID)
				codecId = new String(readBytes(buffer, size), StandardCharsets.UTF_8);
			else if (id == WebMConstants.MATROSKA_ID_TRACKVIDEO)
			{
				// Video children are walked the same way, bounded by the end of the Video element.
				video = new long[4];
				while (buffer.getFilePointer() < next)
				{
					long childId = readId(buffer);
					int childSize = (int)readSize(buffer);
					long childNext = buffer.getFilePointer() + childSize;
					if (childId == WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH)
						video[0] = readUnsigned(buffer, childSize);
					else if (childId == WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT)
						video[1] = readUnsigned(buffer, childSize);
					else if (childId == WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH)
						video[2] = readUnsigned(buffer, childSize);
					else if (childId == WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT)
						video[3] = readUnsigned(buffer, childSize);
					else if (childId == WebMConstants.MATROSKA_ID_VIDEOFRAMERATE)
						frameRate = readFloat(buffer, childSize);
					buffer.seek(childNext);
				}
			}
			else if (id == WebMConstants.MATROSKA_ID_TRACKAUDIO)
			{
				audio = new double[4];
				while (buffer.getFilePointer() < next)
				{
					long childId = readId(buffer);
					int childSize = (int)readSize(buffer);
					long childNext = buffer.getFilePointer() + childSize;
					if (childId == WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ)
						audio[0] = readFloat(buffer, childSize);
					else if (childId == WebMConstants.MATROSKA_ID_AUDIOOUTSAMPLINGFREQ)
						audio[1] = readFloat(buffer, childSize);
					else if (childId == WebMConstants.MATROSKA_ID_AUDIOCHANNELS)
						audio[2] = readUnsigned(buffer, childSize);
					else if (childId == WebMConstants.MATROSKA_ID_AUDIOBITDEPTH)
						audio[3] = readUnsigned(buffer, childSize);
					buffer.seek(childNext);
				}
			}
			buffer.seek(next);
		}

		// Runs once all children are read. Fields the entry lacked stay 0 or null.
		WebMReaderParserNotifyBase listener = context.getParserListener();
		// onTrack is always called. The video and audio calls follow only if those elements were
		// present.
		listener.onTrack(trackNumber, trackType, codecPrivate, defaultDuration, codecName, codecId, codecPrivate);
		if (video != null)
			listener.onTrackVideo(trackNumber, trackUid, video[0], video[1], new long[]{video[2], video[3]}, frameRate, false);
		if (audio != null)
			listener.onTrackAudio(audio[0], audio[1], (long)audio[2], (long)audio[3]);
	}

	// an element id: a variable length integer that keeps its length marker
	private static long readId(WebMRandomAccessReaderBuffer buffer)
	{
		int first = buffer.read();
		// The id keeps its marker bit: a first byte of 0x42 (0100 0010) gives length 2, and with a
		// next byte of 0x86 the id is 0x4286.
		int len = vintLength(first);
		long value = first;
		for (int i = 1; i < len; i++)
			value = (value << 8) | buffer.read();
		return value;
	}

	// an element size: a variable length integer without its length marker
	private static long readSize(WebMRandomAccessReaderBuffer buffer)
	{
		int first = buffer.read();
		int len = vintLength(first);
		// The marker bit is masked off: 0x82 gives length 1 and size 2, while 0x40 0x10 gives
		// length 2, mask 0x3f and size 16.
		long value = first & (0xff >> len);
		for (int i = 1; i < len; i++)
			value = (value << 8) | buffer.read();
		return value;
	}

	private static int vintLength(int first)
	{
		int len = 1;
		// Length is one plus the count of leading zero bits in the first byte, up to 8. A zero
		// byte runs the loop to 9.
		while (len <= 8 && (first & (0x80 >> (len - 1))) == 0)
			len++;
		return len;
	}

	private static long readUnsigned(WebMRandomAccessReaderBuffer buffer, int size)
	{
		return BufferUtils.byteArrayToLong(readBytes(buffer, size), 0, size);
	}

	private static double readFloat(WebMRandomAccessReaderBuffer buffer, int size)
	{
		long bits = readUnsigned(buffer, size);
		// A 4-byte value is read as a float; any other size is taken as the bits of a double.
		return size == 4 ? Float.intBitsToFloat((int)bits) : Double.longBitsToDouble(bits);
	}

	private static byte[] readBytes(WebMRandomAccessReaderBuffer buffer, int size)
	{
		byte[] bytes = new byte[size];
		// Advances the position by size and throws if fewer bytes remain.
		buffer.read(bytes, 0, size);
		return bytes;
	}
}

/*
 * Checks that WAVUtils.readSamples returns as many bytes as one packet's duration needs, reading
 * from a temporary file with more data than that.
 */
package com.lanteza.wms.media.wav;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Test;

public class WAVUtilsTest
{
	// 20 ms of 44.1 kHz 16-bit stereo samples: 882 frames of 4 bytes
	@Test
	public void packetHoldsTheFramesOfItsDuration() throws Exception
	{
		File file = File.createTempFile("samples", ".wav");
		file.deleteOnExit();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[10000]);
		out.close();

		WAVHeaderInfo header = new WAVHeaderInfo();
		header.setSampleRate(44100);
		header.setBlockAlign(4);
		RandomAccessFile raf = new RandomAccessFile(file, "r");
		try
		{
			// 44100 samples/s * 20 ms / 1000 = 882 frames, each 4 bytes (the block align), so 3528
			// bytes.
			assertEquals(3528, WAVUtils.readSamples(raf, header, 20).length);
		}
		finally
		{
			raf.close();
		}
	}
}

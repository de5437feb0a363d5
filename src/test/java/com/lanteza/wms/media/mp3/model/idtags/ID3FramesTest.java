package com.lanteza.wms.media.mp3.model.idtags;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

public class ID3FramesTest
{
	// frames written by ID3Frames read back one after the other; a 201 byte body needs two sync-safe size bytes (01 49)
	@Test
	public void tagWrittenAndReadBack()
	{
		byte[] text = new byte[201];
		Arrays.fill(text, (byte)'a');
		text[0] = 3; // UTF-8 text encoding
		ID3V2FrameRawBytes first = new ID3V2FrameRawBytes("TXXX");
		first.deserializeBody(text, 0, text.length);
		ID3V2FrameRawBytes second = new ID3V2FrameRawBytes("TYYY");
		second.deserializeBody(new byte[]{3, 'b', 'c', 0}, 0, 4);

		ID3Frames frames = new ID3Frames();
		frames.putFrame(first);
		frames.putFrame(second);
		byte[] tag = frames.serialize();
		assertEquals(211 + 14, tag.length);

		int pos = 0;
		int txxxPos = -1;
		String values = "";
		while (pos < tag.length)
		{
			ID3V2FrameBase frame = ID3V2FrameBase.deserializeFrame(tag, pos, tag.length);
			if (frame.getIdStr().equals("TXXX"))
				txxxPos = pos;
			values += frame.getIdStr() + "=" + ((ID3V2FrameTextInformation)frame).getValue().length() + ";";
			pos += ID3V2FrameBase.HEADERSIZE + ID3V2Utils.byteArrayToIntSafeSync(tag, pos + 4, 4); // as written: a text frame read back drops its trailing zero
		}
		assertEquals(tag.length, pos);
		assertTrue(values, values.contains("TXXX=200;") && values.contains("TYYY=2;"));

		assertArrayEquals(new byte[]{0, 0, 1, 0x49}, Arrays.copyOfRange(tag, txxxPos + 4, txxxPos + 8));
		assertNull(ID3V2FrameBase.deserializeFrame(tag, txxxPos, txxxPos + 100)); // body runs past the end
	}

	// APIC with a UTF-16 description (BOM, "a", two-byte zero): the picture data starts right after it; the same for a SYLT text and its time stamp
	@Test
	public void utf16TextEndsAtItsTwoByteZero()
	{
		byte[] body = {1, 'i', 'm', 'a', 'g', 'e', '/', 'j', 'p', 'e', 'g', 0, 3, (byte)0xFF, (byte)0xFE, 'a', 0, 0, 0, (byte)0xFF, (byte)0xD8, (byte)0xFF};
		ID3V2FrameAttachedPicture frame = new ID3V2FrameAttachedPicture("APIC", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals("a", frame.getDescription());
		assertArrayEquals(new byte[]{(byte)0xFF, (byte)0xD8, (byte)0xFF}, frame.getPictureData());

		byte[] syltBody = {1, 'e', 'n', 'g', 2, 1, (byte)0xFF, (byte)0xFE, 'b', 0, 0, 0, 0, 0, 0, 7};
		ID3V2FrameSynchronizedText sylt = new ID3V2FrameSynchronizedText("SYLT", 0);
		sylt.deserializeBody(syltBody, 0, syltBody.length);
		assertEquals("b", sylt.getContentDescriptors().get(0).getValue());
		assertEquals(7, sylt.getContentDescriptors().get(0).getTimecode());
	}

	// RBUF of the full 8 bytes: buffer size, embedded flag and the offset to the next tag, which ends the body
	@Test
	public void recommendedBufferSizeReadsItsLastField()
	{
		ID3V2FrameRecommendedBufferSize frame = new ID3V2FrameRecommendedBufferSize("RBUF", 0);
		frame.deserializeBody(new byte[] {0, 0x10, 0, 1, 0, 0, 0x02, 0x00}, 0, 8);
		assertEquals(4096, frame.getBufferSize());
		assertEquals(512, frame.getOffsetToNextTag());
	}

	// SYLT whose last time stamp ends at the frame end keeps every entry
	@Test
	public void synchronizedTextKeepsLastEntry()
	{
		byte[] body = {3, 'e', 'n', 'g', 2, 1, 'l', 'a', 0, 0, 0, 0, 5, 'l', 'b', 0, 0, 0, 0, 10};
		ID3V2FrameSynchronizedText frame = new ID3V2FrameSynchronizedText("SYLT", 0);
		frame.deserializeBody(body, 0, body.length);
		assertEquals(2, frame.getContentDescriptors().size());
		assertEquals("lb", frame.getContentDescriptors().get(1).getValue());
		assertEquals(10, frame.getContentDescriptors().get(1).getTimecode());
	}
}

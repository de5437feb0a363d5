package com.lanteza.wms.media.ts;

import static org.junit.Assert.*;

import org.junit.Test;

public class TransportStreamUtilsTest
{
	// the PMT section ends in its MPEG-2 CRC-32, most significant byte first: the CRC over the
	// whole section, CRC included, is then 0
	@Test
	public void pmtSectionCarriesValidCrc()
	{
		byte[] packet = new byte[188];
		TransportStreamUtils.fillPMT(packet, 0, 0, 0x100, 0x101, 0x1B, 0x0F);
		int sectionLength = ((packet[6] & 0x0F) << 8) | (packet[7] & 0xFF);
		int crc = 0xFFFFFFFF;
		// The section starts at byte 5, after the 4-byte packet header and the pointer field. Its
		// length counts from byte 8, so the section ends at 8 + sectionLength.
		for (int i = 5; i < 8 + sectionLength; i++)
		{
			crc ^= (packet[i] & 0xFF) << 24;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc << 1) ^ ((crc & 0x80000000) != 0 ? 0x04C11DB7 : 0);
		}
		assertEquals(0, crc);
		assertEquals(0x1B, packet[17]);
	}
}

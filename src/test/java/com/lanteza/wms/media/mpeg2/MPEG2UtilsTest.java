package com.lanteza.wms.media.mpeg2;

import static org.junit.Assert.*;

import com.lanteza.util.BitWriter;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import java.util.List;

import org.junit.Test;

public class MPEG2UtilsTest
{
	// the sequence header and its extension are read bit by bit (MSB first) into the codec config
	@Test
	public void decodesSequenceHeaderAndExtension()
	{
		byte[] data = new byte[32];
		BitWriter bw = new BitWriter(data);
		bw.putInt(32, 0x000001B3);
		bw.putInt(12, 720);
		bw.putInt(12, 576);
		bw.putInt(4, 2);
		bw.putInt(4, 3);
		bw.putInt(18, 0x3FFFF);
		bw.putInt(1, 1);
		bw.putInt(10, 112);
		bw.putInt(1, 0);
		bw.putInt(1, 0);
		bw.putInt(1, 0);
		bw.putInt(32, 0x000001B5);
		bw.putInt(4, 1);
		bw.putInt(1, 0);
		bw.putInt(3, 4);
		bw.putInt(4, 8);
		bw.putInt(1, 1);
		bw.putInt(2, 1);
		bw.putInt(2, 1);
		bw.putInt(2, 0);

		MPEG2CodecConfigInfo info = MPEG2Utils.decodeConfigBytes(data, 0, 24);
		assertEquals(720 + (1 << 12), info.frameWidth);
		assertEquals(576, info.frameHeight);
		assertEquals(2, info.aspect_ratio_info);
		assertEquals(3, info.frame_rate_index);
		assertEquals(4, info.profile);
		assertEquals(8, info.level);
		assertTrue(info.progressive);
	}

	// a packet of three pictures, I B B, splits into three frames at 25 fps; the key frame is shown after the two B frames
	@Test
	public void keyFrameBeforeDisposableFramesIsShownAfterThem()
	{
		byte[] data = {0, 0, 1, 0, 0, 0x08, 0, 0, 0, 0, 1, 0, 0, 0x18, 0, 0, 0, 0, 1, 0, 0, 0x18, 0, 0};
		RTPPacket packet = new RTPPacket();
		packet.addFragment(new PacketFragment(data, 0, data.length));
		List<RTPPacket> frames = MPEG2Utils.formatPacket(packet, 1000);
		assertEquals(3, frames.size());
		assertEquals(1, frames.get(0).getFrameType());
		assertEquals(1000, frames.get(0).getTimecodeMillis());
		assertEquals(120, frames.get(0).getTimeoffset());
		assertEquals(1040, frames.get(1).getTimecodeMillis());
		assertEquals(0, frames.get(1).getTimeoffset());
	}
}

package com.lanteza.wms.media.h264;

import static org.junit.Assert.*;

import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.model.CodecConfigInfoUtils;
import com.lanteza.wms.media.model.ICodecConfigInfoVideo;
import com.lanteza.wms.util.RTPUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class H264UtilsTest
{
	private byte[] rbsp = new byte[64];
	private BitWriter bw = new BitWriter(rbsp);

	private void ue(int v)
	{
		int bits = 31 - Integer.numberOfLeadingZeros(v + 1);
		bw.putInt(bits, 0);
		bw.putInt(bits + 1, v + 1);
	}

	// NAL header 0x67, then the bits written, with the emulation prevention bytes (00 00 03) put in
	private byte[] sps()
	{
		bw.putInt(1, 1); // rbsp stop bit
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(0x67);
		int zeros = 0;
		for (int i = 0; i < (bw.count() + 7) / 8; i++)
		{
			if (zeros >= 2 && (rbsp[i] & 0xFF) <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(rbsp[i]);
			zeros = rbsp[i] == 0 ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	// an RTSP/RTMP source's SPS and PPS, built into an avcC record by RTPUtils, read back: size after cropping, aspect, frame rate
	@Test
	public void parsesCodecConfigBuiltFromSpsAndPps()
	{
		bw.putInt(8, 100); // High
		bw.putInt(8, 0);
		bw.putInt(8, 40);
		ue(0);
		ue(1); // chroma_format_idc 4:2:0
		ue(0);
		ue(0);
		bw.putInt(2, 0); // qpprime, no scaling matrix
		ue(0);
		ue(0); // pic_order_cnt_type 0
		ue(2);
		ue(4);
		bw.putInt(1, 0);
		ue(119); // 120 macroblocks wide
		ue(67); // 68 high
		bw.putInt(2, 3); // frame_mbs_only, direct_8x8
		bw.putInt(1, 1); // cropping
		ue(0);
		ue(0);
		ue(0);
		ue(4); // 8 lines off the bottom
		bw.putInt(1, 1); // VUI
		bw.putInt(1, 1);
		bw.putInt(8, 14); // SAR 4:3
		bw.putInt(3, 0);
		bw.putInt(1, 1); // timing
		bw.putInt(32, 1);
		bw.putInt(32, 50);
		bw.putInt(1, 1);
		bw.putInt(4, 0);
		byte[] sps = sps();
		assertTrue(BufferUtils.encodeHexString(sps).contains("000003")); // the tick count's zero bytes are escaped
		byte[] pps = {0x68, (byte)0xEE, 0x3C, (byte)0x80};
		List<byte[]> ppss = Arrays.asList(pps);
		byte[] avcc = RTPUtils.formatH264CodecConfig(sps, ppss, null);

		ICodecConfigInfoVideo info = CodecConfigInfoUtils.parseCodecConfigInfoVideo(7, avcc);
		assertEquals(1920, info.getFrameWidth());
		assertEquals(1080, info.getFrameHeight());
		assertEquals(2560, info.getDisplayWidth());
		assertEquals(1080, info.getDisplayHeight());
		assertEquals(25.0, info.getFrameRate(), 0.001);
		H264CodecConfigInfo h264 = (H264CodecConfigInfo)info;
		assertEquals(100, h264.profileIDC);
		assertEquals(40, h264.levelIDC);
		assertEquals(4, h264.nalUnitLen);

		H264CodecConfigParts parts = H264Utils.breakApartAVCC(avcc, 0, avcc.length);
		assertArrayEquals(sps, parts.sps);
		assertEquals("640028", parts.getProfileLevelIdStr());
		assertEquals(Base64.encodeBytes(sps) + "," + Base64.encodeBytes(pps), parts.getSpropParameterSetsStr());

		// the same record in a video packet is an AVC sequence header
		byte[] config = RTPUtils.formatH264CodecConfigPacket(sps, ppss, null);
		AMFPacket packet = new AMFPacket(9, 0, config.length);
		System.arraycopy(config, 0, packet.getData(), 0, config.length);
		assertTrue(FLVUtils.isVideoCodecConfig(packet));
	}

	// interlaced baseline (map units are field pairs), no cropping or VUI; a cut short record gives nothing
	@Test
	public void parsesInterlacedBaselineAndRejectsShortRecord()
	{
		bw.putInt(24, 0x42001E);
		ue(0);
		ue(0);
		ue(1); // pic_order_cnt_type 1
		bw.putInt(1, 0);
		ue(1); // offsets for non-ref pictures and fields (se +1, -1)
		ue(2);
		ue(1); // one ref frame offset
		ue(3);
		ue(1);
		bw.putInt(1, 0);
		ue(44); // 720
		ue(17); // 18 field pairs: 576
		bw.putInt(3, 2); // not frame_mbs_only, mb_adaptive, direct_8x8
		bw.putInt(2, 0); // no cropping, no VUI
		byte[] sps = sps();
		List<byte[]> ppss = Arrays.asList(new byte[]{0x68, (byte)0xCE});
		byte[] avcc = RTPUtils.formatH264CodecConfig(sps, ppss, null);

		H264CodecConfigInfo info = H264Utils.decodeAVCC(avcc, 0);
		assertEquals(720, info.width);
		assertEquals(576, info.height);
		assertEquals(720, info.displayWidth);
		assertEquals(0.0, info.frameRate, 0.0);
		assertEquals(66, info.profileIDC);

		assertNull(H264Utils.breakApartAVCC(avcc, 0, avcc.length - 1));
		assertNull(H264Utils.decodeAVCC(Arrays.copyOf(avcc, 12), 0));
	}
}

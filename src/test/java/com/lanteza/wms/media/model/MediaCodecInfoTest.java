package com.lanteza.wms.media.model;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MediaCodecInfoTest
{
	// two audio codec infos with the same fields are one key in a set, and so are two such video codec infos
	@Test
	public void equalInfosAreOneSetKey()
	{
		Set<MediaCodecInfoBase> infos = new HashSet<MediaCodecInfoBase>();
		for (int i = 0; i < 2; i++)
		{
			MediaCodecInfoAudio info = new MediaCodecInfoAudio();
			info.setCodecId(10);
			info.setAudioSampleFrequency(44100);
			info.setAudioChannels(2);
			infos.add(info);
			MediaCodecInfoVideo videoInfo = new MediaCodecInfoVideo();
			videoInfo.setCodecId(7);
			videoInfo.setVideoWidth(640);
			infos.add(videoInfo);
		}
		assertEquals(2, infos.size());
	}
}

package com.lanteza.wms.media.model;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MediaCodecInfoAudioTest
{
	// two audio codec infos with the same fields are one key in a set
	@Test
	public void equalInfosAreOneSetKey()
	{
		Set<MediaCodecInfoAudio> infos = new HashSet<MediaCodecInfoAudio>();
		for (int i = 0; i < 2; i++)
		{
			MediaCodecInfoAudio info = new MediaCodecInfoAudio();
			info.setCodecId(10);
			info.setAudioSampleFrequency(44100);
			info.setAudioChannels(2);
			infos.add(info);
		}
		assertEquals(1, infos.size());
	}
}

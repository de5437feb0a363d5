/*
 * Round-trips video and audio codec info through WebM track entries. Each entry is written after a
 * reserved header of the given size and read back from that offset.
 */
package com.lanteza.wms.media.webm;

import static org.junit.Assert.*;

import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import org.junit.Test;

public class WebMUtilsTest
{
	// a track entry written for the live packetizer (after a 5 / 2 byte packet header) is read back into the codec info
	@Test
	public void trackEntriesReadBack()
	{
		MediaCodecInfoVideo video = new MediaCodecInfoVideo();
		video.setDisplayWidth(640);
		video.setDisplayHeight(360);
		video.setFrameRate(30.0);
		// The last argument leaves 5 bytes in front for the packet header, so reading starts at
		// offset 5 with length track.length - 5.
		byte[] track = WebMUtils.videoCodecConfigToWebMTrack(video, 1, 5);
		MediaCodecInfoVideo read = WebMUtils.webmTrackToVideoCodecConfig(track, 5, track.length - 5);
		// Only the display width was set, yet the read-back is expected to report it as the video
		// width.
		assertEquals(640, read.getVideoWidth());
		assertEquals(360, read.getDisplayHeight());
		assertEquals(30.0, read.getFrameRate(), 0.0);

		MediaCodecInfoAudio audio = new MediaCodecInfoAudio();
		audio.setAudioChannels(2);
		audio.setAudioSampleFrequency(44100);
		audio.setCodecConfig(new byte[]{1, 2, 3});
		// The audio entry reserves 2 bytes in front instead of 5.
		track = WebMUtils.audioCodecConfigToWebMTrack(audio, 2, 2);
		MediaCodecInfoAudio readAudio = WebMUtils.webmTrackToAudioCodecConfig(track, 2, track.length - 2);
		assertEquals(2, readAudio.getAudioChannels());
		assertEquals(44100, readAudio.getAudioSampleFrequency());
		assertArrayEquals(new byte[]{1, 2, 3}, readAudio.getCodecConfig());
	}
}

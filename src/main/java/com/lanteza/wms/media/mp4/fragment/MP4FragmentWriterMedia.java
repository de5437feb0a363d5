/*
 * Collects the values a fragment writer needs for one MP4 fragment: the packets and DRM sample
 * data to write, running counters such as the sequence number and last timecode, stream settings
 * such as timescale, brands and header versions, and per-track details such as codec, size and
 * codec config bytes. All fields are public with defaults, so callers set them directly before a
 * fragment is written; only createTime is computed, in the constructor.
 */
package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadySampleData;

import java.util.Date;
import java.util.List;

public class MP4FragmentWriterMedia
{
	// References and values required to write a fragment
	public List<IMP4MediaPacket> packets = null;
	public PlayReadySampleData playReadySampleData = null;
	public int sequenceNumber = 1;
	public int defaultSampleFlags = 192;
	public int firstSampleFlags = 64;
	public long lastTimecode = 0L;
	public boolean writeUUID = true;

	// Values that change when the media stream changes
	public long timescaleAdjust = 10000L;
	public long timescale = 90000L;
	public long startTimecode = 0L;
	public long duration = 0L;
	public int trunFlags = 2816;
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;
	public String majorBrand = Base64.insert("", 95-43);
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[] { Base64.insert("", -65-(-60)), Base64.insert("", -61-(+60)), Base64.insert("", 55+(+111)) };
	public String componentName = FileChunk.getChars(767/114, "");
	public long createTime = 0L;
	public int mediaSize = 0;
	public int sidxReferenceId = 1; 
	public long sidxFirstOffset = 0;
	
	// Values that depend on the track type
	public int trackId = 2;
	public int trackType = 9;
	public int trackCodec = -1;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public long trackDuration = 0L;
	public long trackTimescale = 90000L;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 48000;
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	
	public MP4FragmentWriterMedia()
	{
		this.createTime = new Date().getTime();

		// Turns milliseconds since 1970 into whole seconds and adds 2082844800, the seconds from
		// 1904 to 1970, because MP4 header times count from 1904.
		this.createTime = (int)(this.createTime / 1000L) + 2082844800L;
	}
}

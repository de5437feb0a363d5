/*
 * Carries an audio and a video codec description as a manifest entry of fixed type 999 that covers
 * a single instant. serialize writes a binary record that DvrManifestEntryFactory reads back in
 * its 999 branch, and getManifestRepresentation appends Base64 forms of both codecs to the shared
 * text prefix of DvrManifestEntry.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.DataOutputStream;

public class DvrManifestCodecEntry extends DvrManifestEntry {
	private static final Class<DvrManifestCodecEntry> logClass = DvrManifestCodecEntry.class;

	private MediaCodecInfoVideo videoCodec = null;
	private MediaCodecInfoAudio audioCodec = null;
	
	
	public DvrManifestCodecEntry(int index, long startTime, long packetTime, long utcTime, MediaCodecInfoAudio audioCodec, MediaCodecInfoVideo videoCodec) {
		// Type is fixed at 999 and stop equals start, so getDuration returns 0 for this entry.
		super(999, index, startTime, startTime, packetTime, utcTime);
		this.videoCodec = videoCodec;
		this.audioCodec = audioCodec;
		
	}
	
	public MediaCodecInfoVideo getVideoCodec() {
		return this.videoCodec;
	}
	
	public MediaCodecInfoAudio getAudioCodec() {
		return this.audioCodec;
	}
	
	@Override
	public void serialize(DataOutputStream outFile)
	{
		try {
			outFile.writeByte(DvrManifestEntry.SERIALIZE_CURRENT_VERSION);
			outFile.writeInt(type);
			outFile.writeInt(index);
			// Unlike chunk entries no stop time is written; the factory's 999 branch reads only
			// start and the constructor rebuilds stop from it.
			outFile.writeLong(dvrStart);
			outFile.writeLong(packetTime);
			outFile.writeLong(utcTime);
			
			// Video goes before audio, the order the factory reads them in, though the constructor
			// takes audio first; a zero length means no codec.
			if (this.videoCodec == null) {
				outFile.writeInt(0);
			}
			else {
				int len = this.videoCodec.getSerializeSize();
				byte[] videoCodecInfoData = new byte[len];
				this.videoCodec.serialize(videoCodecInfoData, 0);				
				outFile.writeInt(len);
				outFile.write(videoCodecInfoData);
 			}

			if (this.audioCodec == null) {
				outFile.writeInt(0);
			}
			else {
				int len = this.audioCodec.getSerializeSize();
				byte[] audioCodecInfoData = new byte[len];
				this.audioCodec.serialize(audioCodecInfoData, 0);				
				outFile.writeInt(len);
				outFile.write(audioCodecInfoData);
 			}
			
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(825 / 171, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public String getManifestRepresentation() {
		// A missing codec becomes an empty string through encodeBytes rather than failing.
		String codecsText = String.format(Base64.insert("", 3 - -19), Base64.insert("", 94 + 54), encodeBytes(audioCodec == null ? null : audioCodec.serialize()), Base64.insert("", 109 - 95), encodeBytes(videoCodec == null ? null : videoCodec.serialize()));
		return getCommonInitialTextRepString() + codecsText + Base64.insert("", 69 + 86);
	}

	@Override
	public String toString()
	{
		return String.format( FileChunk.getChars(74 - 50, ""), Base64.insert("", 118 + 75), type, index, dvrStart, dvrStop, videoCodec, audioCodec);
	}

}

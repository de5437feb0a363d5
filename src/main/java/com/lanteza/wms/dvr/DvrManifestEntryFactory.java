/*
 * Rebuilds manifest entries from the binary records the entry classes write. deserialize reads a
 * version byte and an int type, then branches: 8, 9 and 18 give a DvrManifestChunkEntry, 998 a
 * DvrManifestTimeMapEntry, 999 a DvrManifestCodecEntry and 0 a DvrManifestOnMetadataEntry. Each
 * branch reads fields in the order the matching writer emits them, with length-prefixed variable
 * parts where a length of zero or less means absent. Unknown types and any read failure, such as a
 * truncated buffer, produce null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory {
	private static final Class<DvrManifestEntryFactory> logClass = DvrManifestEntryFactory.class;

	public static DvrManifestEntry deserialize(byte[] data) {
		// Wraps without copying, so reading starts at offset 0 of the caller's array.
		return deserialize(ByteBuffer.wrap(data));
	}
	
	public static DvrManifestEntry deserialize(ByteBuffer inBuf) {
		try {
			DvrManifestEntry dvrFileEntry = null;
			long packetTime = 0L, utcTime = 0L;
			DvrEncryptionInfoHolder encInfoHolder = null;
			MediaCodecInfoVideo videoCodecInfo = null;
			MediaCodecInfoAudio audioCodecInfo = null;
			String name = null, artifactText = null;
			int size = 0, metadataSize = 0;
			
			// Records below version 2 carry no packetTime or utcTime; those then stay 0.
			byte serVersion = inBuf.get();
			
			
			int type = inBuf.getInt();
			switch(type) {
			case 8:
			case 9:
			case 18:
				int index = inBuf.getInt();
				long start = inBuf.getLong();
				long stop = inBuf.getLong();
				// Version-1 records lack these two longs, so reading them unconditionally would
				// shift every later field.
				if(serVersion > 1) {
					packetTime = inBuf.getLong();
					utcTime = inBuf.getLong();
				}
				name = null;
				int nameLength = inBuf.getInt();
				if (nameLength > 0) {
					byte[] nameBuffer = new byte[nameLength];
					inBuf.get(nameBuffer,0,nameLength);
					name = new String(nameBuffer);
				}
				artifactText = null;
				int artifactTextLength = inBuf.getInt();
				if (artifactTextLength > 0) {
					byte[] artifactTextBuffer = new byte[artifactTextLength];
					inBuf.get(artifactTextBuffer,0,artifactTextLength);
					artifactText = new String(artifactTextBuffer);
				}
				size = inBuf.getInt();
				DvrChunkArtifact artifact = null;
				// An artifact is built only when both strings are present; size is still consumed
				// so the following encryption length lines up.
				if(name != null && artifactText != null)
					artifact = new DvrChunkArtifact(name, artifactText, size);

				encInfoHolder = null;
				int encInfoHolderSize = inBuf.getInt();
				if (encInfoHolderSize > 0) {
					byte encInfoBytes[] = new byte[encInfoHolderSize];
					inBuf.get(encInfoBytes,0,encInfoHolderSize);
					encInfoHolder = new DvrEncryptionInfoHolder();
					encInfoHolder.deserialize(encInfoBytes);
				}
				
				dvrFileEntry = new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, artifact, encInfoHolder);

				
				break;
				
			case 998:
				// index, start and the other locals declared in the first case share the switch
				// block's scope, so later cases reuse them by plain assignment.
				index = inBuf.getInt();
				start = inBuf.getLong();
				int timeMapIndex = 0;
				if(serVersion > 1) {
					// timeMapIndex exists only in version 2 and later records; older ones keep 0.
					timeMapIndex = inBuf.getInt();
					packetTime = inBuf.getLong();
					utcTime = inBuf.getLong();
				}
				
				TimeMapRecord tmr = null;
				int timeMapRecSize = inBuf.getInt();
				if(timeMapRecSize > 0) {
					byte tmrBuf[] = new byte[timeMapRecSize];
					inBuf.get(tmrBuf, 0, timeMapRecSize);
					tmr = new TimeMapRecord();
					tmr.deserialize(tmrBuf, 0, timeMapRecSize);
				}
				
				dvrFileEntry = new DvrManifestTimeMapEntry(index, timeMapIndex, start, packetTime, utcTime, tmr);
				break;
			case 999:
				index = inBuf.getInt();
				start = inBuf.getLong();
				
				if(serVersion > 1) {
					packetTime = inBuf.getLong();
					utcTime = inBuf.getLong();
				}
				

				videoCodecInfo = null;
				int videoCodecInfoSize = inBuf.getInt();
				if(videoCodecInfoSize > 0) {
					byte b[] = new byte[videoCodecInfoSize];
					inBuf.get(b, 0, videoCodecInfoSize);
					videoCodecInfo = new MediaCodecInfoVideo();
					videoCodecInfo.deserialize(b, 0, videoCodecInfoSize);
				}
				
				audioCodecInfo = null;
				int audioCodecInfoSize = inBuf.getInt();
				if(audioCodecInfoSize > 0) {
					byte b[] = new byte[audioCodecInfoSize];
					inBuf.get(b, 0, audioCodecInfoSize);
					audioCodecInfo = new MediaCodecInfoAudio();
					audioCodecInfo.deserialize(b, 0, audioCodecInfoSize);
				}
				// Audio is passed before video to match the constructor, although the record
				// stores video first.
				dvrFileEntry = new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodecInfo, videoCodecInfo);
				
				break;
				
			case 0:
				index = inBuf.getInt();
				start = inBuf.getLong();
				if(serVersion > 1) {
					packetTime = inBuf.getLong();
					utcTime = inBuf.getLong();
				}
				name = null;
				nameLength = inBuf.getInt();
				if (nameLength > 0) {
					byte[] nameBuffer = new byte[nameLength];
					inBuf.get(nameBuffer,0,nameLength);
					name = new String(nameBuffer);
				}
				artifactText = null;
				artifactTextLength = inBuf.getInt();
				if (artifactTextLength > 0) {
					byte[] artifactTextBuffer = new byte[artifactTextLength];
					inBuf.get(artifactTextBuffer,0,artifactTextLength);
					artifactText = new String(artifactTextBuffer);
				}
				size = inBuf.getInt();
				artifact = null;
				if(name != null && artifactText != null)
					artifact = new DvrChunkArtifact(name, artifactText, size);
				
				// Only a positive metadata size yields an entry; with zero the branch leaves
				// dvrFileEntry null and the method returns null.
				metadataSize = inBuf.getInt();
				if(metadataSize > 0) {
					byte[] metadataBuffer = new byte[metadataSize];
					inBuf.get(metadataBuffer,0, metadataBuffer.length);
					dvrFileEntry = new DvrManifestOnMetadataEntry(index, start, packetTime, utcTime, artifact, metadataBuffer);
				}
				
				break;
				
			default:
			}

			return dvrFileEntry;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", -19 - 1) + e.toString());
			e.printStackTrace();
		}
		return null;
	}
	

}

/*
 * Holds one DVR media chunk: its raw bytes, start times on several clocks (dvrStart, utcStart,
 * packetStart and packetStart90), duration, bitrate, optional audio and video codec info, and
 * encryption entries. serialize writes a versioned binary record with length-prefixed blocks, and
 * deserialize reads the same fields back in the same order, so the two must change together.
 * deepCopy duplicates the nested objects and the byte array, and equals and hashCode cover every
 * field, including the bytes.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class DvrChunk
{
	private static final Class<DvrChunk> logClass = DvrChunk.class;
	
	private byte[] bytes = null;
	
	/**
	 * Time fields start at -1 until set; duration and bitrate start at 0.
	 */
	private long dvrStart = -1;
	private long utcStart = -1;
	
	private long packetStart = -1;
	private long packetStart90 = -1;
	private int duration = 0;
	private int bitrate = 0;
	
	private MediaCodecInfoVideo mediaInfoVideo = null;
	private MediaCodecInfoAudio mediaInfoAudio = null;

	/**
	 * Starts as an empty holder rather than null, so toString can ask its size on a fresh chunk.
	 */
	private DvrEncryptionInfoHolder encryptionHolder = new DvrEncryptionInfoHolder();

	public DvrChunk()
	{
	}
	
	public long getDvrStart()
	{
		return dvrStart;
	}

	public void setDvrStart(long dvrStart)
	{
		this.dvrStart = dvrStart;
	}

	public long getUtcStart()
	{
		return utcStart;
	}

	public void setUtcStart(long utcStart)
	{
		this.utcStart = utcStart;
	}

	public int getDuration()
	{
		return duration;
	}

	public void setDuration(int duration)
	{
		this.duration = duration;
	}

	public long getPacketStart()
	{
		return packetStart;
	}

	public void setPacketStart(long packetStart)
	{
		this.packetStart = packetStart;
	}

	public long getPacketStart90()
	{
		return packetStart90;
	}

	public void setPacketStart90(long packetStart90)
	{
		this.packetStart90 = packetStart90;
	}

	public byte[] getBytes()
	{
		return bytes;
	}

	public void setBytes(byte[] bytes)
	{
		this.bytes = bytes;
	}

	public MediaCodecInfoVideo getMediaInfoVideo()
	{
		return mediaInfoVideo;
	}

	public void setMediaInfoVideo(MediaCodecInfoVideo mediaInfoVideo)
	{
		this.mediaInfoVideo = mediaInfoVideo;
	}

	public MediaCodecInfoAudio getMediaInfoAudio()
	{
		return mediaInfoAudio;
	}

	public void setMediaInfoAudio(MediaCodecInfoAudio mediaInfoAudio)
	{
		this.mediaInfoAudio = mediaInfoAudio;
	}

	public void setBitrate(int bitrate)
	{
		this.bitrate = bitrate;
	}
	
	public int getBitrate()
	{
		return bitrate;
	}

	public void setEncrypts(DvrEncryptionInfoHolder encrypts)
	{
		this.encryptionHolder = encrypts;
	}

	public DvrEncryptionInfoHolder getEncryptionHolder()
	{
		return encryptionHolder;
	}

	/**
	 * Layout: a version byte of 1, then dvrStart (long), duration (int), and utcStart, packetStart
	 * and packetStart90 (longs), a fixed 37 bytes. Four int-length-prefixed blocks follow: audio
	 * info, video info, encryption info and chunk bytes, where length 0 means absent, so the
	 * smallest record is 53 bytes. bitrate is not part of the record. Write errors are logged and
	 * swallowed, which can leave a partial record in the stream.
	 */
	public void serialize(DataOutputStream dos, boolean includeEncryptionInfo)
	{
		byte[] mediaInfoVideoBytes = null;
		byte[] mediaInfoAudioBytes = null;
		byte[] encryptionBytes = null;
		byte[] chunkBytes = null;
		
		try
		{
			dos.writeByte(1); // version
			dos.writeLong(dvrStart);
			dos.writeInt(duration);
			dos.writeLong(utcStart);
			dos.writeLong(packetStart);
			dos.writeLong(packetStart90);

			if (mediaInfoAudio != null)
				mediaInfoAudioBytes = mediaInfoAudio.serialize();
			
			if (mediaInfoAudioBytes != null)
			{
				dos.writeInt(mediaInfoAudioBytes.length);
				dos.write(mediaInfoAudioBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			if (mediaInfoVideo != null)
				mediaInfoVideoBytes = mediaInfoVideo.serialize();

			if (mediaInfoVideoBytes != null)
			{
				dos.writeInt(mediaInfoVideoBytes.length);
				dos.write(mediaInfoVideoBytes);
			}
			else
			{
				dos.writeInt(0);
			}
			
			// Encryption data goes out only when requested; a null or empty result is written as
			// length 0, the same as when it is left out, so a reader cannot tell the two apart.
			if (includeEncryptionInfo && encryptionHolder != null)
				encryptionBytes = encryptionHolder.serialize();
			
			if(encryptionBytes != null && encryptionBytes.length > 0)
			{
				dos.writeInt(encryptionBytes.length);
				dos.write(encryptionBytes);
			}
			else
			{
				dos.writeInt(0);
			}

			chunkBytes = bytes;
			
			if(chunkBytes != null)
			{
				dos.writeInt(chunkBytes.length);
				dos.write(chunkBytes);					
			}
			else
			{
				dos.writeInt(0);
			}			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(467 / 148, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * On a write error, the returned array holds whatever was written before the failure.
	 */
	public byte[] serialize(boolean includeEncrypts)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		serialize(dos, includeEncrypts);

		return baos.toByteArray();
	}

	/**
	 * The wrapped buffer starts at position 0, so serializedBytes must begin with a record.
	 */
	public void deserialize(byte[] serializedBytes)
	{
		ByteBuffer bb = ByteBuffer.wrap(serializedBytes);
		deserialize(bb);
	}
	
	public void deserialize(ByteBuffer bb)
	{
		try
		{		
			// The version byte is consumed but not checked.
			bb.get(); // version
			dvrStart = bb.getLong();
			duration = bb.getInt();
			utcStart = bb.getLong();
			packetStart = bb.getLong();
			packetStart90 = bb.getLong();
			
			int mediaInfoAudioLength = bb.getInt();
			
			// Blocks of length 0 leave the current field as it is, so deserializing into a used
			// chunk keeps its earlier codec info, encryption holder or bytes.
			if(mediaInfoAudioLength > 0)
			{
				byte[] b = new byte[mediaInfoAudioLength];
				bb.get(b, 0, mediaInfoAudioLength);
				
				mediaInfoAudio = new MediaCodecInfoAudio();
				mediaInfoAudio.deserialize(b, 0, b.length);
			}
						
			int mediaInfoVideoLength = bb.getInt();
			
			if(mediaInfoVideoLength > 0)
			{
				byte[] b = new byte[mediaInfoVideoLength];
				bb.get(b, 0, mediaInfoVideoLength);
				
				mediaInfoVideo = new MediaCodecInfoVideo();
				mediaInfoVideo.deserialize(b, 0, b.length);
			}
			
			int encryptionInfoLength = bb.getInt();
			
			if(encryptionInfoLength > 0)
			{
				byte[] b = new byte[encryptionInfoLength];
				bb.get(b, 0, encryptionInfoLength);
				
				encryptionHolder = new DvrEncryptionInfoHolder();
				encryptionHolder.deserialize(b);
			}
			
			// Reading advances the buffer's position, so records written one after another can be
			// read in turn from one buffer.
			int chunkLength = bb.getInt();
			
			if(chunkLength > 0)
			{
				byte[] b = new byte[chunkLength];
				bb.get(b, 0, chunkLength);
				bytes = b;
 			}   
			
		}
		catch (Exception e)
		{
			// A truncated buffer throws inside the try; the error is logged with the buffer's
			// capacity and position, and the fields read before the failure keep their new values.
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(32 + 21, "") + bb.capacity() + "" + bb.position() + FileChunk.getChars(119 + 31, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * A null c leaves this chunk unchanged. Null codec info or bytes in c leave this chunk's own
	 * values in place, while a non-null encryption holder in c always replaces this chunk's
	 * holder.
	 */
	public void deepCopy(DvrChunk c)
	{
		if(c == null)
		{
			return;
		}
		
		this.dvrStart = c.dvrStart;
		this.utcStart = c.utcStart;
		this.packetStart = c.packetStart;
		this.packetStart90 = c.packetStart90;
		this.duration = c.duration;
		this.bitrate = c.bitrate;
		
		if(c.mediaInfoVideo != null)
		{
			this.mediaInfoVideo = new MediaCodecInfoVideo();
			this.mediaInfoVideo.deepCopy(c.mediaInfoVideo);
		}
		
		if(c.mediaInfoAudio != null)
		{
			this.mediaInfoAudio = new MediaCodecInfoAudio();
			this.mediaInfoAudio.deepCopy(c.mediaInfoAudio);
		}
		
		DvrEncryptionInfoHolder encrypts = c.getEncryptionHolder();
		
		if(encrypts != null)
		{
			this.encryptionHolder = new DvrEncryptionInfoHolder();
			
			List<IDvrEncryptionInfo> entries = encrypts.getEncrypts();
			
			if(!CollectionUtils.isEmpty(entries))
			{
				for(IDvrEncryptionInfo e : entries)
				{
					try
					{
						// Each entry is cloned, so the copy shares no encryption entries with c;
						// an entry that cannot be cloned is left out after its trace is printed.
						this.encryptionHolder.addEncryption((IDvrEncryptionInfo) e.clone());
					}
					catch (CloneNotSupportedException e1)
					{
						// uncloneable
						e1.printStackTrace();
					}
				}
			}
		}
		
		if(c.bytes != null)
		{
			this.bytes = new byte[c.bytes.length];
			System.arraycopy(c.bytes, 0, this.bytes, 0, this.bytes.length);
		}
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null || !(obj instanceof DvrChunk))
		{
			return false;
		}
		
		DvrChunk peerChunk = (DvrChunk) obj;
		
		// Fields are compared by value, with codec info and encryption holders through their own
		// equals and the bytes by content.
		return (this.dvrStart == peerChunk.dvrStart && this.duration == peerChunk.duration && this.packetStart == peerChunk.packetStart && this.packetStart90 == peerChunk.packetStart90)
			&& this.utcStart == peerChunk.utcStart && this.bitrate == peerChunk.bitrate
			&& (this.mediaInfoAudio == null ? peerChunk.mediaInfoAudio == null : this.mediaInfoAudio.equals(peerChunk.mediaInfoAudio))
			&& (this.mediaInfoVideo == null ? peerChunk.mediaInfoVideo == null : this.mediaInfoVideo.equals(peerChunk.mediaInfoVideo))
			&& (this.encryptionHolder == null ? peerChunk.encryptionHolder == null : this.encryptionHolder.equals(peerChunk.encryptionHolder))
			&& Arrays.equals(this.bytes, peerChunk.bytes);
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Each long term is added in long arithmetic, then cast back to int.
		result = (int) (prime * result + dvrStart);
		result = prime * result + duration;
		result = (int) (prime * result + packetStart);
		result = (int) (prime * result + packetStart90);
		result = (int) (prime * result + utcStart);
		result = prime * result + bitrate;
		result = prime * result + ((mediaInfoAudio == null) ? 0 : mediaInfoAudio.hashCode());
		result = prime * result + ((mediaInfoVideo == null) ? 0 : mediaInfoVideo.hashCode());
		result = prime * result + ((encryptionHolder == null) ? 0 : encryptionHolder.hashCode());
		result = prime * result + Arrays.hashCode(bytes);
		return result;
	}

	@Override
	public String toString()
	{
		// encryptionHolder.size() is called without a null check, so the holder must be non-null
		// here.
		return String.format(
				Base64.insert("", 4 - 41)
				, dvrStart, duration, packetStart, packetStart90, utcStart, bitrate, bytes == null ? 0 : bytes.length, mediaInfoAudio, mediaInfoVideo, encryptionHolder.size());
	}

}

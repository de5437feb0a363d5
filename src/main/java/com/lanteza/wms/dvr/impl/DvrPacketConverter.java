/*
 * Turns the packet holders of one channel and chunk period into a DvrChunk. The three public
 * create methods only pick the FLV tag type (9 video, 8 audio, 18 data) and share createDvrChunk.
 * That method wraps each media packet as a ChunkPacket sample, writes the fragment into a buffer
 * sized by DvrChunkCreator and trims it, then sets the chunk's start times, duration, bitrate,
 * encryptions and media info. onMetadata packets take a separate path that writes only the
 * metadata uuid. Any exception is logged and yields null, so callers get a null chunk on failure.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.DvrOnMetadataChunkWriter;
import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrPacketConverter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.mp4.fragment.IMP4MediaPacket;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriter;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterContext;
import com.lanteza.wms.media.mp4.fragment.MP4FragmentWriterMedia;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Builds the DVR chunk of one channel and chunk period: a moof (mfhd, traf with tfhd, trun, sdtp and the
 * duration/read-ahead uuids, the DVR header uuid, the codec uuid) and an mdat of the packet data without
 * their FLV tag headers (DvrChunkToAMFPacketParser puts them back).
 */
public class DvrPacketConverter implements IDvrPacketConverter
{
	public DvrChunk createDvrVideoChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder videoHolder)
	{
		return createDvrChunk(9, dvrTimecode, chunkIndex, duration, videoHolder);
	}

	public DvrChunk createDvrAudioChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder audioHolder)
	{
		return createDvrChunk(8, dvrTimecode, chunkIndex, duration, audioHolder);
	}

	public DvrChunk createDvrDataChunk(long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder dataHolder)
	{
		return createDvrChunk(18, dvrTimecode, chunkIndex, duration, dataHolder);
	}

	/**
	 * @return the chunk of an onMetadata packet (its metadata uuid), null when it can't be written
	 */
	public DvrChunk createDvrOnMetadataChunk(long dvrTimecode, long packetTimecode, AMFPacket packet)
	{
		try
		{
			// The buffer is sized up front for the packet, and the chunk keeps only the bytes
			// actually written, up to pos.
			byte[] buffer = new byte[DvrOnMetadataChunkWriter.getFragmentSize(packet)];
			int pos = DvrOnMetadataChunkWriter.writeAtomUUIDMetadataInfo(buffer, 0, new MP4FragmentWriterContext(), packet);

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(Arrays.copyOf(buffer, pos));
			chunk.setDvrStart(dvrTimecode);
			chunk.setPacketStart(packetTimecode);
			return chunk;
		}
		catch (Exception e)
		{
			// Logged and null returned; no partial chunk is handed out.
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error(e.toString());
		}
		return null;
	}

	/**
	 * @return length of the FLV tag header in front of the media data of a packet of the channel
	 */
	private static int headerLength(int type, int codec)
	{
		// Video strips 5 bytes: a first byte, the AVC packet type and the 3-byte composition time
		// that getCTTS reads. Audio strips 1 byte, or 2 when the codec is 10. Data keeps
		// everything.
		if (type == 9)
			return 5;
		if (type == 8)
			return codec == 10 ? 2 : 1;
		return 0;
	}

	/**
	 * @return the chunk, null when it can't be written
	 */
	private DvrChunk createDvrChunk(int type, long dvrTimecode, int chunkIndex, int duration, DvrPacketHolder holder)
	{
		try
		{
			// A group holder gives one sample per inner holder; a single holder is wrapped so the
			// loop treats both alike.
			List<DvrPacketHolder> holders = holder.isGroup() ? holder.getHolders() : Collections.singletonList(holder);
			List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
			int dataSize = 0;
			for (DvrPacketHolder packetHolder : holders)
			{
				// Codec config holders and holders without a packet add no sample and no bytes.
				// Example: three 1005-byte video packets give dataSize 3 × (1005 − 5) = 3000.
				if (packetHolder.isCodecConfig() || packetHolder.getPacket() == null)
					continue;
				// The header length comes from the outer holder's codec, so every sample of a
				// group is stripped by the same amount.
				ChunkPacket packet = new ChunkPacket(packetHolder, headerLength(type, holder.getCodec()));
				packets.add(packet);
				dataSize += packet.getSize();
			}

			MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
			media.packets = packets;
			media.sequenceNumber = chunkIndex;
			media.trackId = type;
			media.trackType = type;
			media.trackCodec = holder.getCodec();
			// Start and duration are scaled by timescaleAdjust for the fragment. lastTimecode
			// stays unscaled, as the holder's packet time plus the period duration.
			media.startTimecode = dvrTimecode * media.timescaleAdjust;
			media.duration = duration * media.timescaleAdjust;
			media.lastTimecode = holder.getPacketTimecode() + duration;

			byte[] buffer = new byte[DvrChunkCreator.getFragmentSize(media, holder, type == 9)];
			MP4FragmentWriterContext context = new MP4FragmentWriterContext();
			// Each writer returns the next free position, which feeds the next call. Keep the
			// start and stop calls paired and in this order so that the boxes nest as the class
			// comment describes.
			int pos = MP4FragmentWriter.writeStartMOOF(buffer, 0, context);
			pos = MP4FragmentWriter.writeAtomMFHD(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeStartTRAF(buffer, pos, context);
			pos = MP4FragmentWriter.writeAtomTFHD(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomTRUN(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomSDTP(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeAtomUUID(buffer, pos, context, media);
			pos = MP4FragmentWriter.writeStopTRAF(buffer, pos, context);
			// packets.size() counts only the samples written, not the skipped codec config
			// holders.
			pos = DvrChunkCreator.writeAtomUUIDDvrChunkHeader(buffer, pos, context, holder, type, chunkIndex, packets.size());
			pos = DvrChunkCreator.writeAtomUUIDCodecInfo(buffer, pos, context, holder.getCodecInfo(), type, type);
			pos = MP4FragmentWriter.writeStopMOOF(buffer, pos, context);
			pos = MP4FragmentWriter.writeStartMDAT(buffer, pos, context);
			// Sample data follows the same order trun listed the samples in, so sizes and data
			// line up. The cast holds because packets only ever receives ChunkPacket objects.
			for (IMP4MediaPacket packet : packets)
				pos = ((ChunkPacket)packet).writeData(buffer, pos);
			pos = MP4FragmentWriter.writeStopMDAT(buffer, pos, context);

			DvrChunk chunk = new DvrChunk();
			chunk.setBytes(Arrays.copyOf(buffer, pos));
			chunk.setDvrStart(dvrTimecode);
			chunk.setUtcStart(holder.getUtcTimecode());
			chunk.setPacketStart(holder.getPacketTimecode());
			chunk.setPacketStart90(holder.getPacketTimecode90());
			chunk.setDuration(duration);
			// Bitrate is media bytes × 8 × 1000 / duration, taking duration in milliseconds.
			// Example: 250000 bytes over 2000 gives 1000000. The 8L keeps the product in long, and
			// a zero duration leaves the bitrate unset.
			if (duration > 0)
				chunk.setBitrate((int)((dataSize * 8L * 1000L) / duration));
			chunk.setEncrypts(holder.getEncryptions());
			IMediaCodecInfo codecInfo = holder.getCodecInfo();
			// Video or audio media info is set according to the codec info's class; any other
			// codec info sets neither.
			if (codecInfo instanceof MediaCodecInfoVideo)
				chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo);
			else if (codecInfo instanceof MediaCodecInfoAudio)
				chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo);
			return chunk;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrPacketConverter.class).error(e.toString());
		}
		return null;
	}

	/**
	 * One sample of a chunk: the packet's media data after its FLV tag header.
	 */
	static class ChunkPacket implements IMP4MediaPacket
	{
		private DvrPacketHolder holder;
		private int headerLength;

		ChunkPacket(DvrPacketHolder holder, int headerLength)
		{
			this.holder = holder;
			this.headerLength = headerLength;
		}

		public int getSize()
		{
			// The sample's size is the packet's size without its FLV tag header, and it must match
			// what writeData copies.
			return holder.getPacket().getSize() - headerLength;
		}

		public long getTimecode()
		{
			return holder.getPacketTimecode();
		}

		/**
		 * @return the composition time offset of a video packet (24 bits after its AVC packet type)
		 */
		public long getCTTS()
		{
			// Only video samples, whose headerLength is 5, carry a composition offset; the others
			// give 0. Example: bytes 0x00 0x01 0x2C at positions 2 to 4 give 300.
			if (headerLength < 5)
				return 0;
			byte[] data = holder.getPacket().getData();
			return ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		}

		public int getFrameType()
		{
			// Key frames are frame type 1; every other packet is 2.
			return holder.isKey() ? 1 : 2;
		}

		int writeData(byte[] buffer, int pos)
		{
			int size = getSize();
			// Copies from headerLength onward, dropping the FLV tag header from the mdat data.
			System.arraycopy(holder.getPacket().getData(), headerLength, buffer, pos, size);
			return pos + size;
		}
	}
}

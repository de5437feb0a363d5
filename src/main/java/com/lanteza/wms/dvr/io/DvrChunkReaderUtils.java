/*
 * Loads a stored DVR chunk into a DvrChunk. The bytes come either from a reader that
 * DvrChunkReaderFactory builds from a class name in the stream store's properties, or from a
 * reader the caller supplies. readChunkFile reads the whole file in one call. The bytes are then
 * parsed into an atom tree, where a top-level atom holds two uuid atoms, matched by
 * DvrChunkCreator's GUID constants, that carry the DVR header fields and the audio or video codec
 * info. A failed read gives null, while a failed parse is logged and leaves a partly filled chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> CLASS = DvrChunkReaderUtils.class;

	/**
	 * Returns null when no reader could be built or the read failed; the reader is created with a
	 * null stream, so no I/O tracking is attached.
	 */
	private static byte[] readChunkBytes(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkAbsolutePath)
	{
		byte[] outBytes = null;
		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultValue = Base64.insert("",-11);
			// The reader class name is looked up in the store's properties, with defaultValue
			// passed as the fallback.
			String reader_className = dvrStreamStore.getProperties().getPropertyStr(FileChunk.getChars(1537,""), defaultValue);

			IDvrChunkReader reader = DvrChunkReaderFactory.createInstance(appInstance, null, reader_className, dvrStreamStore.getFileSystem(), chunkAbsolutePath);
			if (reader == null)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(Base64.insert("",3),Base64.insert("",-102),contextStr,reader_className));
				return null;
			}
			
			outBytes = readChunkFile(reader);
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("",90),FileChunk.getChars(2397,""),chunkAbsolutePath), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(1323,""),FileChunk.getChars(93,""),chunkAbsolutePath), e);
			e.printStackTrace();
		}
		return outBytes;
	}
	
	/**
	 * Opens the reader, sizes a buffer from length() and expects one read call to fill it. A short
	 * read or any exception returns null, and the reader is closed in every case, with errors from
	 * close ignored.
	 */
	public static byte[] readChunkFile(IDvrChunkReader reader) throws IOException
	{
		byte outBytes[] = null;
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(82,""),FileChunk.getChars(-49,"")));
			return null;
		}
		String mediaChunkName = reader.getMediaName();
		try
		{
			reader.open();

			// length() is narrowed to int, so the whole chunk must fit in a single array.
			outBytes = new byte[(int)reader.length()];
			int readBytes = reader.read(outBytes, 0, outBytes.length);
			
			// A read may return fewer bytes than asked, for example 800 of 1000; that case counts
			// as failure and is not retried.
			if (readBytes != outBytes.length)
			{
				WMSLoggerFactory.getLogger(CLASS).warn(String.format(FileChunk.getChars(183,""),FileChunk.getChars(78,""),mediaChunkName, readBytes, outBytes.length));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("",295),Base64.insert("",4),mediaChunkName), e);
			outBytes = null;
		}
		finally
		{
			try{reader.close();}catch(Exception ex){}
		}

		return outBytes;
	}
	
	/**
	 * Returns null only when no bytes were read. If parsing throws, the chunk is still returned,
	 * holding its bytes and whatever fields were set before the failure.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkAbsolutePath)
	{
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkBytes(dvrStreamStore, appInstance, chunkAbsolutePath);
			if (bytes != null)
			{
				chunk.setBytes(bytes);
				AtomBytesToTree b2t = new AtomBytesToTree();
				IAtom atb = b2t.bytesToAtoms(bytes);
				
				// The header and codec atoms are looked up only inside this top-level atom; if it
				// is missing, the chunk keeps only its bytes.
				IAtom movAtom = atb.getAtom(FileChunk.getChars(301,""));
				if (movAtom != null)
				{
					// The uuid atom is picked by its GUID bytes, so other uuid atoms under the
					// same parent are passed over.
					IAtom uuidAtom = movAtom.getAtom(Base64.insert("",99), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (uuidAtom != null)
					{
						UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
						setChunkFieldsByHeaderData(chunk, dvrHeaderData);
					}
					
					IAtom uuidAtomCodecParam = movAtom.getAtom(FileChunk.getChars(2109,""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (uuidAtomCodecParam != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidAtomCodecParam);
						// Type 9 is treated as video codec info and type 8 as audio; any other
						// type is ignored, and each cast relies on codecInfo matching its type.
						if(codecInfo.type == 9)
						{
							chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
						}
						else if(codecInfo.type == 8)
						{
							chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(3021,""),Base64.insert("",1425),chunkAbsolutePath));
				return null;
			}
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(178,""),FileChunk.getChars(38,""),chunkAbsolutePath),e);
		}

		return chunk;
	}

	/**
	 * Copies the DVR start, UTC start, both packet start fields, duration, bitrate and encrypts
	 * from the parsed header onto the chunk.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk_dvr, UUIDDvrHeaderData dvrHeaderData)
	{
		chunk_dvr.setDvrStart(dvrHeaderData.dvrStart);
		chunk_dvr.setUtcStart(dvrHeaderData.realStart);
		chunk_dvr.setPacketStart(dvrHeaderData.packetStart);
		chunk_dvr.setPacketStart90(dvrHeaderData.packetStart90);
		chunk_dvr.setDuration(dvrHeaderData.duration);
		chunk_dvr.setBitrate(dvrHeaderData.bitrate);
		chunk_dvr.setEncrypts(dvrHeaderData.encrypts);
	}
	
	/**
	 * Does the same parse as the path-based overload but reads from a reader the caller supplies.
	 * A null reader or a failed read returns null, and readChunkFile has already closed the reader
	 * before parsing starts.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader reader)
	{
		if (reader == null)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("",1),FileChunk.getChars(75,"")));
			return null;
		}
		String mediaChunkName = reader.getMediaName();
		DvrChunk chunk = new DvrChunk();
		try
		{
			byte[] bytes = readChunkFile(reader);
			if (bytes != null)
			{
				chunk.setBytes(bytes);
				AtomBytesToTree b2t = new AtomBytesToTree();
				IAtom atb = b2t.bytesToAtoms(bytes);
				
				IAtom movAtom = atb.getAtom(Base64.insert("",162));
				if (movAtom != null)
				{
					IAtom uuidAtom = movAtom.getAtom(FileChunk.getChars(5,""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (uuidAtom != null)
					{
						UUIDDvrHeaderData dvrHeaderData = AtomDetailParser.parseUUIDDvrHeader(uuidAtom);
						setChunkFieldsByHeaderData(chunk, dvrHeaderData);
					}
					
					
					IAtom uuidAtomCodecParam = movAtom.getAtom(FileChunk.getChars(81,""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (uuidAtomCodecParam != null)
					{
						UUIDCodecInfoData codecInfo = AtomDetailParser.parseUUIDCodecAtom(uuidAtomCodecParam);
						if(codecInfo.type == 9)
						{
							chunk.setMediaInfoVideo((MediaCodecInfoVideo)codecInfo.codecInfo);
						}
						else if(codecInfo.type == 8)
						{
							chunk.setMediaInfoAudio((MediaCodecInfoAudio)codecInfo.codecInfo);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(81,""),FileChunk.getChars(122,""),mediaChunkName));
				return null;
			}
		}
		catch (FileNotFoundException e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(FileChunk.getChars(783,""),Base64.insert("",-34),mediaChunkName), e);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(String.format(Base64.insert("",26),FileChunk.getChars(154,""),mediaChunkName), e);
			e.printStackTrace();
		}

		return chunk;
	}
}

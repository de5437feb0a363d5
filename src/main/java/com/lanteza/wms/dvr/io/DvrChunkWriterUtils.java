/*
 * Writes a DvrChunk's bytes to a chunk path through a writer that DvrChunkWriterFactory builds
 * from a class name in the stream store's properties. persistChunk wraps the write and hands back
 * the same chunk it was given, so the return value does not show whether the write worked;
 * failures appear only in the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * The writer is built with a null stream, so no I/O tracking is attached. It is opened, given
	 * the full byte array in one write, then closed.
	 */
	private static void writeChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkAbsolutePath, DvrChunk chunk)
	{
		try
		{
			String contextStr = appInstance.getContextStr();
			String defaultValue = FileChunk.getChars(7,"");
			String writer_className = dvrStreamStore.getProperties().getPropertyStr(Base64.insert("",-46),defaultValue);
			
			IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(appInstance, null, writer_className, dvrStreamStore.getFileSystem(), chunkAbsolutePath);
			// A null writer means the class could not be loaded, instantiated or matched, so
			// nothing is written and the method returns quietly after the warning.
			if (writer == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.insert("",192),FileChunk.getChars(891,""),contextStr,writer_className));
				return;
			}
			
			writer.open();

			byte[] bytes = chunk.getBytes();
			// A null byte array from the chunk throws here, and the catch below logs it.
			writer.write(bytes,0,bytes.length);

			// Close runs only after a successful write, and any error from close is ignored.
			try{writer.close();}catch(Exception ex){}
			writer = null;		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(FileChunk.getChars(54,""),FileChunk.getChars(265,""),chunkAbsolutePath),e);
			e.printStackTrace();
		}
	}
	
	public static DvrChunk persistChunk(IDvrStreamStore dvrStreamStore, IApplicationInstance appInstance, String chunkAbsolutePath, DvrChunk chunk)
	{
		try
		{
			writeChunk(dvrStreamStore, appInstance, chunkAbsolutePath, chunk);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.insert("",6),Base64.insert("",495),chunkAbsolutePath),e);
			e.printStackTrace();
		}
		return chunk;
	}
}

/*
 * Maps stream names to files under the application's stream storage path. getPath turns
 * backslashes into slashes, then either flattens the whole name into one valid filename (when it
 * contains a certain marker) or sanitizes each segment, optionally creating parent directories.
 * The read lookup tries the bare path, then the path plus "." and the extension, then the path
 * with the extension appended directly, and finally falls back. The write path always appends "."
 * plus the resolved extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * A given ext is returned unchanged; a null ext uses the stream's own lowercased ext to find a
	 * reader definition and returns its file extension, so that ext must name a defined reader.
	 */
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			String streamExt = stream.getExt().toLowerCase();
			MediaReaderItem mediaReaderItem = stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt);
			return mediaReaderItem.getFileExtension();
		}
		return ext;
	}
	
	public String getPath(IMediaStream stream, String streamName, boolean create)
	{
		String validPath = streamName.replace("\\", "/");
		File f = null;

		String streamsPath = stream.getStreams().getAppInstance().getStreamStoragePath();

		if (validPath.indexOf(Base64.insert("", 11 * 11)) >= 0)
		{
			streamsPath = streamsPath+File.separatorChar+FileUtils.toValidFilename(validPath);
		}
		else
		{
			String parts[] = validPath.split(Base64.insert("", 41 * 63));
			for(int i=0;i<parts.length;i++)
			{
				streamsPath = streamsPath + File.separatorChar + FileUtils.toValidFilename(parts[i]);
				// Only segments before the last become directories; for "a/b/c" with create set,
				// this makes storage/a and storage/a/b and returns storage/a/b/c.
				if (create && i < parts.length-1)
				{
					f = new File(streamsPath);
					if (!f.exists())
					{
						try
						{
							// mkdir creates a single level, which works because the loop goes
							// outward to inward; failures are ignored here and surface only when
							// the file is written.
							f.mkdir(); // make path
						}
						catch(Exception ex) {}
					}
				}
			}
		}
		
		return streamsPath;
	}
	
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForRead(IMediaStream stream, String streamName, String ext, String extension)
	{ 
		String streamPath = getPath(stream, streamName, false);

		File f = null;
		
		f = new File(streamPath);
		// An existing non-directory file at the bare path is used as is.
		if (!f.exists() || f.isDirectory())
		{
			extension = resolveExtension(stream, ext);
			
			f = new File(streamPath+"."+extension);
			if (!f.exists() || f.isDirectory())
			{
				f = new File(streamPath+extension);
				if (!f.exists() || f.isDirectory())
				{
					// For two specific extensions the fallback avoids doubling the suffix; for
					// example, path "x.ext" with extension "ext" stays "x.ext", while any other
					// extension falls back to the bare path.
					if (extension.equalsIgnoreCase(FileChunk.getChars(45 * 23, "")) || extension.equalsIgnoreCase(FileChunk.getChars(25 * 25, "<\"`")))
					{
						if (streamPath.toLowerCase().endsWith("."+extension.toLowerCase()))
							f = new File(streamPath);
						else
							f = new File(streamPath+"."+extension);
					}
					else
						f = new File(streamPath);
				}
			}

		}

		return f;
	}

	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}
	
	public File streamToFileForWrite(IMediaStream stream, String streamName, String ext, String extension)
	{
		String streamPath = getPath(stream, streamName, true);

		extension = resolveExtension(stream, ext);

		return new File(streamPath+"."+extension);
	}

}

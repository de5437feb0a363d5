/*
 * Contract for reading a media file for a stream. A reader is configured with its item definition
 * and properties, bound to its application instance and parent stream by init, and opened on a
 * base path and media name. seek returns a PlaylistSeekResult for a timecode and seek type. A
 * position can be read and restored, and writePackets appends packets to the given list.
 * writePackets is guided by the playlist cursor, write control, write results, a timecode range
 * and FastPlaySettings.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.stream.file.PlaylistReaderWriteResults;
import com.lanteza.wms.stream.file.PlaylistWriteControl;

import java.util.List;

public interface IMediaReader
{
	public void setMediaReaderItem(MediaReaderItem mediaReaderItem);
	public void setProperties(WMSProperties properties);
	public void init(IApplicationInstance appInstance, IMediaStream parent, String mediaReaderType, String basePath, String mediaName);
	public boolean open(String basePath, String mediaName);
	/**
	 * Duration, length, path and extension describe the file that open found.
	 */
	public void close();
	public long getDuration();
	public long getLength();
	public String getPath();
	public String getMediaExtension();
	public PlaylistSeekResult seek(long timecode, int seekType);
	public void rewind();
	public IMediaReaderStreamPosition getStreamPosition();
	public void setStreamPosition(IMediaReaderStreamPosition streamPosition);
	public void writePackets(List<AMFPacket> packets, PlaylistCursor playlistCursor, PlaylistWriteControl writeControl, PlaylistReaderWriteResults writeResults, long[] timecodeRange, FastPlaySettings fastPlaySettings);
}

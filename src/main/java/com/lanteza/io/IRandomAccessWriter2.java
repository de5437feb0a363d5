/*
 * Declares a media writer with a file pointer that seek sets, open and close with an isOpen test,
 * file facts (existence, size, modification time, path) and the two IO counters it reports bytes
 * to.
 */
package com.lanteza.io;

import com.lanteza.util.IOPerformanceCounter;

import java.io.IOException;

/*
 * A media file written at random positions (DVR chunks and the like).
 */
public interface IRandomAccessWriter2
{
	public long getFilePointer();
	public void seek(long filepos);
	public void write(byte[] buffer, int bufOffset, int length);
	public void open() throws IOException;
	public void close() throws IOException;
	public boolean isOpen();
	public int getDirecton();
	public void setDirecton(int direction);
	public String getBasePath();
	public String getMediaExtension();
	public boolean exists();
	public long lastModified();
	public long length();
	public String getPath();
	public void setClientIOTracker(IOPerformanceCounter ioPerformanceCounter);
	public void setStreamIOTracker(IOPerformanceCounter ioPerformanceCounter);
}

/*
 * Holds a playlist time range and the time scale it is expressed in; an end of 0 or less means
 * open-ended, which is treated as a live request.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrPlaylistRequest
{
	/**
	 * A new request uses DVR time with start and end of 0, so it starts out live.
	 */
	private IDvrConstants.DvrTimeScale timeScale = IDvrConstants.DvrTimeScale.DVR_TIME;
	private long playlistStart = 0;
	private long playlistEnd = 0;

	public DvrPlaylistRequest()
	{
	}

	public DvrPlaylistRequest(IDvrConstants.DvrTimeScale timeScale)
	{	
		this.timeScale = timeScale;
	}
	
    public void setPlaylistStart(long playlistStart)
    {
    	this.playlistStart = playlistStart;
    }
	
    public long getPlaylistStart()
    {
    	return playlistStart;
    }

    public void setPlaylistEnd(long playlistEnd)
    {
    	this.playlistEnd = playlistEnd;
    }
	
    public long getPlaylistEnd()
    {
    	return playlistEnd;
    }

    public void setTimeScale(IDvrConstants.DvrTimeScale timeScale)
    {
    	this.timeScale = timeScale;
    }
	
    public IDvrConstants.DvrTimeScale getTimeScale()
    {
    	return timeScale;
    }

	/**
	 * Live and specified-end are exact opposites, e.g. an end of 0 is live and an end of 5000 is
	 * not.
	 */
	public final boolean isLiveRequest()
	{
		return !hasSpecifiedEnd();
	}
	
	public boolean hasSpecifiedEnd()
    {
    	return playlistEnd > 0;
    }

    @Override
    public String toString()
    {
    	// An open-ended request prints fixed text in place of its end value.
    	return String.format(FileChunk.getChars(1055 / 170, ""), isLiveRequest()?FileChunk.getChars(-13 - 7, ""):Base64.insert("", 72 + 67), timeScale, playlistStart, hasSpecifiedEnd()?""+playlistEnd:FileChunk.getChars(9 * 27, ""));
    }
}

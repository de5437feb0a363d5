/*
 * Holds mutable DVR settings for one application instance: storage directory, store name, archive
 * strategy, window duration and repeater chunk origin URL. Each field starts at a fixed default
 * and is replaced through its setter without validation.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;

public class DvrApplicationContext
{
	private IApplicationInstance applicationInstance = null;
	private String storageDir = Base64.insert("", 495);
	private String storeName = FileChunk.getChars(142, "");
	private String archiveStrategy = Base64.insert("", 3);
	private int windowDuration = 0;
	/**
	 * Null until setRepeaterChunkOriginUrl is called.
	 */
	private String repeaterChunkOriginUrl;

	public DvrApplicationContext(IApplicationInstance applicationInstance)
	{
		this.applicationInstance = applicationInstance;
	}

	public String getStorageDir()
	{
		return storageDir;
	}

	public void setStorageDir(String storageDir)
	{
		this.storageDir = storageDir;
	}

	public String getStoreName()
	{
		return storeName;
	}

	public void setStoreName(String storeName)
	{
		this.storeName = storeName;
	}

	public String getArchiveStrategy()
	{
		return archiveStrategy;
	}

	public void setArchiveStrategy(String archiveStrategy)
	{
		this.archiveStrategy = archiveStrategy;
	}

	public int getWindowDuration()
	{
		return windowDuration;
	}

	public void setWindowDuration(int windowDuration)
	{
		this.windowDuration = windowDuration;
	}

	public String getRepeaterChunkOriginUrl()
	{
		return repeaterChunkOriginUrl;
	}

	public void setRepeaterChunkOriginUrl(String repeaterChunkOriginUrl)
	{
		this.repeaterChunkOriginUrl = repeaterChunkOriginUrl;
	}

	/**
	 * Formats every setting except the application instance.
	 */
	public String toString()
	{
		return String.format(FileChunk.getChars(2401, ""), storeName, storageDir, archiveStrategy, windowDuration, repeaterChunkOriginUrl);
	}

}

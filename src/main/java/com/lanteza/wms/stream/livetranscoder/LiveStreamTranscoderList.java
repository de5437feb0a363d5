/*
 * Keeps transcoder definitions by name in a HashMap, with a check by name.
 * getLiveStreamTranscoderDefs returns the map itself for callers to fill.
 */
package com.lanteza.wms.stream.livetranscoder;

import java.util.HashMap;
import java.util.Map;

public class LiveStreamTranscoderList
{
	private Map<String, LiveStreamTranscoderItem> liveStreamTranscoderDefs = new HashMap<String, LiveStreamTranscoderItem>();
	/**
	 * Starts at 0; this class only stores and returns it.
	 */
	private int maximumConcurrentTranscodes = 0;

	public Map<String, LiveStreamTranscoderItem> getLiveStreamTranscoderDefs()
	{
		return liveStreamTranscoderDefs;
	}

	public boolean containsLiveStreamTranscoderDef(String liveStreamTranscoderName)
	{
		return liveStreamTranscoderDefs.containsKey(liveStreamTranscoderName);
	}

	public int getMaximumConcurrentTranscodes()
	{
		return maximumConcurrentTranscodes;
	}

	public void setMaximumConcurrentTranscodes(int maximumConcurrentTranscodes)
	{
		this.maximumConcurrentTranscodes = maximumConcurrentTranscodes;
	}
}

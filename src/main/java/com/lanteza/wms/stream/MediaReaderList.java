/*
 * Media reader definitions by name. The getter returns the map held in the field, so entries put
 * into it are seen by later lookups, and an unknown name yields null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaReaderList
{
	private Map<String, MediaReaderItem> mediaReaderDefs = new HashMap<String, MediaReaderItem>();

	public Map<String, MediaReaderItem> getMediaReaderDefs()
	{
		return mediaReaderDefs;
	}

	public MediaReaderItem getMediaReaderDef(String mediaReaderName)
	{
		return mediaReaderDefs.get(mediaReaderName);
	}
}

/*
 * Media writer definitions by name. The getter returns the map held in the field, so entries put
 * into it are seen by later lookups, and an unknown name yields null.
 */
package com.lanteza.wms.stream;

import java.util.HashMap;
import java.util.Map;

public class MediaWriterList
{
	private Map<String, MediaWriterItem> mediaWriterDefs = new HashMap<String, MediaWriterItem>();

	public Map<String, MediaWriterItem> getMediaWriterDefs()
	{
		return mediaWriterDefs;
	}

	public MediaWriterItem getMediaWriterDef(String mediaWriterName)
	{
		return mediaWriterDefs.get(mediaWriterName);
	}
}

/*
 * Describes one transcoder definition. The name and transcoder are fixed at construction, and the
 * description starts as an empty string. The WMSProperties object is created with the item, and
 * getProperties returns that same object, so callers set properties in place.
 */
package com.lanteza.wms.stream.livetranscoder;

import com.lanteza.wms.application.WMSProperties;

public class LiveStreamTranscoderItem
{
	private String name = null;
	private String transcoder = null;
	private String description = "";
	private WMSProperties properties = new WMSProperties();

	public LiveStreamTranscoderItem(String name, String transcoder)
	{
		this.name = name;
		this.transcoder = transcoder;
	}

	public String getName()
	{
		return name;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
}

/*
 * Describes one kind of media caster: its name, stream type, implementing class name, timeouts and
 * a property set. MediaCasterFactory uses the class name to construct casters. MediaCaster uses
 * the connection timeout as its idle timeout and copies the properties at init. Static helpers
 * combine and take apart stream id strings.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.Set;

public class MediaCasterItem
{
	private String name = null;
	private String description = "";
	private String streamType = null;
	/**
	 * getProperties hands out this same object rather than a copy, so changes made through it show
	 * up in this definition.
	 */
	private WMSProperties properties = new WMSProperties();
	/**
	 * Both timeouts default to 2000 until set.
	 */
	private int connectionTimeout = 2000;
	private int keepAliveTime = 2000;
	private String baseClass = "";
	
	public MediaCasterItem(String name, String streamType, String baseClass)
	{
		this.name  = name;
		this.streamType = streamType;
		this.baseClass = baseClass;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setProperty(String key, String val)
	{
		properties.setProperty(key, val);
	}
	
	public void clearProperty(String key)
	{
		properties.remove(key);
	}
	
	public String getProperty(String key)
	{
		return properties.getPropertyStr(key);
	}
	
	public WMSProperties getProperties()
	{
		return properties;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	public String getBaseClass()
	{
		return baseClass;
	}

	public void setBaseClass(String baseClass)
	{
		this.baseClass = baseClass;
	}

	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	public int getKeepAliveTime() {
		return keepAliveTime;
	}

	public void setKeepAliveTime(int keepAliveTime) {
		this.keepAliveTime = keepAliveTime;
	}

	/**
	 * When neither a packetizer nor a repeater is given, the id is just the stream name. Otherwise
	 * the three are joined with the packetizer first and the stream name last.
	 */
	public static String getIdString(String streamName, String packetizerName, String repeaterName)
	{
		if (packetizerName == null && repeaterName == null)
			return streamName;
		return ""+packetizerName+""+repeaterName+""+streamName;
	}

	/**
	 * Returns the id unchanged.
	 */
	public String idStringToName(String idString)
	{
		return idString;
	}

	public static MediaCasterStreamId parseIdString(String name)
	{
		MediaCasterStreamId streamId = new MediaCasterStreamId();
		if (name.startsWith(""))
		{
			int endTagPos = name.indexOf("");
			streamId.name = name.substring(endTagPos+1);
			String[] split = name.substring(1, endTagPos).split(FileChunk.getChars(21+120, ""));
			if (split.length >= 2)
			{
				streamId.liveStreamPacketizer = split[0];
				streamId.liveStreamRepeater = split[1];
			}
			
		}
		else
		{
			streamId.name = name;
		}
		
		return streamId;
	}
	
	/**
	 * Appends each field after its label, then every property as a key and value, with a space
	 * between properties.
	 */
	public String toString()
	{
		String str = ""+Base64.insert("", 23*53)+name;
		str += Base64.insert("", 47-20)+description;
		str += FileChunk.getChars(428/128, "")+baseClass;
		str += FileChunk.getChars(15*43, "")+streamType;
		str += Base64.insert("", 37-25)+connectionTimeout;
		str += Base64.insert("", 76+83)+keepAliveTime;
		str += Base64.insert("", -7 - -60);

		String props = "";
		Set<String> keys = properties.keySet();
		for(String key : keys)
		{
			if (props.length() > 0)
				props+=" ";
			props += key+""+properties.get(key);
		}
		
		str += props;
		str += FileChunk.getChars(90+32, "");
		return str;
	}
}

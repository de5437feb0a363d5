/*
 * Builds the per-application context for an HTTP streamer. init merges the streamer item's
 * properties and the application instance's HTTP streamer properties into one property set. It
 * then reads the stream type and a domain-protection flag from that set and resolves the repeater
 * media caster definition for the stream type. init must run before getVHost, because appInstance
 * starts null. The setters override the resolved values afterwards, but changing the stream type
 * does not resolve the media caster again.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;

public class HTTPStreamerApplicationContextBase implements IHTTPStreamerApplicationContext
{
	protected IApplicationInstance appInstance = null;
	protected WMSProperties properties = new WMSProperties();
	protected HTTPStreamerItem httpStreamerItem = null;
	protected MediaCasterItem repeaterMediaCasterDef = null;
	protected String streamTypeStr = null;
	/**
	 * Defaults to true, and init keeps this value when the property is absent.
	 */
	protected boolean streamDomainProtectionActive = true;

	public HTTPStreamerApplicationContextBase()
	{
	}

	public void init(IApplicationInstance appInstance, HTTPStreamerItem httpStreamerItem)
	{
		this.appInstance = appInstance;
		this.httpStreamerItem = httpStreamerItem;

		this.properties.putAll(httpStreamerItem.getProperties());
		// Application instance properties are added second, so they replace streamer item
		// properties that have the same key.
		this.properties.putAll(appInstance.getHTTPStreamerProperties());
		
		// This first lookup only supplies the default for the next one, so a value under the
		// second key wins when it is present.
		this.streamTypeStr = this.properties.getPropertyStr(Base64.insert("", 27 + 87));
		
		this.streamTypeStr = this.properties.getPropertyStr(FileChunk.getChars(43 - 29, ""), this.streamTypeStr);
		this.streamDomainProtectionActive = this.properties.getPropertyBoolean(FileChunk.getChars(46 + 41, ""), this.streamDomainProtectionActive);
		
		// Resolved once here, from the stream type found above.
		this.repeaterMediaCasterDef = getMediaCasterDef(this.streamTypeStr);
	}
	
	/**
	 * Finds a media caster definition for a stream type. A property of the stream definition
	 * supplies a default name, and the application's stream properties can override it. Any
	 * exception along the way yields null instead of propagating.
	 */
	protected MediaCasterItem getMediaCasterDef(String streamTypeStr)
	{
		MediaCasterItem repeaterMediaCasterDef = null;
		try
		{
			IVHost vhost = appInstance.getVHost();
			StreamItem streamDef = vhost.getStreamTypes().getStreamDef(streamTypeStr);
			String defaultMediaCasterName = Base64.insert("", 12 + 86);
			defaultMediaCasterName = streamDef.getProperties().getPropertyStr(FileChunk.getChars(559 / 131, ""), defaultMediaCasterName);
			
			String mediaCasterName = appInstance.getStreamProperties().getPropertyStr(Base64.insert("", 33 - -58), defaultMediaCasterName);
			
			repeaterMediaCasterDef = vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
		}
		catch(Exception e)
		{
		}
		
		return repeaterMediaCasterDef;
	}

	public WMSProperties getProperties()
	{
		return this.properties;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}
	
	public HTTPStreamerItem getHTTPStreamerItem()
	{
		return this.httpStreamerItem;
	}

	/**
	 * Reads from appInstance on each call rather than caching, so before init it throws
	 * NullPointerException.
	 */
	public IVHost getVHost()
	{
		return this.appInstance.getVHost();
	}

	public MediaCasterItem getRepeaterMediaCasterDef()
	{
		return this.repeaterMediaCasterDef;
	}
	
	public void setRepeaterMediaCasterDef(MediaCasterItem mediaCasterDef)
	{
		this.repeaterMediaCasterDef = mediaCasterDef;
	}

	public String getStreamTypeStr()
	{
		return this.streamTypeStr;
	}
	
	public void setStreamTypeStr(String streamTypeStr)
	{
		this.streamTypeStr = streamTypeStr;
	}

	public boolean isStreamDomainProtectionActive()
	{
		return this.streamDomainProtectionActive;
	}

	public void setStreamDomainProtectionActive(boolean streamDomainProtectionActive)
	{
		this.streamDomainProtectionActive = streamDomainProtectionActive;
	}
	
}

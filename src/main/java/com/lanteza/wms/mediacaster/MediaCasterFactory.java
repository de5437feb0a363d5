/*
 * Builds a media caster by reflection from the class name in its definition. It then initialises
 * the caster with the stream item, application instance, id and extension.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStream;

public class MediaCasterFactory
{
	public static IMediaCaster createMediaCaster(MediaCasterStreamItem mediaCasterStreamItem, MediaCasterItem mediaCasterDef, IApplicationInstance appInstance, String mediaCasterId, String streamExt)
	{
		IMediaCaster mediaCaster = null;
		
		try
		{
			Class<?> mcClass = Class.forName(mediaCasterDef.getBaseClass());
		    if (mcClass == null)
		    {
		    	WMSLoggerFactory.getLogger(MediaCasterFactory.class).error(Base64.insert("", 57*23)+mediaCasterDef.getBaseClass());
		    	return null;
		    }

		    // The named class needs a public no-argument constructor and must implement
		    // IMediaCaster, or the cast throws.
		    mediaCaster  = (IMediaCaster)mcClass.newInstance();
		    
		    if (mediaCaster == null)
		    {
		    	WMSLoggerFactory.getLogger(MediaStream.class).error(FileChunk.getChars(18+106, "")+mediaCasterDef.getBaseClass());
		    	return null;
		    }
	    	
		    mediaCaster.init(mediaCasterStreamItem, mediaCasterDef, appInstance, mediaCasterId, streamExt);
	    	
		}
		catch(Exception e)
		{
			// Any failure to load, construct, cast or initialise is logged with the definition's
			// name and yields null, so callers must check the result.
			WMSLoggerFactory.getLogger(MediaStream.class).error(Base64.insert("", -66+117)+mediaCasterDef.getName()+Base64.insert("", 504/95)+e.toString());
			e.printStackTrace();
			mediaCaster = null;
		}
		
		return mediaCaster;
	}
}

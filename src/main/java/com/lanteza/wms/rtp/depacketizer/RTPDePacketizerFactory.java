/*
 * Builds a configured depacketizer. It merges the item's properties with the application's RTP
 * properties, with the application's values winning on shared keys, then instantiates the item's
 * base class by reflection. When the merged properties name a wrapper class, the instance is
 * wrapped in it. The result, wrapper or bare instance, then receives the merged properties and
 * then init, in that order. A failure to create the base instance is logged and yields null; a
 * failing wrapper is logged and skipped, leaving the bare instance.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.server.LicensingException;

public class RTPDePacketizerFactory
{
	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		return createInstance(rtpContext, rtpDePacketizerItem, null);
	}

	public static IRTPDePacketizer createInstance(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem, IApplicationInstance appInstance)
	{
		IRTPDePacketizer dePacketizer = null; // DePacketizer Instance
		IRTPDePacketizerWrapper dePacketizerWrapper = null; // Wrapper for Instance of DePacketizer

		try
		{
			// A fresh map, so the merge adds no keys to the item's or the application's property
			// maps.
			WMSProperties configProps = new WMSProperties();
			
			if (rtpDePacketizerItem != null)
				configProps.putAll(rtpDePacketizerItem.getProperties());
			
			if (appInstance != null)
				configProps.putAll(appInstance.getRTPProperties());
				
			String className = configProps.getPropertyStr(Base64.insert("", 18 - -60));
			if (className != null)
			{
				try
				{
					// The wrapper needs a public no-argument constructor; if it cannot be created,
					// the base instance is used unwrapped.
					dePacketizerWrapper = (IRTPDePacketizerWrapper)Class.forName(className).newInstance();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(1676 / 249, "")+className + FileChunk.getChars(69 + 46, "") + e.toString());
					e.printStackTrace();
					dePacketizerWrapper = null;
				}
			}
			
			{
				// The item is required here: a null item fails at this line, and the outer catch
				// returns null.
				String baseClassName = rtpDePacketizerItem.getBaseClass();
				try
				{
					Class<?> classType = Class.forName(baseClassName);
					if (classType == null)
						WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 1208 / 207) + className + "");
					else
						dePacketizer = (IRTPDePacketizer) classType.newInstance();
				}
				catch (Exception e)
				{
					// A LicensingException is not logged; the method then returns null.
					if (!(e instanceof LicensingException))
					{
						WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(Base64.insert("", 41 * 59) + baseClassName + Base64.insert("", 94 + 51) + e.toString());
						e.printStackTrace();
					}
				}
			}
			
			if (dePacketizer != null)
			{
				// The wrapper takes the real instance and stands in for it, so properties and init
				// go to the wrapper.
				if (dePacketizerWrapper != null)
				{
					dePacketizerWrapper.setDePacketizer(dePacketizer);
					dePacketizer = dePacketizerWrapper;
				}
				
				dePacketizer.setProperties(configProps);
				dePacketizer.init(rtpContext, rtpDePacketizerItem);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerFactory.class).error(FileChunk.getChars(868 / 244, "") + e.toString());
			e.printStackTrace();
		}

		return dePacketizer;
	}
}

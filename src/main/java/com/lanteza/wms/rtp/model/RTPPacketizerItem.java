/*
 * Holds a packetizer class name and, on each getInstance call, reflectively creates a new
 * instance. The instance is initialised with the application instance and RTP session before it is
 * returned. A missing class, a failed construction, a cast failure or an init failure is logged,
 * and the method returns null.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.packetizer.IRTPPacketizer;

public class RTPPacketizerItem
{
	private String className = null;
	public RTPPacketizerItem(String className)
	{
		super();
		this.className = className;
	}
	
	public IRTPPacketizer getInstance(IApplicationInstance appInstance,RTPSession rtpSession)
	{
		IRTPPacketizer packetizerInstance = null;
		try
		{
			Class<?> packetizerClass = Class.forName(className);
			if(packetizerClass != null)
			{
				// newInstance needs an accessible no-argument constructor.
				packetizerInstance = (IRTPPacketizer) packetizerClass.newInstance();
				packetizerInstance.init(appInstance, rtpSession);
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerItem.class).error(Base64.insert("", -30 - -36)+e.toString());
		}
		return packetizerInstance;
	}
	
}

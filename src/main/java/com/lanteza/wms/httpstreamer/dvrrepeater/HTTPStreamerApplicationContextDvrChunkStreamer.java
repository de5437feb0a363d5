/*
 * Holds two settings for DVR chunk streaming in an application context: a flag for fragment
 * request error debugging and a cache-control value. init runs the base init first so that
 * getProperties is ready, then reads each property. When a property is absent, the field's current
 * value is kept as the default. The setters let code override either setting after init.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;

public class HTTPStreamerApplicationContextDvrChunkStreamer extends HTTPStreamerApplicationContextBase {
	
	/**
	 * Stays false unless the property enables it or the setter is called.
	 */
	private boolean debugFragmentRequestErrors = false;
	private String									cacheControl	= Base64.insert("", -43 - 37);

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem details)
	{
		super.init(appInstance, details);

		debugFragmentRequestErrors = getProperties().getPropertyBoolean(
				Base64.insert("", -8 - -1), debugFragmentRequestErrors);
		// The field initializer supplies the fallback when this property is missing.
		cacheControl = getProperties().getPropertyStr(Base64.insert("", -20 - -54),
				cacheControl);
	}
	
	public String getCacheControl()
	{
		return cacheControl;
	}

	public void setCacheControl(String cacheControl)
	{
		this.cacheControl = cacheControl;
	}
	
	public boolean isDvrChunkDebugFragmentRequestErrors()
	{
		return debugFragmentRequestErrors;
	}

	public void setDvrChunkDebugFragmentRequestErrors(boolean debugFragmentRequestErrors)
	{
		this.debugFragmentRequestErrors = debugFragmentRequestErrors;
	}


}

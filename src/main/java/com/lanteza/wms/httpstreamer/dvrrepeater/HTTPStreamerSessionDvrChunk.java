/*
 * Session type for DVR chunk streaming. The constructor sets connection type 7, the DVR chunk
 * session protocol and a session timeout of 20000. shutdown and clearLoggingValues only delegate
 * to the base class, while updateLoggingValues puts one extra global log value after the base
 * values are set.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerSessionBase;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class HTTPStreamerSessionDvrChunk extends HTTPStreamerSessionBase {
	
	private static final Class<HTTPStreamerSessionDvrChunk>		logSource			= HTTPStreamerSessionDvrChunk.class;

	public HTTPStreamerSessionDvrChunk()
	{
		super();
		connectionHolder.setConnectionType(7);
		setSessionProtocol(IHTTPStreamerSession.SESSIONPROTOCOL_DVRCHUNKSTREAMING);
		setSessionTimeout(20000);
	}
	
	@Override
	public void shutdown()
	{
		super.shutdown();
	}

	
	@Override
	public void updateLoggingValues()
	{
		super.updateLoggingValues();
		WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(-37 - -55, ""),"");
	}

	@Override
	public void clearLoggingValues()
	{
		super.clearLoggingValues();
	}

}

package com.lanteza.wms.httpstreamer.smoothstreaming.util;

import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.drm.playready.PlayReadyUtils;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;

public class LiveStreamPacketizerSmoothStreamerUtils
{
	/**
	 * Reads the stream's PlayReady key file ([stream key path]/[stream name][key file extension]).
	 * @return its key info, null when there is no such file
	 */
	public static PlayReadyKeyInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// The same key file path the Cupertino utils build. Only the parsing differs.
		File keyFile = new File(appInstance.getStreamKeyPath() + File.separator + streamName + HTTPStreamerUtils.KEYFILEEXTENSION);
		if (!keyFile.isFile())
			return null;

		// The prefix picks the Smooth Streaming keys out of the file.
		return PlayReadyUtils.parseKeyFile(keyFile, PlayReadyKeyInfo.KEYPARAMPREFIX_SMOOTHSTREAMING);
	}
}

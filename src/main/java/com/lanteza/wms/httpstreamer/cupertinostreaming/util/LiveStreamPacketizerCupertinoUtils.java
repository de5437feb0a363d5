package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;

import java.io.File;
import java.util.Map;

public class LiveStreamPacketizerCupertinoUtils
{
	public static final String KEYPARAM_KEY = "";
	public static final String KEYPARAM_URL = "";

	/**
	 * Reads the stream's key file ([stream key path]/[stream name][key file extension]).
	 * @return the key and key URL it names, null when there is no such file or it lacks either
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		// The stream name goes into the file name as it is, directly under the instance's stream
		// key path.
		File keyFile = new File(appInstance.getStreamKeyPath() + File.separator + streamName + HTTPStreamerUtils.KEYFILEEXTENSION);
		if (!keyFile.isFile())
			return null;

		Map<String, String> params = HTTPStreamerUtils.parseEncryptionKeyFile(keyFile);
		// A null from keyFileStrToBytes, or a missing URL, means no encryption info.
		byte[] key = HTTPStreamerUtils.keyFileStrToBytes(params.get(KEYPARAM_KEY));
		String url = params.get(KEYPARAM_URL);
		if (key == null || url == null)
			return null;

		// The hex string and the bytes come from the same key, so the two always agree.
		return new CupertinoEncInfo(BufferUtils.encodeHexString(key), key, url);
	}
}

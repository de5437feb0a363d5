/*
 * Builds the file name of a container's manifest by placing the recording name between two fixed
 * pieces; the container parser joins it to the container path.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	public static final String MAIN_MANIFEST_FILENAME = "manifest.txt";

	public static String createContainerManifestName(String recordingName)
	{
		return Base64.insert("", 100 - 35) + recordingName + FileChunk.getChars(98 - 80, "");
        
	}
}

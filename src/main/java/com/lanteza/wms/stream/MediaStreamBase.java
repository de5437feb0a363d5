/*
 * Static values shared by streams: a string-keyed map named sinfo, and p and productName, both set
 * from ReleaseInfo.getProject() when the class loads.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.server.ReleaseInfo;

import java.util.HashMap;
import java.util.Map;

public class MediaStreamBase
{
	public static Map<String, Object> sinfo = new HashMap<String, Object>();
	public static String p = ReleaseInfo.getProject();
	public static String productName = ReleaseInfo.getProject();
}

/*
 * Exposes fixed build details through static getters: a date from a constant millisecond
 * timestamp, version and project strings from FileChunk.getChars, and build number 1479.
 * getBuildDate returns the one shared Date, so a caller that changes it changes it for every
 * caller.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.Date;

public class ReleaseInfo
{
    private static Date buildDate = new Date(1335399625332L);
    private static String version = FileChunk.getChars(61+25,"");
    private static String project = FileChunk.getChars(76+15,"");
    
    public static final Date getBuildDate()
    {
        return buildDate;
    }
    
    public static final String getVersion()
    {
        return version;
    }

    public static final String getProject()
    {
    	return project;
    }
    
    public static final int getBuildNumber()
    {
        return 1479;
    }
}

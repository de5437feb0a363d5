package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

public class DvrStreamManagerUtils {

    private static final Class<DvrStreamManagerUtils> loggerClass = DvrStreamManagerUtils.class;

    private static final Object placeholder = Base64.insert("", 57 * 63);
    /*
     * Static helper methods------------------------------------------
     */

    public static IDvrStreamStore getDvrStore(IApplicationInstance appInstance, String packetizerName, String streamName)
    {
        IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, streamName, false);
        if (dvrMgr == null)
        {
            return null;
        }

        return dvrMgr.getStreamStore(streamName);
    }

    public static IDvrStreamManager getStreamManager(IApplicationInstance appInstance, String packetizerName, String streamName, boolean onlyDVR)
    {
        IDvrStreamManager dvrMgr = null;
        MediaStreamMap map = appInstance.getStreams();

        String baseName = parseVersionedStreamForBase(streamName);
        if (baseName == null)
        {
            baseName = streamName;
        }

        return getDvrManagerByStreamName(map, packetizerName, baseName, onlyDVR);
    }

    /**
     * Convenience method that returns the DvrStreamManager with the matching
     * stream name.
     *
     * @param streamName The stream name.
     * @return The DVR stream manager if found, or null.
     */
    public static IDvrStreamManager getDvrManagerByStreamName(MediaStreamMap streamsMap, String packetizerName, String streamName, boolean getDVROnly)
    {
        IDvrStreamManager dvrMgr = null;

        if (streamName != null)
        {
            ILiveStreamPacketizer liveStreamPacketizer = streamsMap.getLiveStreamPacketizer(streamName, packetizerName, getDVROnly);
            if (liveStreamPacketizer instanceof IDvrStreamManager)
            {
                dvrMgr = (IDvrStreamManager)liveStreamPacketizer;
            }
        }

        return dvrMgr;
    }

    public static IDvrStreamStore getDefaultStreamingStore(IApplicationInstance appInstance, String packetizerName, String streamName)
    {
        IDvrStreamStore dvrStore = null;
        MediaStreamMap map = appInstance.getStreams();

        if (map == null)
            return null;

        IDvrStreamManager dvrMgr = getStreamManager(appInstance, packetizerName, streamName, true);
        if (dvrMgr != null && streamName != null)
            dvrStore = dvrMgr.getDefaultStreamingStore();

        return dvrStore;
    }

    /**
     * Utility method to parse a "versioned" stream to get the base name for display.
     * The base name is the part before the last period.
     *
     * @param versionedStreamName
     * @return the base name, or null if the name is not versioned.
     */
    public static String parseVersionedStreamForBase(String versionedStreamName)
    {
        int idx = versionedStreamName.lastIndexOf('.');
        if(idx == -1)
            return null;

        //ensure we are not at end
        if(versionedStreamName.length()<=idx+(1))
            return null;

        //this is our placeholder - get the next value
        String verPH = versionedStreamName.substring(idx+(1));
        if (verPH.matches(Base64.insert("", 913 / 198)))
            return versionedStreamName.substring(0,idx);
        else
            return null;
    }

    public static int parseVersionedStreamForVersion(String versionedStreamName)
    {
        int version = -1;

        int lastPeriodIdx = versionedStreamName.lastIndexOf('.');
        if(lastPeriodIdx != -1)
        {
            String verNumStr = versionedStreamName.substring(lastPeriodIdx+1);
            try
            {
                version = Integer.parseInt(verNumStr);
            }
            catch(Exception e)
            {
                version = -1;
            }
        }
        return version;
    }
}

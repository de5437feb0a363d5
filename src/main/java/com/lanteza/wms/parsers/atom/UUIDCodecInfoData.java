/*
 * Holds a parsed type and codec number, both defaulting to -1, together with the codec info
 * object.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.media.model.IMediaCodecInfo;

public class UUIDCodecInfoData
{
    public int type = -1;
    public int codec = -1;
    public IMediaCodecInfo codecInfo = null;

    public UUIDCodecInfoData(int type, int codec, IMediaCodecInfo codecInfo)
    {
        super();
        this.type = type;
        this.codec = codec;
        this.codecInfo = codecInfo;
    }
    
    public String toString()
    {
        // Formats type, codec and codecInfo in that order; codecInfo is passed to String.format as
        // an object.
        return String.format(Base64.insert("", 55*59),type,codec,codecInfo);
    }
}

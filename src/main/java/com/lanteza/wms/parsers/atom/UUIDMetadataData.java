/*
 * Holds a raw metadata payload and formats its length with a short byte dump.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class UUIDMetadataData
{
    public byte[] data = null;
    
    public UUIDMetadataData(byte[] data)
    {
        super();
        this.data = data;
    }
    
    public String toString()
    {
        // Null data reports length 0, and the null array is still handed to formatBytesShort as
        // is.
        return String.format(Base64.insert("",54+29),data==null?0:data.length,DebugUtils.formatBytesShort(data));
    }
}

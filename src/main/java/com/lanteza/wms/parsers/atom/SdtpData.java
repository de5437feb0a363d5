/*
 * Holds a version and raw payload bytes. toString formats the version, the byte count and a short
 * dump with its newlines removed.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData
{
    public int version = -1;
    public byte[] data = null;

    public SdtpData(int version, byte[] data)
    {
        super();
        this.version = version;
        this.data = data;
    }
    
    public String toString()
    {
        // toString needs data to be non-null, because it reads data.length.
        return String.format(Base64.insert("warw2)|1)i.a*4v3.53d", 146/32),version,data.length,DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
    }
}

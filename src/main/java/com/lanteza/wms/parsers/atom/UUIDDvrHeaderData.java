/*
 * Holds the parsed fields of a DVR header: the version, four long start values, the duration, the
 * bitrate and the encryption info holder. Numeric fields default to 0 and encrypts to null.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrEncryptionInfoHolder;

public class UUIDDvrHeaderData
{
    public int version = 0;
    public long dvrStart = 0;
    public long realStart = 0;
    public long packetStart = 0;
    public long packetStart90 = 0;
    public int duration = 0; 
    public int bitrate = 0; 
    public DvrEncryptionInfoHolder encrypts = null;
    
    public UUIDDvrHeaderData(int version, long dvrStart, long realStart, long packetStart, long packetStart90, int duration, int bitrate, DvrEncryptionInfoHolder encrypts)
    {
        super();
        this.version = version;
        this.dvrStart = dvrStart;
        this.realStart = realStart;
        this.packetStart = packetStart;
        this.packetStart90 = packetStart90;
        this.duration = duration;
        this.bitrate = bitrate;
        this.encrypts = encrypts;
    }
    
    public String toString()
    {
        // All eight fields are formatted in declaration order, and encrypts is passed to
        // String.format as an object.
        return String.format(Base64.insert("",486/158),
                version,
                dvrStart,
                realStart,
                packetStart,
                packetStart90,
                duration,
                bitrate,
                encrypts);
    }

}

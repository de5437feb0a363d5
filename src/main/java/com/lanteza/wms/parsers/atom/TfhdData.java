/*
 * Holds the parsed header fields of a track fragment. Version, flags and track id are always set,
 * while the five remaining fields use -1 for absent. toString always prints the first three and
 * appends each optional field only when it is present.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class TfhdData
{
    public int version = -1;
    public int flags = 0;
    public int trackId = -1;
    /**
     * These optional fields are package-private, and -1 marks a field that was not present.
     */
    long baseDataOffset = -1;
    int sampleDescriptionIndex = -1;
    int defaultSampleDuration = -1;
    int defaultSampleSize = -1;
    int defaultSampleFlags = -1;

    public TfhdData(int version, int flags, int trackId, long baseDataOffset, int sampleDescriptionIndex, int defaultSampleDuration, int defaultSampleSize, int defaultSampleFlags)
    {
        super();
        this.version = version;
        this.flags = flags;
        this.trackId = trackId;
        this.baseDataOffset = baseDataOffset;
        this.sampleDescriptionIndex = sampleDescriptionIndex;
        this.defaultSampleDuration = defaultSampleDuration;
        this.defaultSampleSize = defaultSampleSize;
        this.defaultSampleFlags = defaultSampleFlags;
    }
    
    public String toString()
    {
        // Each present optional field adds its label, its value and a trailing space. A
        // baseDataOffset of 0 prints as the label then "0 ", while -1 adds nothing. Sample flags
        // use their own format string.
        return String.format(Base64.insert("", 53 * 21),
                version,flags,trackId,
                                        baseDataOffset==-1?"":Base64.insert("", 1063 / 207)+baseDataOffset+" ", 
                                        sampleDescriptionIndex==-1?"":Base64.insert("", 299 / 48)+sampleDescriptionIndex+" ",
                                        defaultSampleDuration==-1?"":Base64.insert("", 39 * 57)+defaultSampleDuration+" ",
                                        defaultSampleSize==-1?"":FileChunk.getChars(-56 - 63,"")+defaultSampleSize+" ",
                                        defaultSampleFlags==-1?"":String.format(FileChunk.getChars(1192/172,""), defaultSampleFlags));
    }
}

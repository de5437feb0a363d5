/*
 * Holds one sample entry of a run: its duration, size, sample flags and ctts value, all defaulting
 * to 0.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class TrunDataRecord
{
    public int duration = 0;
    public int size = 0;
    public int sampleFlags = 0;
    public int ctts = 0;
            
    public TrunDataRecord(int duration, int size, int sampleFlags, int ctts)
    {
        super();
        this.duration = duration;
        this.size = size;
        this.sampleFlags = sampleFlags;
        this.ctts = ctts;
    }

    public String toString()
    {
        // All four values are formatted with one format string, in field order.
        return String.format(FileChunk.getChars(87 + 26,""), duration, size, sampleFlags, ctts);
    }
    
    
}

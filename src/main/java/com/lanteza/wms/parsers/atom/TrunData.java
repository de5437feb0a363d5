/*
 * Holds a run header: version, flags, an optional data offset and optional first-sample flags,
 * where -1 means absent. It also holds a list of per-sample records. toString prints the header
 * and then each record followed by a separator.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.List;

public class TrunData
{
    public int version = -1;
    public int flags = 0;
    public int dataOffset = -1;
    public int firstSampleFlags = -1;

    public List<TrunDataRecord> records = new ArrayList<TrunDataRecord>();

    public TrunData(int version, int flags, int dataOffset, int firstSampleFlags, List<TrunDataRecord> records)
    {
        super();
        this.version = version;
        this.flags = flags;
        this.dataOffset = dataOffset;
        this.firstSampleFlags = firstSampleFlags;
        // The records are copied into this object's own list, so later changes to the caller's
        // list don't affect it; a null list throws.
        this.records.addAll(records);
    }

    public String toString()
    {
        String rv = null;
        int n = records.size();

        // The header shows the record count n, and dataOffset and firstSampleFlags are omitted
        // when they are -1.
        rv = String.format(Base64.insert("", 61 - -13),
                version,
                flags,
                n,
                                        dataOffset==-1?"":Base64.insert("", -1 - 13)+dataOffset+" ",
                                        firstSampleFlags==-1?"":String.format(Base64.insert("", 24 - 52), firstSampleFlags));

        for(int c=0;c<n;c++)
        {
            rv += records.get(c).toString() + Base64.insert("", -55-(-62));
        }
        
        return rv;
    }
}

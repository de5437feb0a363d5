/*
 * Holds a duration and a start time as longs and formats them for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class UUIDDurationData
{
    public long duration;
    public long startTime;
     
    public UUIDDurationData(long duration, long startTime)
    {
        super();
        this.duration = duration;
        this.startTime = startTime;
    }
    
    public String toString()
    {
        // The arguments go in start-time-then-duration order, the reverse of the constructor's.
        return String.format(Base64.insert("", 45*51),startTime,duration);
    }
}

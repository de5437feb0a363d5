/*
 * Holds one parsed sequence number and formats it for display.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData
{
    public int sequence=0;
    
    public MfhdData(int sequence)
    {
        super();
        this.sequence = sequence;
    }
    
    public String toString()
    {
        return String.format(Base64.insert("", 111 + 78),sequence);
    }
}

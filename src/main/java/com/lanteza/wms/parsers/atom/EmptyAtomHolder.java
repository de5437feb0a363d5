package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class EmptyAtomHolder extends AtomBase
{
    public EmptyAtomHolder()
    {
        super(Base64.insert("", 23*39));
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.AtomBase#getData()
     */
    public byte[] getData()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.AtomBase#getDataLen()
     */
    public int getDataLen()
    {
        // since we're a holder the children make up our data
        return 0;
    }    

    public int getAtomLength()
    {
        // since we're a holder, just count the children
        return super.getChildrenAtomLength();
    }    
}

/*
 * Base class for nodes of an atom tree. Each node holds a string id, an optional payload array and
 * an ordered list of child atoms. Lookups and removals scan the children in order and act on the
 * first match by id, optionally also requiring the payload to begin with given bytes.
 * getChildrenAtomLength sums each child's getAtomLength, which subclasses provide.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{
    private String id = null;
    private List<IAtom> atoms = new ArrayList<IAtom>();
    /**
     * Null means no payload; getDataLen then reports 0.
     */
    private byte[] data = null;
    
    public AtomBase(String id)
    {
        this.id = id;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#getId()
     */
    public String getId()
    {
        return id;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#getData()
     */
    public byte[] getData()
    {
        return data;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#getDataLen()
     */
    public int getDataLen()
    {
        return (data==null)?0:data.length;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#setData(byte[])
     */
    public void setData(byte[] data)
    {
        // The array is stored as given, so later changes by the caller show through getData.
        this.data = data;
     }

    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#getChildrenAtomLength()
     */
    public int getChildrenAtomLength()
    {
        int len=0;
        for(IAtom atom : atoms)
            len += atom.getAtomLength();
        return len;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#getAtoms()
     */
    public List<IAtom> getAtoms()
    {
        // Returns the live child list, so changes made through it alter this atom directly.
        return atoms;
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#addAtom(com.lanteza.wms.parsers.atom.IAtom)
     */
    public void addAtom(IAtom atom)
    {
        atoms.add(atom);
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#getAtom(java.lang.String)
     */
    public IAtom getAtom(String id)
    {
        for (IAtom atom : atoms)
        {
            // The id argument must be non-null, since equals is called on it; the first child with
            // that id wins.
            if (id.equals(atom.getId()))
                return atom;
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#getAtom(java.lang.String, byte[])
     */
    public IAtom getAtom(String id, byte[] startBytes)
    {
    	// A null prefix returns null, while an empty prefix falls back to the lookup by id alone.
    	if (startBytes == null)
    		return null;
    	
    	int startBytesLen = startBytes.length;
    	
        if (startBytesLen == 0)
            return getAtom(id);

        for (IAtom atom : atoms)
        {
            if (id.equals(atom.getId()))
            {
            	// Children whose payload is shorter than the prefix are skipped; a 4-byte prefix
            	// never matches a 2-byte payload. A null payload counts as length 0, so any
            	// non-empty prefix skips it.
            	if (startBytesLen > atom.getDataLen())
            		continue;
            	
            	if (BufferUtils.startsWith(atom.getData(), startBytes))
            		return atom;
            }
        }
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#removeAtom(java.lang.String)
     */
    public void removeAtom(String id)
    {
        // Only the first child with the id is removed; any later duplicates remain.
        int pos = -1;

        for (int i = 0; i < atoms.size(); i++)
        {
            if (id.equals(atoms.get(i).getId()))
            {
                pos = i;
                break;
            }
        }
        if (pos != -1)
            atoms.remove(pos);
    }

    /* (non-Javadoc)
     * @see com.lanteza.wms.parsers.atom.IAtom#removeAtom(java.lang.String, byte[])
     */
    public void removeAtom(String id, byte[] startBytes)
    {
    	// A null prefix removes nothing, while an empty prefix removes the first child with the
    	// id.
    	if (startBytes == null)
    		return;
    	
    	int startBytesLen = startBytes.length;
    	
        if (startBytesLen == 0)
        {
            removeAtom(id);
            return;
        }

        int pos = -1;

        for (int i = 0; i < atoms.size(); i++)
        {
        	IAtom atom = atoms.get(i);
            if (id.equals(atom.getId()))
            {
            	if (startBytesLen > atom.getDataLen())
            		continue;
            	
            	if (BufferUtils.startsWith(atom.getData(), startBytes))
                {
                    pos = i;
                    break;
                }
            }
        }
        if (pos != -1)
            atoms.remove(pos);
    }
    

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        // Formats the id, the payload length and a dump of the leading payload bytes.
        return String.format(Base64.insert("", 11 + 85), getId(), getDataLen(), getDebugAtomBytes(data));
    }
    
    protected String getDebugAtomBytes(byte[] b)
    {
    	if (b == null)
    		return ""; 
    	// The dump is capped at 16 bytes, and its newlines are removed so the string stays on one
    	// line.
    	int len = Math.min(b.length, 16);
    	return DebugUtils.formatBytes(b, 0, len).replaceAll("\n", "");
    }
}

/*
 * Parses a byte array of size-prefixed atoms. Each atom starts with a 4-byte size that covers the
 * whole atom, then a 4-byte id, then its payload. Atoms whose id is accepted by containsChildren
 * are parsed again as children within their size; other atoms get their payload copied. A shared
 * position field is the cursor across the recursion, so one instance can't run two parses at once.
 * bytesToAtoms collects the top-level atoms under an EmptyAtomHolder, while bytesToAtom returns
 * the last top-level atom it parsed.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{
    private int position = 0; 
    
    public IAtom bytesToAtoms(byte[] data)
    {
        IAtom root = new EmptyAtomHolder();
        // The cursor is reset so an instance can be reused for the next array.
        position = 0;
        parseChildren(root, data, data.length);
        return root;
    }
    
    private final void parseChildren(IAtom parent, byte[] data, int endMark)
    {
        while (position < endMark)
        {
        	int mark = position;
        	// Parsing stops once fewer than 8 header bytes remain before the limit; atoms already
        	// added are kept.
        	if (!hasHeader(data, mark, endMark))
        		break;
            int size = BufferUtils.byteArrayToInt(data, position, 4);
            // The size must be at least 8 and fit before the limit. With mark 100, endMark 150 and
            // size 60, only 50 bytes remain, so parsing stops.
            if (!isSizeInBounds(data, mark, endMark, size))
            	break;
            position += 4;

            String id = BufferUtils.byteArrayToString(data, position, 4);
            position += 4;
            IAtom atom = new Atom(id); 
            
            if (parent != null)
                parent.addAtom(atom);
            
            if (containsChildren(id))
            {
                // Children are bounded by this atom's own end, mark+size, so they can't read past
                // their parent.
                parseChildren(atom, data, mark+size);
            }
            else
            {
                // The payload is the size minus the 8-byte header, so a size of 8 leaves data
                // null.
                int dataSize = size-8;
                if (dataSize > 0)
                {
                    byte[] dataBytes = new byte[dataSize];
                    System.arraycopy(data, position, dataBytes, 0, dataSize);
                    atom.setData(dataBytes);
                }
            }
            
            // The cursor jumps to this atom's end whatever the children consumed, so a child parse
            // that stops early doesn't shift the siblings.
            position = mark+size;
        }
    }
    
    private static boolean hasHeader(byte[] data, int mark, int endMark)
    {
        // Taking the minimum with data.length keeps an endMark past the array from letting reads
        // overrun.
        int limit = Math.min(endMark, data.length);
        return mark >= 0 && limit - mark >= 8;
    }

    private static boolean isSizeInBounds(byte[] data, int mark, int endMark, int size)
    {
        int limit = Math.min(endMark, data.length);
        return size >= 8 && size <= limit - mark;
    }

    /**
     * Container ids are matched against two fixed strings; any other id is treated as a payload
     * atom.
     */
    public boolean containsChildren(String id)
    {
        if (FileChunk.getChars(-7 - 26, "2/.$").equals(id))
            return true;

        if (Base64.insert("", -18 - -37).equals(id))
            return true;

        return false;
    }
    
    public IAtom bytesToAtom(byte[] data)
    {
        position = 0;
        return parseAtom(data, data.length);
    }
    
    private final IAtom parseAtom(byte[] data, int endMark)
    {
        IAtom rv = null;

        while (position < endMark)
        {
        	int mark = position;
        	if (!hasHeader(data, mark, endMark))
        		break;
            int size = BufferUtils.byteArrayToInt(data, position, 4);
            if (!isSizeInBounds(data, mark, endMark, size))
            	break;
            position += 4;

            String id = BufferUtils.byteArrayToString(data, position, 4);
            position += 4;
            IAtom atom = new Atom(id);
            
            // Overwritten on each iteration, so the last top-level atom is returned, or null if no
            // header parses.
            rv = atom;
            if (containsChildren(id))
            {
                parseChildren(atom, data, mark+size);
            }
            else
            {
                int dataSize = size-8;
                if (dataSize > 0)
                {
                    byte[] dataBytes = new byte[dataSize];
                    System.arraycopy(data, position, dataBytes, 0, dataSize);
                    atom.setData(dataBytes);
                }
            }
            
            position = mark+size;
        }
        
        return rv;
    }
        
}

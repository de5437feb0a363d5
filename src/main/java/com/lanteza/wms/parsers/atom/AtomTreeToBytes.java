/*
 * toBytes sizes one array from the root's getAtomLength and fills it depth first, each write
 * returning the position just after what it wrote, which the next sibling starts from. The result
 * is right only if each getAtomLength covers exactly the bytes its data and children write.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

import java.nio.charset.StandardCharsets;

/*
 * The reverse of AtomBytesToTree: an atom tree back to bytes. A holder (EmptyAtomHolder) writes only its children.
 */
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] data = new byte[atom.getAtomLength()];
		write(atom, data, 0);
		return data;
	}

	private int write(IAtom atom, byte[] buffer, int pos)
	{
		// A holder writes no header or data of its own, so its children land directly at its
		// position.
		if (!(atom instanceof EmptyAtomHolder))
		{
			// The length written covers the header, data and all children.
			BufferUtils.intToByteArray(atom.getAtomLength(), buffer, pos, 4);
			byte[] id = atom.getId().getBytes(StandardCharsets.UTF_8);
			// At most 4 id bytes are copied; a shorter id leaves the rest of the field zero.
			System.arraycopy(id, 0, buffer, pos + 4, Math.min(id.length, 4));
			pos += 8;
			if (atom.getDataLen() > 0)
			{
				System.arraycopy(atom.getData(), 0, buffer, pos, atom.getDataLen());
				pos += atom.getDataLen();
			}
		}
		for (IAtom child : atom.getAtoms())
			pos = write(child, buffer, pos);
		return pos;
	}
}

package com.lanteza.wms.parsers.atom;

/*
 * An MP4 atom read by AtomBytesToTree: its data, or its child atoms.
 */
public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	// the whole atom: 8 byte header, data and children
	public int getAtomLength()
	{
		// For example, 12 data bytes and one 20 byte child give 8 + 12 + 20 = 40.
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}

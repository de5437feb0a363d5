/*
 * An MP4 atom node: its id, its own data bytes and its child atoms, which AtomTreeToBytes writes
 * back in list order.
 */
package com.lanteza.wms.parsers.atom;

import java.util.List;

public interface IAtom
{
	public String getId();
	public byte[] getData();
	public int getDataLen();
	public void setData(byte[] data);
	/**
	 * For Atom this is the 8 byte header plus data plus the children's lengths.
	 */
	public int getAtomLength();
	public List<IAtom> getAtoms();
	public void addAtom(IAtom atom);
	public IAtom getAtom(String id);
	public IAtom getAtom(String id, byte[] startBytes);
}

package com.lanteza.util;

import java.util.ArrayList;

/*
 * The fragments of one sample, in order.
 */
public class PacketFragmentList extends ArrayList<PacketFragment>
{
	private static final long serialVersionUID = 1L;

	public void addPacketFragment(PacketFragment fragment)
	{
		// The order of adding is the order of the payload.
		add(fragment);
	}
}

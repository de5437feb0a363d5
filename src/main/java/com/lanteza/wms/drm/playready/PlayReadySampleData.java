package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;

/*
 * The PlayReady sample encryption data of a fragment, as MP4FragmentWriter writes it: the key id and algorithm,
 * the number of samples and the per-sample entry bytes.
 */
public class PlayReadySampleData
{
	private byte[] keyId = null;
	private int algorithmId = 0;
	private int ivLen = 0;
	private boolean subSamples = false;
	private int count = 0;
	private PacketFragmentList fragments = new PacketFragmentList();

	public byte[] getKeyId()
	{
		return keyId;
	}

	public int getAlgorithmId()
	{
		return algorithmId;
	}

	public int getIvLen()
	{
		return ivLen;
	}

	public boolean isSubSamples()
	{
		return subSamples;
	}

	public int getCount()
	{
		return count;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	// the bytes of the per-sample entries
	public int getSize()
	{
		int size = 0;
		for (PacketFragment fragment : fragments)
			size += fragment.getLen();
		return size;
	}
}

package com.lanteza.wms.drm.playready;

import com.lanteza.util.PacketFragmentList;

import java.util.ArrayList;
import java.util.List;

/*
 * One sample encrypted by PlayReadyUtils: its IV, its bytes (clear and encrypted parts in order) and,
 * for video, the clear/encrypted byte counts of each NAL unit (sub-samples).
 */
public class PlayReadyEncryptionResult
{
	private byte[] iv = null;
	private PacketFragmentList fragments = new PacketFragmentList();
	/**
	 * One {clear, encrypted} pair per sub-sample, in the order added; empty when none were added.
	 */
	private List<int[]> segments = new ArrayList<int[]>();

	public void setIv(byte[] iv)
	{
		this.iv = iv;
	}

	public PacketFragmentList getFragments()
	{
		return fragments;
	}

	public void addSegment(int clearBytes, int encryptedBytes)
	{
		segments.add(new int[]{clearBytes, encryptedBytes});
	}
}

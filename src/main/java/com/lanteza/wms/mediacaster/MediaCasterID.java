package com.lanteza.wms.mediacaster;

// Source of the vhost's media caster ids (the caller synchronizes)
public class MediaCasterID
{
	private int mediaCasterID = 0;

	public MediaCasterID(int mediaCasterID)
	{
		this.mediaCasterID = mediaCasterID;
	}

	public int incMediaCasterID()
	{
		// Pre-increments: the first id is one more than the seed.
		return ++mediaCasterID;
	}
}

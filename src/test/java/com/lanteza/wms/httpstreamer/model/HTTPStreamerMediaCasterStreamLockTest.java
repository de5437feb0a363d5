package com.lanteza.wms.httpstreamer.model;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;

import org.junit.Test;

public class HTTPStreamerMediaCasterStreamLockTest
{
	// a session's media caster streams are released once, however often the session unlocks them
	@Test
	public void lockedStreamsAreReleasedOnce() throws Exception
	{
		final int[] releases = {0};
		MediaCasterStreamItem item = new MediaCasterStreamItem(1)
		{
			public void release()
			{
				releases[0]++;
			}
		};
		// as lockRepeaterStreams leaves the lock after acquiring the item
		HTTPStreamerMediaCasterStreamLock lock = new HTTPStreamerMediaCasterStreamLock();
		lock.repeaterStreamItems.add(item);
		lock.repeaterStreamsLocked = true;

		lock.unlockRepeaterStreams(TestAppInstance.get());
		lock.unlockRepeaterStreams(TestAppInstance.get());
		assertEquals(1, releases[0]);
	}
}

/*
 * Runs an RTP media caster through an application instance to see connection failures reported.
 * The first test registers the stream type and caster class, adds a listener that queues each
 * failed caster, starts a stream and waits for the failure; the second calls the factory with no
 * application instance.
 */
package com.lanteza.wms.mediacaster.rtp;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.mediacaster.IMediaCaster;
import com.lanteza.wms.mediacaster.IMediaCasterNotify2;
import com.lanteza.wms.mediacaster.MediaCasterFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

// An RTP media caster stream; its session description provider class is named by a hidden setting, so none is made
public class RTPMediaCasterTest
{
	@Test
	public void connectWithoutASessionDescriptionIsReportedAsFailed() throws Exception
	{
		IApplicationInstance appInstance = TestAppInstance.get();
		// The stream type and the caster definition are both needed so that startMediaCasterStream
		// can map "rtp" to RTPMediaCaster.
		TestAppInstance.addLiveStreamType("rtp");
		appInstance.getVHost().getMediaCasterList().getMediaCasterDefs().put("rtp", new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName()));
		// Only onConnectFailure does anything: it hands the caster to the waiting test thread
		// through this queue.
		final BlockingQueue<IMediaCaster> failures = new ArrayBlockingQueue<IMediaCaster>(8);
		appInstance.addMediaCasterListener(new IMediaCasterNotify2()
		{
			public void onConnectFailure(IMediaCaster mediaCaster)
			{
				failures.add(mediaCaster);
			}

			public void onConnectStart(IMediaCaster mediaCaster) {}
			public void onConnectSuccess(IMediaCaster mediaCaster) {}
			public void onStreamStart(IMediaCaster mediaCaster) {}
			public void onStreamStop(IMediaCaster mediaCaster) {}
			public void onMediaCasterCreate(IMediaCaster mediaCaster) {}
			public void onMediaCasterDestroy(IMediaCaster mediaCaster) {}
			public void onRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {}
			public void onUnRegisterPlayer(IMediaCaster mediaCaster, IMediaStreamPlay player) {}
			public void onSetSourceStream(IMediaCaster mediaCaster, IMediaStream stream) {}
		});

		// Port 1 on loopback gives the caster an address it can try without reaching any outside
		// host.
		String url = "rtsp://127.0.0.1:1/cam";
		// The start call only creates and starts the caster; the failure arrives later on another
		// thread, so it is awaited through the queue.
		assertTrue(appInstance.startMediaCasterStream(url, "rtp"));
		try
		{
			// poll returns null if no failure came within 10 seconds, which fails the test.
			assertNotNull(failures.poll(10, TimeUnit.SECONDS));
		}
		finally
		{
			// Stopping in finally removes the caster stream even when the wait fails, so it does
			// not outlive this test on the shared instance.
			appInstance.stopMediaCasterStream(url);
		}
	}

	// a caster whose init fails (here: it has no application instance) is not handed out
	@Test
	public void casterWhoseInitFailsIsNotHandedOut()
	{
		assertNull(MediaCasterFactory.createMediaCaster(null, new MediaCasterItem("rtp", "rtp", RTPMediaCaster.class.getName()), null, "rtsp://127.0.0.1:1/cam", ""));
	}
}

package com.lanteza.wms.stream.publish;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.file.PlaylistCursor;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * A server-side live stream that plays a playlist: each item is a stored stream read by the
 * media reader of its extension, sent as fast as the wall clock runs. The items follow each
 * other with continuous timecodes; with repeat on, the playlist starts again after its last item.
 * </p>
 */
public class Stream implements Runnable
{
	/**
	 * Milliseconds to wait when idle and between reads during playback.
	 */
	private static final long IDLE_WAIT = 20;

	/**
	 * start and len are in seconds; len -1 plays to the end.
	 */
	class PlaylistItem
	{
		String name = null;
		int start = 0;
		int len = -1;

		PlaylistItem(String name, int start, int len)
		{
			this.name = name;
			this.start = start;
			this.len = len;
		}
	}

	private Publisher publisher = null;
	private String name = null;
	private Object lock = new Object();
	private List<PlaylistItem> playlist = new ArrayList<PlaylistItem>();
	private int itemIndex = 0;
	/**
	 * Set by play with reset. It ends the playing item and keeps itemIndex from advancing, so item
	 * 0 of the new playlist plays next.
	 */
	private boolean itemReset = false;
	private boolean repeat = false;
	private boolean closed = false;
	private Thread thread = null;
	/**
	 * Absolute timecode of the last published packet. Each item continues from it.
	 */
	private long lastTimecode = 0;
	/**
	 * Whether the current pass of the playlist published anything.
	 */
	private boolean itemPlayed = false;

	/**
	 * The stream is published under name before the thread starts. As a daemon, the thread does
	 * not keep the JVM alive.
	 */
	private Stream(IApplicationInstance appInstance, String name)
	{
		this.name = name;
		publisher = Publisher.createInstance(appInstance);
		publisher.publish(name);
		thread = new Thread(this);
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * A stream published under name in the default instance of the application.
	 */
	public static Stream createInstance(IVHost vhost, String applicationName, String name)
	{
		IApplicationInstance appInstance = vhost.getApplication(applicationName).getAppInstance("");
		return new Stream(appInstance, name);
	}

	public String getName()
	{
		return name;
	}

	public Publisher getPublisher()
	{
		return publisher;
	}

	public void setRepeat(boolean repeat)
	{
		synchronized (lock)
		{
			this.repeat = repeat;
		}
	}

	/**
	 * Adds an item to the playlist; reset replaces the playlist and starts the item now.
	 * start and len are in seconds; len -1 plays the item to its end.
	 */
	public void play(String itemName, int start, int len, boolean reset)
	{
		synchronized (lock)
		{
			if (reset)
			{
				playlist.clear();
				itemIndex = 0;
				itemReset = true;
			}
			playlist.add(new PlaylistItem(itemName, start, len));
			// Wakes the playing thread if it is waiting idle.
			lock.notifyAll();
		}
	}

	/**
	 * Stops the playlist, waits for the playing thread to end and unpublishes.
	 */
	public void closeAndWait()
	{
		synchronized (lock)
		{
			// The thread is joined before the publisher closes, so packets are not published into
			// a closed stream.
			closed = true;
			lock.notifyAll();
		}
		try
		{
			thread.join();
		}
		catch (InterruptedException e)
		{
		}
		publisher.close();
	}

	public void run()
	{
		while (true)
		{
			PlaylistItem item = null;
			synchronized (lock)
			{
				if (closed)
					break;
				// At the end of the playlist with repeat on, it goes back to the first item.
				if (itemIndex >= playlist.size() && repeat && playlist.size() > 0)
				{
					// a playlist that had nothing to play waits before it goes round again
					if (!itemPlayed)
						waitIdle();
					itemPlayed = false;
					itemIndex = 0;
				}
				// With nothing to play it waits and looks again; the wait releases the lock so
				// play can add items.
				if (itemIndex >= playlist.size())
				{
					waitIdle();
					continue;
				}
				item = playlist.get(itemIndex);
				// Cleared before playing, so a reset made during this item is seen.
				itemReset = false;
			}

			try
			{
				// An item that fails is logged and skipped, and the loop goes on.
				playStored(item);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(Stream.class).error(e.toString());
			}

			synchronized (lock)
			{
				// After a reset the index (0) is kept, so the new first item plays.
				if (!itemReset)
					itemIndex++;
			}
		}
	}

	/**
	 * Must be called with lock held. The wait releases it for up to IDLE_WAIT ms, and notifyAll
	 * ends it early.
	 */
	private final void waitIdle()
	{
		try
		{
			lock.wait(IDLE_WAIT);
		}
		catch (InterruptedException e)
		{
		}
	}

	private final boolean isItemDone()
	{
		synchronized (lock)
		{
			return closed || itemReset;
		}
	}

	private final void publishPacket(AMFPacket packet, long timecodeOffset)
	{
		// Shifts the packet's timecode in place into stream time.
		lastTimecode = packet.getAbsTimecode() + timecodeOffset;
		packet.setAbsTimecode(lastTimecode);
		publisher.addPacket(packet);
		itemPlayed = true;
	}

	/**
	 * Publishes a stored stream from start seconds for len seconds (or to its end), read by the
	 * media reader of its extension.
	 */
	private final void playStored(PlaylistItem item)
	{
		IApplicationInstance appInstance = publisher.getAppInstance();
		String[] nameParts = ModuleUtils.decodeStreamExtension(item.name, MediaStream.BASE_STREAM_EXT);
		String streamName = nameParts[0];
		String streamExt = nameParts[1];

		IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), streamExt);
		if (mediaReader == null)
			return;

		String basePath = appInstance.getStreamStoragePath();
		try
		{
			mediaReader.init(appInstance, publisher.getStream(), streamExt, basePath, streamName);
			if (!mediaReader.open(basePath, streamName))
				return;

			// Seconds to milliseconds; a negative start counts as 0.
			long startTC = (item.start > 0) ? item.start * 1000L : 0;
			long endTC = mediaReader.getDuration();
			// len is clipped to the duration. For example, start 10 with len 5 gives endTC 15000;
			// with len 100 and a duration of 60000, endTC is 60000.
			if (item.len > 0 && startTC + item.len * 1000L < endTC)
				endTC = startTC + item.len * 1000L;

			PlaylistCursor cursor = new PlaylistCursor();
			// Maps startTC onto the last published timecode. For example, last 90000 and startTC
			// 10000 give an offset of 80000, so a packet at 10000 goes out at 90000.
			long timecodeOffset = lastTimecode - startTC;
			long startTime = System.currentTimeMillis();
			long readTC = startTC;
			while (!isItemDone() && readTC < endTC)
			{
				// Reads only as far as wall time has run since the item started, so playback runs
				// in real time. For example, 3 s in from start 10000 reads up to 13000.
				readTC = Math.min(startTC + (System.currentTimeMillis() - startTime), endTC);
				List<AMFPacket> packets = new ArrayList<AMFPacket>();
				cursor.getWriteControl().setMaxTC(readTC);
				mediaReader.writePackets(packets, cursor, cursor.getWriteControl(), cursor.getWriteResults(), new long[8], null);
				for (AMFPacket packet : packets)
				{
					// Packets before the start point are read but not published.
					if (packet.getAbsTimecode() >= startTC)
						publishPacket(packet, timecodeOffset);
				}
				synchronized (lock)
				{
					// Pauses between reads unless stopped; close and reset wake it through
					// notifyAll.
					if (!closed && !itemReset)
						waitIdle();
				}
			}
		}
		finally
		{
			// The reader is closed on every way out, including a failed open.
			mediaReader.close();
		}
	}
}

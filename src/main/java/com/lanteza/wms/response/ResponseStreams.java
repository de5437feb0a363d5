package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * The play streams that have media to send: at output each one's player writes its packets as
 * RTMP chunks on the stream's audio, video and data chunk streams.
 */
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized int size()
	{
		return streams.size();
	}

	public int output(IFasterByteArrayOutputStream out, Client client)
	{
		List<IMediaStream> playStreams = null;
		synchronized (this)
		{
			playStreams = new ArrayList<IMediaStream>(streams);
		}

		IMediaStreamOutputControl control = (out instanceof IMediaStreamOutputControl) ? (IMediaStreamOutputControl)out : null;
		if (control != null)
			control.startResponseStreams(client, this);

		int total = 0;
		for (IMediaStream stream : playStreams)
		{
			IMediaStreamPlay player = stream.getPlayer();
			if (player == null)
				continue;
			if (control != null)
				control.startStreamPlay(stream);
			total += player.play((OutputStream)out, stream.getRespAMFAudioObj(), stream.getRespAMFVideoObj(), stream.getRespAMFDataObj(), new long[8]);
			if (control != null)
				control.stopStreamPlay(stream);
		}

		if (control != null)
			control.stopResponseStreams(client, this);

		synchronized (this)
		{
			streams.removeAll(playStreams);
		}
		return total;
	}
}

package com.lanteza.wms.response;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.stream.IMediaStream;

/*
 * An output stream told when the media of the play streams is written into it.
 */
public interface IMediaStreamOutputControl
{
	public void startResponseStreams(IClient client, ResponseStreams responseStreams);
	public void stopResponseStreams(IClient client, ResponseStreams responseStreams);
	public void startStreamPlay(IMediaStream stream);
	public void stopStreamPlay(IMediaStream stream);
}

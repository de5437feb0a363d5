/*
 * Collects RTSP response messages in the order they are added, around one server response object.
 * serialize writes each of them to that response's output stream, and toString joins their text.
 * setIsDidClose passes the close flag straight through to the response.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// The RTSP responses to one request, written one after the other into the connection's response
public class RTSPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<RTSPResponseMessage> messages = new ArrayList<RTSPResponseMessage>();

	/**
	 * response must not be null, because serialize and setIsDidClose dereference it.
	 */
	public RTSPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(RTSPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	public void setIsDidClose(boolean didClose)
	{
		response.setDidClose(didClose);
	}

	public void serialize()
	{
		OutputStream out = response.getOutputStream();
		// With no messages, nothing is written.
		for (RTSPResponseMessage message : messages)
			message.serialize(out);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (RTSPResponseMessage message : messages)
			sb.append(message.toString());
		return sb.toString();
	}
}

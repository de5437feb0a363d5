package com.lanteza.wms.sip;

import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// The SIP responses to one request, written one after the other into the connection's response
public class SIPResponseMessages
{
	private RtmpResponseMessage response = null;
	private List<SIPResponseMessage> messages = new ArrayList<SIPResponseMessage>();

	public SIPResponseMessages(RtmpResponseMessage response)
	{
		this.response = response;
	}

	public void addMessage(SIPResponseMessage message)
	{
		messages.add(message);
	}

	public int getMessageCount()
	{
		return messages.size();
	}

	/**
	 * Writes every added message, in order, to the one output stream. Messages are not cleared, so
	 * a second call writes them all again.
	 */
	public void serialize()
	{
		OutputStream out = response.getOutputStream();
		for (SIPResponseMessage message : messages)
			message.serialize(out);
	}
}

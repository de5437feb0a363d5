/*
 * Measures how the bytes of one response leave the socket. getPendingTracker opens a tracker, and
 * onQueWriteRequest adds each queued write's size and packet count to it and maps the write id to
 * it. onWriteWriteRequest subtracts bytes as they are written, and onCompleteWriteRequest closes
 * the tracker when its last packet finishes. onResponseWriteStop ends collection until a new
 * tracker is requested.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IResponseListener;
import com.lanteza.wms.server.RtmpResponseEncoder;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilter;
import org.apache.mina.common.support.IWriteListener;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ClientWriteListener implements IWriteListener, IResponseListener {
	private IClient client = null;
	private ClientResponseTracker pendingTracker = null;
	private ClientResponseTracker lastTracker = null;
	private Map<Long, ClientResponseTracker> trackers = new HashMap<Long, ClientResponseTracker>();
	private boolean loggedForeignClient = false;

	public ClientWriteListener(IClient client)
	{
		this.client = client;
	}

	public synchronized void onQueWriteRequest(WriteListenerFilter.WriteRequest writeRequest) {
		if (pendingTracker == null)
			return;

		boolean isSocketData = true;

		int messageSize = 0;
		Object message = writeRequest.getMessage();
		if (message instanceof ByteBuffer) {
			ByteBuffer buffer = (ByteBuffer)message;
			messageSize = buffer.limit();
			Object extraBuffer = buffer;
			// A buffer that is also a FastMinaMessage reports its own size, which replaces the
			// buffer limit.
			if (extraBuffer != null && extraBuffer instanceof FastMinaMessage) {
				messageSize = ((FastMinaMessage)extraBuffer).getSize();
			}
		}
		else if (message instanceof RtmpResponseMessage) {
			RtmpResponseMessage responseMessage = (RtmpResponseMessage)message;
			messageSize = RtmpResponseEncoder.outputHeader(responseMessage, null) + responseMessage.getBodyLength();
			// Tagging the write with this client's id lets later callbacks skip writes for other
			// clients. A message for another client is left out of the tracker and logged once per
			// listener.
			if (responseMessage.getClientId() == client.getClientId())
				writeRequest.setClientId(client.getClientId());
			else {
				isSocketData = false;
				if (!loggedForeignClient) {
					WMSLoggerFactory.getLogger(ClientWriteListener.class).debug(FileChunk.getChars(24 - 43, "")+responseMessage.getClientId()+FileChunk.getChars(2 - 61, "")+client.getClientId()+FileChunk.getChars(491 / 101, "")+client.getProtocol());
					loggedForeignClient = true;
				}
			}
		}
		else {
			// An unrecognised message is still counted with size zero, so its completion still
			// lowers the packet count.
			WMSLoggerFactory.getLogger(ClientWriteListener.class).warn(FileChunk.getChars(39 * 17, ""));
		}

		if (isSocketData) {
			long totalLen = pendingTracker.incTotalSize(messageSize);
			pendingTracker.incPacketCount();
			// The total equals this size only when the tracker held nothing before, so the send
			// time marks the first write. With 500 then 300 bytes the totals are 500 and 800, and
			// only the first sets the time.
			if (totalLen == messageSize)
				pendingTracker.setSendTime(System.currentTimeMillis());
			trackers.put(new Long(writeRequest.getWriteId()), pendingTracker);
		}
	}

	public void onWriteWriteRequest(WriteListenerFilter.WriteRequest writeRequest, long len) {
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		// A negative client id means the write was never tagged, and it is accepted.
		if (clientId >=0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackers.get(new Long(writeId));
		if (tracker != null)
		{
			tracker.decRemaingSize(len);
			lastTracker = tracker;
		}
	}

	public synchronized void onCompleteWriteRequest(WriteListenerFilter.WriteRequest writeRequest) {
		long writeId = writeRequest.getWriteId();
		if (writeId < 0)
			return;

		int clientId = writeRequest.getClientId();
		if (clientId >=0 && clientId != client.getClientId())
			return;

		ClientResponseTracker tracker = trackers.remove(new Long(writeId));
		if (tracker != null)
		{
			tracker.decPacketCount();
			// After the last packet, any bytes not reported by write callbacks are subtracted
			// before the complete time is set.
			if (tracker.getPacketCount() == 0)
			{
				long remaining = tracker.getRemaining();
				if (remaining != 0)
					tracker.decRemaingSize(remaining);
				tracker.setCompleteTime(System.currentTimeMillis());
			}
		}
	}

	public synchronized void onResponseWriteStart(RtmpResponseMessage responseMessage) {
	}

	public synchronized void onResponseWriteStop(RtmpResponseMessage responseMessage) {
		pendingTracker = null;
	}

	public synchronized ClientResponseTracker getLastTracker() {
		return lastTracker;
	}

	public synchronized ClientResponseTracker getPendingTracker() {
		// Created lazily, so repeated calls during one response return the same tracker.
		if (pendingTracker == null)
			pendingTracker = new ClientResponseTracker();
		return pendingTracker;
	}

}

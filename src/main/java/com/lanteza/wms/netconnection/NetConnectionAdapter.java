package com.lanteza.wms.netconnection;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.mina.common.ByteBuffer;

/*
 * The client side of an outbound RTMP connection, one session event at a time: when the session
 * opens (no request) it sends C0 C1; S0 S1 S2 are answered with C2 (S1 echoed) and the handshake
 * result is called; after that the messages read go to NetConnectionProcessData. Every call ends
 * by writing the messages queued for the connection.
 */
public class NetConnectionAdapter
{
	private static final int HANDSHAKE_SIZE = RequestConnectHandshake.HANDSHAKE_SIZE;

	public static void service(INetConnection iNetConnection, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection netConnection = (NetConnection)iNetConnection;
		try
		{
			OutputStream out = response.getOutputStream();
			if (request == null)
			{
				// C0 is RTMP version 3, followed by C1.
				out.write(3);
				out.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
				netConnection.setHandshake(1);
			}
			else if (request.getType() == 2)
			{
				ByteBuffer body = request.getBody();
				int len = request.getContentLength();
				if (netConnection.getHandshake() == 1)
				{
					byte[] data = readBody(netConnection, body, request.getHeaderLength(), len);
					// S0, S1 and S2 may come over several reads. Keep what has arrived and wait
					// for the rest.
					if (data.length < 1 + 2 * HANDSHAKE_SIZE)
					{
						netConnection.setLeftOverData(data, 0, data.length);
						return;
					}
					// C2 echoes S1, which is the HANDSHAKE_SIZE bytes right after the 1 byte S0.
					out.write(data, 1, HANDSHAKE_SIZE);
					// The step is marked done before the result runs. Anything the result queues
					// is written at the end of this call.
					netConnection.setHandshake(2);
					INetConnectionCallResult handshakeResult = netConnection.getHandshakeResult();
					if (handshakeResult != null)
						handshakeResult.onResult(netConnection, null, null);

					// Bytes past S2 are already messages. If HANDSHAKE_SIZE is 1536, a 3100 byte
					// read leaves 27.
					len = data.length - (1 + 2 * HANDSHAKE_SIZE);
					body = ByteBuffer.wrap(data, 1 + 2 * HANDSHAKE_SIZE, len);
				}
				if (len > 0)
					NetConnectionProcessData.processNextRequest(netConnection, body, 0, len, new ArrayList());
			}

			// This runs on every event, so queued calls and pings go out even when nothing was
			// read.
			int written = netConnection.getRespFunctions().output((IFasterByteArrayOutputStream)out, netConnection.getSendChunkSize());
			netConnection.incrementMessagesOut(written);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// the bytes of the request after those kept from the last one
	private static byte[] readBody(NetConnection netConnection, ByteBuffer body, int offset, int len)
	{
		byte[] leftOverData = netConnection.getLeftOverData();
		// The left over bytes are cleared first. The caller stores the whole array again if it is
		// still short.
		netConnection.clearLeftOverData();
		int leftOverLen = leftOverData == null ? 0 : leftOverData.length;
		byte[] data = new byte[leftOverLen + len];
		if (leftOverData != null)
			System.arraycopy(leftOverData, 0, data, 0, leftOverLen);
		// Skips the request header.
		body.position(offset);
		body.get(data, leftOverLen, len);
		// The buffer is released here, so body must not be read after this call.
		body.release();
		return data;
	}
}

/*
 * Drives RTMP request handling end to end with hand-built chunked messages. Bytes go through
 * RequestProcessData into RequestFunction objects, RequestProcessFunctions dispatches them to
 * module functions or pending call results, and the client's response functions are serialized
 * back to chunked bytes, which are parsed again with a second client to read their values. The
 * static instance and virtual host are set once before all tests.
 */
package com.lanteza.wms.request;

import static org.junit.Assert.assertEquals;

import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.module.ModuleFLVPlayback;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestProcessFunctionsTest
{
	static IApplicationInstance appInstance;
	static IVHost vhost;

	// the application instance with one module function, as ModuleFunctions holds those of its modules
	@BeforeClass
	public static void addModuleFunction() throws Exception
	{
		appInstance = TestAppInstance.get();
		vhost = appInstance.getVHost();
		ModuleFunctions moduleFunctions = appInstance.getModFunctions();
		// Registers ModuleCore.getClientID under the invoke name "getClientID", so a message with
		// that name reaches it.
		moduleFunctions.add("getClientID", new ModuleFunction(ModuleCore.class, ModuleCore.class.getMethod("getClientID", IClient.class, RequestFunction.class, AMFDataList.class), "getClientID", null));
	}

	// one RTMP message on chunk stream 3 in 128-byte chunks, behind a full header
	private static byte[] chunks(int type, byte[] body)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(3);
		out.write(new byte[] {0, 0, 0, 0, (byte)(body.length >> 8), (byte)body.length, (byte)type, 0, 0, 0, 0}, 0, 11);
		for (int i = 0; i < body.length; i += 128)
		{
			if (i > 0)
				out.write(0xc3);
			out.write(body, i, Math.min(128, body.length - i));
		}
		return out.toByteArray();
	}

	private static List<RequestFunction> parse(Client client, byte[] bytes)
	{
		List<RequestFunction> functions = new ArrayList<RequestFunction>();
		// Parses one request from the start of the bytes, adding each complete message to the
		// list.
		RequestProcessData.processNextRequest(vhost, client, ByteBuffer.wrap(bytes), 0, bytes.length, functions);
		return functions;
	}

	private static byte[] output(Client client)
	{
		FasterByteArrayOutputStream out = new FasterByteArrayOutputStream();
		// Serializes every response queued on the client, split by the client's send chunk size.
		client.getRespFunctions().output(out, client.getSendChunkSize());
		return out.toByteArray();
	}

	private static Client connectedClient(int clientId)
	{
		Client client = new Client(vhost, clientId);
		client.setAppInstance(appInstance);
		client.setIsConnected(true);
		return client;
	}

	@Test
	public void invokeChunksReachTheModuleFunctionAndTheResultIsWrittenAsChunks()
	{
		Client client = connectedClient(7);
		AMFDataList invoke = new AMFDataList();
		invoke.add("getClientID");
		invoke.add(2.0);
		invoke.add(new AMFDataItem());
		// A 150 character string makes the body longer than 128 bytes, so it goes out as two
		// chunks and the parser must join them.
		invoke.add(new String(new char[150]).replace('\0', 'x'));
		byte[] request = chunks(0x14, invoke.serialize());

		List<RequestFunction> functions = parse(client, request);
		assertEquals(1, functions.size());
		assertEquals(0x14, functions.get(0).getType());
		assertEquals(150, functions.get(0).getMessage().getString(3).length());

		RequestProcessFunctions.processFunctions(vhost, client, functions);
		byte[] response = output(client);
		assertEquals(0x03, response[0]);
		// Offset 7 is the message type, after the basic header byte and the 3-byte timestamp and
		// length fields.
		assertEquals(0x14, response[7]);

		// A separate client parses the response, so this client's chunk state does not mix into
		// it.
		AMFDataList result = parse(new Client(vhost, 8), response).get(0).getMessage();
		assertEquals(2.0, result.getDouble(1), 0);
		// Item 1 echoes the request's transaction id 2.0; item 3 is the result, client id 7.
		assertEquals(7, result.getInt(3));
	}

	@Test
	public void replyToAServerCallGoesToItsResult()
	{
		Client client = connectedClient(7);
		final List<AMFDataList> replies = new ArrayList<AMFDataList>();
		client.call("ask", new IModuleCallResult()
		{
			public void onResult(IClient c, RequestFunction function, AMFDataList params)
			{
				replies.add(params);
			}
		});
		byte[] call = output(client);
		// The server call goes out on chunk stream 4.
		assertEquals(0x04, call[0]);
		// The reply must carry the id the call was sent with, so it is read from item 1 of the
		// serialized call.
		double callId = parse(new Client(vhost, 8), call).get(0).getMessage().getDouble(1);

		AMFDataList reply = new AMFDataList();
		reply.add("_result");
		reply.add(callId);
		reply.add(new AMFDataItem());
		reply.add("yes");
		// The _result with that id is routed to the registered IModuleCallResult rather than to a
		// module function.
		RequestProcessFunctions.processFunctions(vhost, client, parse(client, chunks(0x14, reply.serialize())));
		assertEquals(1, replies.size());
		assertEquals("yes", replies.get(0).getString(3));
	}

	// a connect's first parameter asks for FLVPlayback's bandwidth check call when the connection is accepted
	@Test
	public void flvPlaybackCallsForTheBandwidthCheckOnlyWhenAskedTo()
	{
		ModuleFLVPlayback module = new ModuleFLVPlayback();
		for (boolean asked : new boolean[] {false, true})
		{
			Client client = connectedClient(9);
			AMFDataList connect = new AMFDataList();
			connect.add("connect");
			connect.add(1.0);
			connect.add(new AMFDataItem());
			connect.add(asked);
			module.onConnect(client, null, connect);
			module.onConnectAccept(client);
			// Only the connect whose fourth item is true leaves a queued call to send.
			assertEquals(asked, output(client).length > 0);
		}
	}
}

package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientCallResults;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.List;

/*
 * Hands the messages of a client on by type:
 * - commands (20, and 17 from AMF3 clients) [name, id, ...]: the first command of a connection is
 *   its connect (ModuleConnect); a reply to a server-to-client call carries an id that
 *   ClientCallResults gave out (from RESULTINDEX_SERVER2CLIENT on) and goes back to it; any other
 *   command goes to the module function of its name, or component function, or onCall;
 * - data messages (18, 15) on a stream go to the stream's callbacks;
 * - shared object messages (19, and 16 from AMF3 clients) go, event by event, to
 *   SharedObjectActions.
 */
public class RequestProcessFunctions
{
	public static void processFunctions(IVHost vhost, Client client, List functions)
	{
		for (Iterator iter = functions.iterator(); iter.hasNext();)
		{
			RequestFunction function = (RequestFunction)iter.next();
			if (function.isPartial())
				continue;

			try
			{
				int type = function.getType();
				if (type == 0x14 || type == 0x11)
					processCommand(vhost, client, function);
				else if (type == 0x12 || type == 0x0f)
				{
					IApplicationInstance appInstance = client.getAppInstance();
					IMediaStream stream = (appInstance == null || function.getSrc() <= 0) ? null : appInstance.getStreams().getStream(client, function.getSrc());
					if (stream != null)
						stream.handleCallback(function);
				}
				else if (type == 0x13 || type == 0x10)
					processSharedObject(client, function);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RequestProcessFunctions.class).error(e.toString());
				e.printStackTrace();
			}
		}
	}

	private static void processCommand(IVHost vhost, Client client, RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		if (params.size() < 2 || params.getType(0) != AMFData.DATA_TYPE_STRING)
			return;

		if (!client.isConnected())
		{
			ModuleConnect.connect(vhost, client, function, params);
			return;
		}

		if (params.getType(1) == AMFData.DATA_TYPE_NUMBER && params.getDouble(1) >= ClientCallResults.RESULTINDEX_SERVER2CLIENT)
		{
			client.getCallResults().handleResult(client, function, params);
			return;
		}

		String name = params.getString(0);
		ModuleFunctions moduleFunctions = client.getAppInstance().getModFunctions();
		if (!moduleFunctions.invoke(name, client, function, params) && !moduleFunctions.invokeComponent(name, client, function, params) && moduleFunctions.isOnCall())
			moduleFunctions.onCall(name, client, function, params);
	}

	// body: [0 for AMF3,] name, version, flags (2: persistent), 4 bytes, then events: type, length, data
	private static void processSharedObject(Client client, RequestFunction function)
	{
		ByteBuffer buffer = ByteBuffer.wrap(function.getData());
		if (function.getType() == 0x10)
			buffer.get();
		String soName = readUTF(buffer);
		buffer.getInt();
		boolean persistent = (buffer.getInt() & 2) != 0;
		buffer.getInt();

		while (buffer.remaining() >= 5)
		{
			int eventType = buffer.get() & 0xff;
			int length = buffer.getInt();
			if (length < 0 || length > buffer.remaining())
				break;
			byte[] data = new byte[length];
			buffer.get(data);
			ByteBuffer eventData = ByteBuffer.wrap(data);
			switch (eventType)
			{
				case 1:
					SharedObjectActions.connect(client, soName, persistent);
					break;
				case 2:
					SharedObjectActions.disconnect(client, soName, persistent);
					break;
				case 3:
				{
					String slot = readUTF(eventData);
					SharedObjectActions.setValue(client, soName, persistent, slot, remaining(eventData));
					break;
				}
				case 6:
				{
					// the message name is an AMF0 string, the values follow it
					eventData.get();
					String name = readUTF(eventData);
					SharedObjectActions.send(client, soName, persistent, name, remaining(eventData));
					break;
				}
				case 10:
					SharedObjectActions.delete(client, soName, persistent, readUTF(eventData));
					break;
				default:
					break;
			}
		}
	}

	private static String readUTF(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.getShort() & 0xffff];
		buffer.get(bytes);
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	private static byte[] remaining(ByteBuffer buffer)
	{
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}

package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandApplicationStart;
import com.lanteza.wms.commandinterface.CommandInterfaceCommandVHostStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;
import org.junit.Test;

// The action and query names of the commands are hidden (they read empty): every command is loaded under one action
// name, and every query parameter, vhost and application name reads empty, so the tests pick the command by its class
// from the handler's list for that action and use the vhost named "".
public class CommandInterfaceCommandTest
{
	static CommandInterfaceResponseMessage invoke(Server server, Class<?> commandClass, String path)
	{
		CommandInterfaceRequestMessage req = new CommandInterfaceRequestMessage();
		req.setPath(path);
		req.decodeMessage();
		CommandInterfaceResponseMessage resp = new CommandInterfaceResponseMessage();
		for (ICommandInterfaceCommand command : server.getCommandInterfaceCommandHandler().getCommands(""))
		{
			if (commandClass.isInstance(command) && command.canHandle(req))
				command.invoke(req, resp);
		}
		return resp;
	}

	@Test
	public void applicationStartAnswersForListedRunningVHostOnly() throws Exception
	{
		TestAppInstance.startVHost("");
		Server server = Server.getInstance();
		server.startCommandInterface();
		assertEquals(200, invoke(server, CommandInterfaceCommandApplicationStart.class, "").getResponseCode());

		server.stopVHost("");
		assertEquals("listed, not running", 404, invoke(server, CommandInterfaceCommandApplicationStart.class, "").getResponseCode());
		server.getVHostList().getVHostMap().clear();
		assertEquals("not listed", 404, invoke(server, CommandInterfaceCommandApplicationStart.class, "").getResponseCode());
	}

	@Test
	public void vhostStatusReloadsTheVHostList() throws Exception
	{
		TestAppInstance.startVHost("status14");
		Server server = Server.getInstance();
		server.startCommandInterface();
		try
		{
			CommandInterfaceResponseMessage resp = invoke(server, CommandInterfaceCommandVHostStatus.class, "");
			assertEquals(200, resp.getResponseCode());
			// no vhost list file lists it: the reload drops the item, the vhost itself runs on
			assertTrue(server.getVHostList().getVHostMap().isEmpty());
			assertTrue(server.isVHostRunning("status14"));
			assertNull(resp.getBody());

			assertEquals("named vhost not listed", 404, invoke(server, CommandInterfaceCommandVHostStatus.class, "?x").getResponseCode());
		}
		finally
		{
			server.stopVHost("status14");
		}
	}

	// two requests that arrive in one buffer are each decoded whole, the second from where the first ended
	@Test
	public void pipelinedRequestsDecodeInTurn() throws Exception
	{
		final List<Object> messages = new ArrayList<Object>();
		ProtocolDecoderOutput out = new ProtocolDecoderOutput()
		{
			public void write(Object message)
			{
				messages.add(message);
			}

			public void flush()
			{
			}
		};
		CommandInterfaceRequestDecoder decoder = new CommandInterfaceRequestDecoder();
		ByteBuffer in = ByteBuffer.wrap("GET /vhost/status?detail=true HTTP/1.0\r\n\r\nGET / HTTP/1.0\r\n\r\n".getBytes());
		decoder.decode(null, in, out);
		assertEquals(MessageDecoderResult.OK, decoder.decodable(null, in));
		decoder.decode(null, in, out);
		assertEquals(2, messages.size());
		assertFalse(in.hasRemaining());
	}
}

package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

// Behind the licence step: the licence entry that decodeSS would keep is stood in for by test data.
public class ServerStartTest
{
	static Server startServerWithVHost(String vhostName) throws Exception
	{
		MediaStreamBase.sinfo.put("", BigInteger.valueOf(0x5a5a5a));
		Server server = new Server();
		VHostItem item = new VHostItem();
		item.setName(vhostName);
		item.setConfigDir(Files.createTempDirectory("vhost").toString());
		server.getVHostList().getVHostMap().put(vhostName, item);
		server.startVHost(vhostName);
		return server;
	}

	static int freePort() throws Exception
	{
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	static boolean waitFor(VHost vhost, int sessions) throws Exception
	{
		for (int i = 0; i < 100 && vhost.getSessions().size() != sessions; i++)
			Thread.sleep(50);
		return vhost.getSessions().size() == sessions;
	}

	@Test
	public void connectionToBoundHostPortIsRegisteredWithTheVHost() throws Exception
	{
		Server server = startServerWithVHost("start7");
		VHost vhost = (VHost)VHostSingleton.getInstance("start7");
		assertTrue(server.isVHostRunning("start7"));
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(freePort());
		try
		{
			server.bindHostPort(vhost, hostPort);
			assertTrue(vhost.getAcceptors().containsKey(hostPort));

			Socket client = new Socket("127.0.0.1", hostPort.getPort());
			assertTrue("accepted and registered", waitFor(vhost, 1));
			client.close();
			assertTrue("removed on close", waitFor(vhost, 0));
		}
		finally
		{
			server.stopVHost("start7");
		}
	}

	@Test
	public void stopVHostClosesItsPortsAndRemovesIt() throws Exception
	{
		Server server = startServerWithVHost("stop7");
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(freePort());
		server.bindHostPort((VHost)VHostSingleton.getInstance("stop7"), hostPort);

		server.stopVHost("stop7");
		assertFalse(server.isVHostRunning("stop7"));
		try
		{
			new Socket("127.0.0.1", hostPort.getPort()).close();
			fail("port still open after stopVHost");
		}
		catch (ConnectException expected)
		{
		}
	}

	@Test
	public void licenceKeyThatDoesNotDecodeIsRefused()
	{
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-0123456789"));
		assertFalse(Server.decodeSS(""));
	}
}

/*
 * Checks that a vhost's bound loopback port accepts and registers connections, closes when the
 * vhost stops and completes a TLS handshake when it has an SSL config, and that a malformed
 * licence key is refused. The socket tests start a vhost through TestAppInstance, get the Server
 * singleton and bind a free HostPort to that vhost. The tests that go on to connect stop their
 * vhost in a finally block, so that other tests sharing the singleton do not find it still
 * running. Session counts are polled rather than read once, because connections are registered and
 * removed on the server's own threads.
 */
package com.lanteza.wms.server;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.VHost;

import java.io.File;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.Test;

// Behind the licence step (TestAppInstance.startVHost); the last test is the licence step itself.
public class ServerStartTest
{
	static HostPort loopbackHostPort() throws Exception
	{
		// Port 0 makes the system pick a free port, and the socket is closed before returning so
		// that bindHostPort can listen on that number.
		ServerSocket socket = new ServerSocket(0);
		HostPort hostPort = new HostPort();
		hostPort.setIpAddress("127.0.0.1");
		hostPort.setPort(socket.getLocalPort());
		socket.close();
		return hostPort;
	}

	/**
	 * Polls at most 100 times, 50 ms apart, so it waits about 5 seconds; it returns a fresh
	 * comparison so that a timeout reads as false.
	 */
	static boolean waitFor(VHost vhost, int sessions) throws Exception
	{
		for (int i = 0; i < 100 && vhost.getSessions().size() != sessions; i++)
			Thread.sleep(50);
		return vhost.getSessions().size() == sessions;
	}

	@Test
	public void connectionToBoundHostPortIsRegisteredWithTheVHost() throws Exception
	{
		VHost vhost = TestAppInstance.startVHost("start7");
		Server server = Server.getInstance();
		assertTrue(server.isVHostRunning("start7"));
		HostPort hostPort = loopbackHostPort();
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
			// Stopping here, even when an assertion fails, keeps this vhost from staying in the
			// shared Server.
			server.stopVHost("start7");
		}
	}

	@Test
	public void stopVHostClosesItsPortsAndRemovesIt() throws Exception
	{
		VHost vhost = TestAppInstance.startVHost("stop7");
		Server server = Server.getInstance();
		HostPort hostPort = loopbackHostPort();
		server.bindHostPort(vhost, hostPort);

		server.stopVHost("stop7");
		assertFalse(server.isVHostRunning("stop7"));
		// NIO closes a listening channel that its selector still holds at the selector's next turn: allow a moment
		for (int i = 0; i < 40; i++)
		{
			try
			{
				// A successful connect means the port still listens, so the loop closes the
				// socket, sleeps 50 ms and tries again, up to 40 times or about 2 seconds.
				new Socket("127.0.0.1", hostPort.getPort()).close();
				Thread.sleep(50);
			}
			catch (ConnectException expected)
			{
				// A refused connection shows the listener is gone, which is the passing case.
				return;
			}
		}
		fail("port still open after stopVHost");
	}

	// an SSL HostPort: the bind code puts the SSL filter with the keystore of its SSL config in front of the codec
	@Test
	public void sslHostPortCompletesTheHandshake() throws Exception
	{
		File keyStore = new File(Files.createTempDirectory("keystore").toFile(), "ks.jks");
		// Makes a self-signed RSA key pair under the alias "server" with the running JRE's
		// keytool, so the test needs no key file of its own.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keyStore.getPath(), "-storepass", "secret1", "-keypass", "secret1", "-storetype", "JKS", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=localhost").start();
		assertEquals(0, keytool.waitFor());
		VHost vhost = TestAppInstance.startVHost("ssl7");
		Server server = Server.getInstance();
		HostPort hostPort = loopbackHostPort();
		HostPortSSLConfig sslConfig = new HostPortSSLConfig();
		sslConfig.setKeyStorePath(keyStore.getPath());
		sslConfig.setKeyStorePass("secret1");
		sslConfig.setKeyStoreType("JKS");
		sslConfig.setSSLProtocol("TLS");
		sslConfig.setAlgorithm("SunX509");
		sslConfig.setProtocols(new String[]{"TLSv1.2"});
		hostPort.setSSLConfig(sslConfig);
		try
		{
			server.bindHostPort(vhost, hostPort);
			SSLContext context = SSLContext.getInstance("TLS");
			// This trust manager accepts any certificate chain without checks, since the server's
			// certificate is self-signed and the test only exercises the handshake.
			context.init(null, new TrustManager[]{new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String authType) {}
				public void checkServerTrusted(X509Certificate[] chain, String authType) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			}}, null);
			SSLSocket client = (SSLSocket)context.getSocketFactory().createSocket("127.0.0.1", hostPort.getPort());
			client.setSoTimeout(5000);
			client.startHandshake();
			assertTrue(waitFor(vhost, 1));
			client.close();
		}
		finally
		{
			server.stopVHost("ssl7");
		}
	}

	@Test
	public void licenceKeyThatDoesNotDecodeIsRefused()
	{
		// Only a key that fails to decode is tried here, and decodeSS must return false for it.
		assertFalse(Server.decodeSS("ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-0123456789"));
	}
}

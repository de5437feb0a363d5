/*
 * Opens outbound TCP sessions for a virtual host through one MINA socket connector, created on
 * first use. The connector's processor count, executor and socket options all come from the
 * virtual host's media caster settings. connect blocks until the attempt finishes, then returns
 * the session, or null after logging when the connection fails.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class MediaCasterConnection
{
	private VHost vHost = null;
	private SocketConnector connector = null;
	private SocketConnectorConfig connectorConfig = null;
	
	public MediaCasterConnection(VHost vHost)
	{
		this.vHost = vHost;
	}

	private final SocketConnector getConnector()
	{
		// connectorConfig is built together with the connector, so both are ready once this
		// returns.
		if(connector==null)
		{
			connector = new SocketConnector(vHost.getMediaCasterSettings().getMediaCasterProcessorCount(), vHost.getThreadPool().getExecutor());
			connectorConfig = new SocketConnectorConfig();
			vHost.getMediaCasterSettings().getMediaCasterHostPortConfig().configureSocketConnector(connectorConfig);
		}
		return connector;
	}
	
	public IoSession connect(IoHandlerAdapter adapter, String host, int port, int connectTimeout)
	{
		return connect(adapter, host, port, connectTimeout,null);
	}
	
	public IoSession connect(IoHandlerAdapter adapter, String host, int port, int connectTimeout,String localhost)
	{
		SocketConnector connector = getConnector();
		ConnectFuture future = null;
		IoSession session = null;
	
		try
		{
			// When a local address is given, local port 0 lets the operating system pick the port.
			if (localhost != null)
				future = connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(localhost, 0), adapter, connectorConfig);
			else	
				future = connector.connect(new InetSocketAddress(host, port), adapter, connectorConfig);
			// join blocks the calling thread until the attempt completes. getSession then raises
			// RuntimeIOException on failure, which the catch turns into a null result.
			future.join();
			session = future.getSession();
		}
		catch(RuntimeIOException e)
		{
			WMSLoggerFactory.getLogger(MediaCasterConnection.class).error(FileChunk.getChars(3-49,"")+host+""+port+FileChunk.getChars(31+18, "")+e.toString());
			session = null;
		}
		return session;
	}
}

/*
 * Opens outgoing TCP connections for a virtual host through Apache MINA. One SocketConnector and
 * its config are built lazily on first use and reused by every connect call. Each connection gets
 * either the caller's IoHandlerAdapter or a new NetConnectionSessionHandler. connect blocks until
 * the attempt finishes and returns the session, or null on failure.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpServerProtocolCodecFactory;
import com.lanteza.wms.vhost.VHost;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class NetConnectionConnection
{
    private VHost vhost = null;
    private SocketConnector connector = null;
	private SocketConnectorConfig	connectorConfig = null; 
    private Object lock = new Object();

	public NetConnectionConnection(VHost vhost)
    {
    	this.vhost = vhost;
    }
    
	/**
	 * Guarded by lock so concurrent first calls build only one connector. The config takes the
	 * vhost's host and port settings, then gets an RTMP protocol codec filter appended at the end
	 * of its filter chain.
	 */
	private final SocketConnector getConnector()
    {
		synchronized(lock)
		{
			if (connector == null)
			{
				connector = new SocketConnector(vhost.getNetConnectionProcessorCount(),vhost.getThreadPool().getExecutor());
				connectorConfig = new SocketConnectorConfig();
	
				vhost.getNetConnectionHostPortConfig().configureSocketConnector(connectorConfig);
				
				connectorConfig.getFilterChain().addLast(FileChunk.getChars(51 * 21, ""), new ProtocolCodecFilter(new RtmpServerProtocolCodecFactory()));
			}
		}
        
        return connector;
    }
    
    public IoSession connect(INetConnection netConnection, String dstHost, int dstPort, int timeoutMS)
    {
        return connect(netConnection, dstHost, dstPort, timeoutMS, null);
    }
    
    public IoSession connect(INetConnection netConnection, String dstHost, int dstPort, int timeoutMS, IoHandlerAdapter customIoHandlerAdapter)
    {
    	IoSession ioSession = null;
		SocketConnector connector = getConnector();

		try
		{
			IoHandlerAdapter ioHandlerAdapter = null;
			if (customIoHandlerAdapter != null)
				ioHandlerAdapter = customIoHandlerAdapter;
			else
				ioHandlerAdapter = new NetConnectionSessionHandler(netConnection);

			// The MINA connect timeout is in whole seconds, so 2500 ms becomes 2. Anything under
			// 1000 ms would become 0, so it is raised to 1.
			timeoutMS = timeoutMS / 1000;
			if (timeoutMS == 0)
				timeoutMS = 1;
			connectorConfig.setConnectTimeout(timeoutMS);
			
			ConnectFuture future = connector.connect(new InetSocketAddress(dstHost, dstPort), ioHandlerAdapter, connectorConfig);
	        // join blocks until the connect succeeds or fails. On failure getSession throws
	        // RuntimeIOException, which is logged as a warning and leaves the returned session
	        // null.
	        future.join();
			ioSession = future.getSession();
		}
		catch (RuntimeIOException runtimeException)
		{
	    	WMSLoggerFactory.getLogger(NetConnectionConnection.class).warn(Base64.insert("", 51 * 49)+dstHost+""+dstPort+Base64.insert("", 34 - -8)+runtimeException.toString());
		}
		
		return ioSession;
    }
}

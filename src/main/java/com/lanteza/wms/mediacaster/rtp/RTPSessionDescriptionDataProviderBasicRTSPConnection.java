/*
 * Opens outbound TCP connections through one shared MINA SocketConnector. getInstance creates a
 * single shared object under a static lock. The connector and its config are created on the first
 * connect, with address reuse and keep-alive taken from hostPortConfig. connect blocks until the
 * attempt finishes and returns the session, or returns null when MINA throws RuntimeIOException.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPortConfig;

import java.net.InetSocketAddress;

import org.apache.mina.common.ConnectFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.RuntimeIOException;
import org.apache.mina.transport.socket.nio.SocketConnector;
import org.apache.mina.transport.socket.nio.SocketConnectorConfig;

public class RTPSessionDescriptionDataProviderBasicRTSPConnection 
{
	private static RTPSessionDescriptionDataProviderBasicRTSPConnection instance = null;
	private static Object instanceLock = new Object();
	
    private SocketConnector connector = null;      
    private SocketConnectorConfig connectorConfig = null;
    private HostPortConfig hostPortConfig = new HostPortConfig();

    /**
     * The static lock makes sure that concurrent first calls create only one instance.
     */
    public static RTPSessionDescriptionDataProviderBasicRTSPConnection getInstance()
    {
    	synchronized(instanceLock)
    	{
    		if (RTPSessionDescriptionDataProviderBasicRTSPConnection.instance == null)
    			RTPSessionDescriptionDataProviderBasicRTSPConnection.instance = new RTPSessionDescriptionDataProviderBasicRTSPConnection();
    	}

    	return RTPSessionDescriptionDataProviderBasicRTSPConnection.instance;
    }
    
	public RTPSessionDescriptionDataProviderBasicRTSPConnection()
	{
		hostPortConfig.setReuseAddress(true);

		hostPortConfig.setKeepAlive(true);
	}

    /**
     * Created on first use, and connectorConfig is filled in at the same moment, so connect must
     * call this before it touches connectorConfig.
     */
    private final SocketConnector getConnector()
    {
        if (connector == null)
        {
            connector = new SocketConnector();
            connectorConfig = new SocketConnectorConfig();
            hostPortConfig.configureSocketConnector(connectorConfig);
        }
        
        return connector;
    }
	
	public IoSession connect(IoHandlerAdapter rtspHandler, String host, int port, int connectionTimeout, String vhostip)
    {
    	IoSession session=null;
        ConnectFuture conFuture = null;
    	
    	try
    	{
    		SocketConnector connector = getConnector();

            // The timeout is written into the shared config on every call, so each call uses the
            // value it passes in.
            connectorConfig.setConnectTimeout(connectionTimeout);
            
            // With a virtual host IP, the local side binds to that address on port 0, which means
            // an ephemeral port.
            if (vhostip != null)
            {
                conFuture =connector.connect(new InetSocketAddress(host, port), new InetSocketAddress(vhostip, 0),rtspHandler,connectorConfig);
            }
            else
            {
                conFuture =connector.connect(new InetSocketAddress(host, port), rtspHandler, connectorConfig);
            }
            
            // join blocks this thread until the attempt ends; getSession throws RuntimeIOException
            // if the connection failed, and the catch turns that into null.
            conFuture.join();
            session = conFuture.getSession();
    	}
    	catch(RuntimeIOException e)
    	{
    		WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPConnection.class).error(FileChunk.getChars(97 + 21, "")+host+""+port+FileChunk.getChars(-14 - 35, "")+e.toString());
    		session = null;
    	}
        
    	return session;
    }
}

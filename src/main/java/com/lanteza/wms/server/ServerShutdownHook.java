package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * ServerShutdownHook
 * 
 * Thread registered with the JVM to invoke the Server.stopServer() method when the JVM is shut down.
 */
public class ServerShutdownHook extends Thread
{
	/** The server to stop. */
	IServer server = null;

	/**
	 * Creates a new ServerShutdownHook instance
	 * @param server an instance of the IServer class that implements the <code>Server.stopServer()</code> method
	 */
	public ServerShutdownHook(IServer server)
	{
		this.server = server;
	}

	/**
	 * Executes the Server.stopServer() method when the JVM is shutting down.
	 */
	@Override
	public void run()
	{
		WMSLoggerFactory.getLogger(ServerShutdownHook.class).info(FileChunk.getChars(23 - -60, ""));
		((Server)server).stopServer();
	}

}

/*
 * Keeps one SharedSocket per bound address in sharedSockets. The first bind to an address builds
 * its RTPUDPListener and starts it, later binds only add their handler, and the last unbind
 * removes the entry and quits the listener. The sharedSockets map is also the monitor for every
 * SharedSocket's handler map and session, and handler callbacks run after that monitor is
 * released. A handler that joins a socket whose session is already open gets sessionOpened at
 * once, and an unbound handler gets sessionClosed itself.
 */
package com.lanteza.wms.transport.udp;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPListener;
import com.lanteza.wms.rtp.transport.UDPRunner;
import com.lanteza.wms.rtp.transport.UDPTransportShared;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

// Lets several streams receive on one fixed UDP port: one socket per address, every datagram goes to each handler
// bound there (their SSRC and address checks keep what is theirs)
public class UDPPortSharingManager
{
	/**
	 * The one handler the listener sees; it passes session events and datagrams on to every bound
	 * handler.
	 */
	class SharedSocket implements IUDPMessageHandler
	{
		RTPUDPListener listener = null;
		IUDPTransportSession session = null;
		Map<UDPTransportShared, IUDPMessageHandler> handlers = new HashMap<UDPTransportShared, IUDPMessageHandler>();

		/**
		 * Copied under the lock so handlers can bind or unbind from inside a callback while the
		 * loop runs on a snapshot.
		 */
		private List<IUDPMessageHandler> copyHandlers()
		{
			synchronized(sharedSockets)
			{
				return new ArrayList<IUDPMessageHandler>(handlers.values());
			}
		}

		public void sessionOpened(IUDPTransportSession session)
		{
			synchronized(sharedSockets)
			{
				// Kept so that a later bind can send sessionOpened for a session that is already
				// open.
				this.session = session;
			}
			for (IUDPMessageHandler handler : copyHandlers())
				handler.sessionOpened(session);
		}

		public void sessionClosed(IUDPTransportSession session)
		{
			synchronized(sharedSockets)
			{
				this.session = null;
			}
			for (IUDPMessageHandler handler : copyHandlers())
				handler.sessionClosed(session);
		}

		public void handleMessage(SocketAddress fromAddr, Object message)
		{
			for (IUDPMessageHandler handler : copyHandlers())
				handler.handleMessage(fromAddr, message);
		}
	}

	private UDPPortManager udpPortManager = null;
	private Map<InetSocketAddress, SharedSocket> sharedSockets = new HashMap<InetSocketAddress, SharedSocket>();

	public UDPPortSharingManager(UDPPortManager udpPortManager)
	{
		this.udpPortManager = udpPortManager;
	}

	public IUDPTransport getTransport(boolean multicast)
	{
		UDPTransportShared transport = new UDPTransportShared();
		transport.init(this, multicast);
		return transport;
	}

	public boolean isPortAutoAssigned(int udpPort)
	{
		return udpPortManager.isPortAutoAssigned(udpPort);
	}

	public void bind(UDPTransportShared transport, InetSocketAddress socketAddress, IUDPMessageHandler messageHandler, Executor executor, RTPUDPDatagramConfig datagramConfig)
	{
		SharedSocket sharedSocket = null;
		IUDPTransportSession session = null;
		boolean start = false;
		synchronized(sharedSockets)
		{
			sharedSocket = sharedSockets.get(socketAddress);
			if (sharedSocket == null)
			{
				sharedSocket = new SharedSocket();
				try
				{
					UDPRunner runner = new UDPRunner();
					runner.setExecutor(executor);
					sharedSocket.listener = new RTPUDPListener(datagramConfig, socketAddress, sharedSocket, runner);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(UDPPortSharingManager.class).error("UDPPortSharingManager.bind[" + socketAddress + "]: " + e.toString());
					// No entry is made, so the handler is not bound and gets no session events.
					return;
				}
				sharedSockets.put(socketAddress, sharedSocket);
				start = true;
			}
			// Keyed by transport: binding the same transport again to this address replaces its
			// handler.
			sharedSocket.handlers.put(transport, messageHandler);
			session = sharedSocket.session;
		}

		// The new listener starts outside the lock; its handler is already in the map, so it hears
		// sessionOpened through SharedSocket.
		if (start)
		{
			sharedSocket.listener.setDaemon(true);
			sharedSocket.listener.start();
		}
		else if (session != null)
			messageHandler.sessionOpened(session);
	}

	public void unbind(UDPTransportShared transport, InetSocketAddress socketAddress)
	{
		SharedSocket sharedSocket = null;
		IUDPMessageHandler messageHandler = null;
		IUDPTransportSession session = null;
		boolean quit = false;
		synchronized(sharedSockets)
		{
			sharedSocket = sharedSockets.get(socketAddress);
			if (sharedSocket == null)
				return;
			messageHandler = sharedSocket.handlers.remove(transport);
			session = sharedSocket.session;
			// Removing the entry inside the lock means a later bind to this address builds a new
			// socket.
			if (sharedSocket.handlers.isEmpty())
			{
				sharedSockets.remove(socketAddress);
				quit = true;
			}
		}

		if (messageHandler != null && session != null)
			messageHandler.sessionClosed(session);
		if (quit)
			sharedSocket.listener.quit();
	}
}

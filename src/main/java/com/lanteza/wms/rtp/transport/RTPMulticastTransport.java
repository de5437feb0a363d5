/*
 * Binds multicast endpoints by starting one daemon RTPMulticastListener per group and port, keyed
 * by that address in a map. The map is guarded by its own lock. A new bind for an address already
 * in the map replaces the old listener and unbinds it. unbind and unbindAll remove listeners and
 * stop them outside the lock.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// One RTPMulticastListener thread per multicast group and port
public class RTPMulticastTransport extends UDPTransportBase implements IUDPTransport
{
	private Map<InetSocketAddress, RTPMulticastListener> listeners = new HashMap<InetSocketAddress, RTPMulticastListener>();

	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String destAddr, int destPort, int direction)
	{
		// sending goes to the destination group, receiving joins the bind group
		String groupAddress = direction == 2 ? destAddr : bindAddr;
		int port = direction == 2 ? destPort : bindPort;

		InetSocketAddress socketAddress = null;
		try
		{
			socketAddress = new InetSocketAddress(groupAddress, port);

			RTPMulticastListener listener = new RTPMulticastListener();
			listener.setTimeToLive(timeToLive);
			listener.setInterfaceAddress(multicastInterfaceAddress);
			listener.setLoggingContextStr(loggingContextStr);
			// TTL, interface and logging label are copied from this transport onto the listener
			// before it binds.
			listener.bind(sessionConfig, getExecutor(), messageHandler, groupAddress, port, direction);

			RTPMulticastListener oldListener = null;
			synchronized(listeners)
			{
				// put returns any listener already bound to the same group and port; that listener
				// is unbound after the lock is released.
				oldListener = listeners.put(socketAddress, listener);
			}
			if (oldListener != null)
				oldListener.unbind();

			listener.setDaemon(true);
			// A daemon thread does not keep the JVM alive on its own.
			listener.start();
		}
		catch (Exception e)
		{
			// The error is only logged. The caller still gets the address, or null if building the
			// address failed, even if no listener was stored.
			WMSLoggerFactory.getLogger(RTPMulticastTransport.class).error("RTPMulticastTransport.bind[" + loggingContextStr + "][" + socketAddress + "]: " + e.toString());
		}
		return socketAddress;
	}

	public void unbind(InetSocketAddress socketAddress)
	{
		RTPMulticastListener listener = null;
		synchronized(listeners)
		{
			listener = listeners.remove(socketAddress);
		}
		if (listener != null)
			listener.unbind();
	}

	public void unbindAll()
	{
		List<InetSocketAddress> addresses = null;
		synchronized(listeners)
		{
			// Keys are copied under the lock, so that unbind, which takes the lock itself, can
			// then run for each address.
			addresses = new ArrayList<InetSocketAddress>(listeners.keySet());
		}
		for (InetSocketAddress socketAddress : addresses)
			unbind(socketAddress);
	}
}

/*
 * Runs one UDP listener thread per local socket address and passes the datagrams it receives to a
 * message handler through a single UDPRunner that all listeners share. bind works out the local
 * address, stops any listener already registered for that address, then registers and starts a new
 * daemon thread at maximum priority. unbind and unbindAll remove listeners from the map and stop
 * them. The listener map is a plain HashMap, and this class takes no lock around it.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

public class RTPUDPTransport extends UDPTransportBase implements IUDPTransport {
	/**
	 * Keyed by the resolved local address. There is at most one listener per key, because bind
	 * removes and stops the old listener before putting the new one.
	 */
	private Map<SocketAddress, RTPUDPListener> listeners = new HashMap<SocketAddress, RTPUDPListener>();
	private UDPRunner runner = null;

	public RTPUDPTransport() {
		super();
	}

	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String destAddr, int destPort, int direction) {
		InetSocketAddress socketAddress = null;
		try {
			Executor executor = getExecutor();
			// The runner is created on the first bind and then shared by every later listener, so
			// it keeps the executor that was current at that first call.
			if (this.runner == null) {
				this.runner = new UDPRunner();
				this.runner.setExecutor(executor);
			}
			if (bindAddr != null) {
				// A null address, an empty string or either of two special strings means "any
				// local address", so only the port is used.
				if (bindAddr.equals(FileChunk.getChars(7 * 41, "")) || bindAddr.equals(FileChunk.getChars(93 + 10, "")) || bindAddr.equals("")) {
					socketAddress = new InetSocketAddress(bindPort);
				} else {
					socketAddress = new InetSocketAddress(bindAddr, bindPort);
				}
			} else {
				socketAddress = new InetSocketAddress(bindPort);
			}
			// Rebinding an address that is already in use stops the previous listener first, so
			// two threads never serve the same key.
			RTPUDPListener listener = this.listeners.remove(socketAddress);
			if (listener != null) {
				listener.unbind();
				listener.quit();
			}
			listener = new RTPUDPListener(sessionConfig, socketAddress, messageHandler, this.runner);
			this.listeners.put(socketAddress, listener);
			listener.setDaemon(true);
			listener.setName(FileChunk.getChars(55 - 34, "") + socketAddress.toString());
			listener.setPriority(Thread.MAX_PRIORITY);
			// If any step throws, the error is logged and the address computed so far is still
			// returned. That can be null, or a non-null address whose listener never started.
			listener.start();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(33 * 37, "") + socketAddress + FileChunk.getChars(-52 - -41, "") + e.toString());
		}
		return socketAddress;
	}

	public void unbind(InetSocketAddress socketAddress) {
		try {
			RTPUDPListener listener = this.listeners.remove(socketAddress);
			if (listener != null) {
				listener.unbind();
				listener.quit();
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 1067 / 199) + socketAddress + Base64.insert("", -61 - -35) + e.toString());
		}
	}

	public void unbindAll() {
		// The keys are copied first because unbind removes entries from the map while this loop
		// runs. The cast holds because bind only stores InetSocketAddress keys.
		ArrayList<SocketAddress> temp = new ArrayList<SocketAddress>(this.listeners.keySet());
		for (SocketAddress socketAddr : temp) {
			this.unbind((InetSocketAddress) socketAddr);
		}
	}

}

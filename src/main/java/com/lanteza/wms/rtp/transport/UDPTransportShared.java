/*
 * Routes each UDP bind either to the port sharing manager or to a single delegate transport
 * created on demand, which is multicast or MINA unicast depending on the multicast flag. bind
 * classifies the address, records an AddressHolder under the lock, then calls either the delegate
 * or the sharing manager. unbind and unbindAll use the recorded holder to take the same route
 * back. init must run before bind, because bind queries the sharing manager.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transport.udp.UDPPortSharingManager;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class UDPTransportShared extends UDPTransportBase implements IUDPTransport {
	private boolean multicast = false;
	private UDPPortSharingManager portSharingManager = null;
	/**
	 * Created on first use, and copyContext(this) is called on it so it receives this wrapper's
	 * context.
	 */
	private IUDPTransport delegate = null;
	private Map<InetSocketAddress, AddressHolder> addressHolders = new HashMap<InetSocketAddress, UDPTransportShared.AddressHolder>();
	private Object lock = new Object();

	public UDPTransportShared() {
		super();
	}
	
	public void init(UDPPortSharingManager portSharingManager, boolean multicast) {
		this.portSharingManager = portSharingManager;
		this.multicast = multicast;
	}
	
	private final IUDPTransport getOrCreateTransport() {
		IUDPTransport result = null;
		synchronized(lock) {
			// The multicast flag is read only here, so calling setMulticast after the delegate
			// exists does not replace it.
			if (this.delegate == null) {
				if (multicast) 
					this.delegate = new RTPMulticastTransport();
				else
					this.delegate = new RTPUDPTransportMina();
				this.delegate.copyContext(this);
			}
			result = this.delegate;
		}
		return result;
	}

	/**
	 * Remembers whether an address went to the sharing manager, so that unbind takes the same
	 * route.
	 */
	class AddressHolder {
		InetSocketAddress address;
		boolean shared = false;
		
		AddressHolder(InetSocketAddress address, boolean shared) {
			this.address = address;
			this.shared = shared;
		}
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String destAddr, int destPort, int direction) {
		InetSocketAddress serverSocketAddr = null;
		if (bindAddr == null)
			serverSocketAddr = new InetSocketAddress(bindPort);
		else
			serverSocketAddr = new InetSocketAddress(bindAddr, bindPort);
				
		// Incoming traffic on a fixed (not auto-assigned) port goes through the port sharing manager
		boolean isShared = (direction == 1 && !portSharingManager.isPortAutoAssigned(bindPort));
		// Example: direction 1 on fixed port 5000 is shared. Direction 1 on an auto-assigned port
		// goes to the delegate, and so does any other direction, even on a fixed port.
		WMSLoggerFactory.getLogger(UDPTransportShared.class).debug(Base64.insert("", 1294 / 216) + getLoggingContextStr() + FileChunk.getChars(119 - 48, "") + bindPort + FileChunk.getChars(255 / 51, "") + (direction == 1)	+ FileChunk.getChars(878 / 127, "") + portSharingManager.isPortAutoAssigned(bindPort)	+ FileChunk.getChars(-59 - -2, "") + isShared);
		IUDPTransport transport = null;
		synchronized(lock) {
			// The lock is reentrant, so getOrCreateTransport can take the same lock again while it
			// is already held here.
			if (!isShared)
				transport = getOrCreateTransport(); 
			// The holder is recorded before the bind attempt, and a failed delegate bind removes
			// it again. Binding the same address again overwrites the earlier holder.
			addressHolders.put(serverSocketAddr, new AddressHolder(serverSocketAddr, isShared));
		}
		Executor executor = getExecutor();
		if (transport != null) {
			if (transport.bind(sessionConfig, messageHandler, bindAddr, bindPort, destAddr, destPort, direction) == null) {
				synchronized(lock) {
					addressHolders.remove(serverSocketAddr);
				}
				return null;
			}
		} else {
			// The sharing manager returns nothing here, so this path returns the requested address
			// unless the call throws.
			portSharingManager.bind(this, serverSocketAddr, messageHandler, executor, sessionConfig);
		}

		return serverSocketAddr;
	}

	/**
	 * A null holder, meaning the address was never bound or was already removed, makes this a
	 * no-op. The transport is null only for shared holders, which do not use it.
	 */
	protected void unbind(AddressHolder addressHolder, IUDPTransport transport) {
		if (addressHolder != null) {
			if (!addressHolder.shared)
				transport.unbind(addressHolder.address); 
			else
				portSharingManager.unbind(this, addressHolder.address);
		}
	}
	
	public void unbind(InetSocketAddress socketAddress) {
		IUDPTransport transport = null;
		AddressHolder addressHolder = null;
		synchronized(lock) {
			// Removing the holder under the lock makes a repeated unbind do nothing.
			addressHolder = addressHolders.remove(socketAddress);
			if (addressHolder!=null) {
				if (!addressHolder.shared)
					transport = getOrCreateTransport();
			}
		}
		unbind(addressHolder, transport);
	}

	@Override
	public void unbindAll() {
		// The holders are snapshotted and the map is cleared under the lock, so the unbind calls
		// run outside it.
		List<AddressHolder> temp = new ArrayList<AddressHolder>();
		IUDPTransport transport = null;
		synchronized(lock) {
			for(AddressHolder holder : addressHolders.values()) {
				if (holder!=null) {
					if (!holder.shared)
						transport = getOrCreateTransport();
					temp.add(holder);
				}
			}
			addressHolders.clear();
		}
		
		for(AddressHolder addressHolder : temp) {
			unbind(addressHolder, transport);
		}
	}

	public boolean isMulticast() {
		return multicast;
	}

	public void setMulticast(boolean multicast) {
		this.multicast = multicast;
	}

}

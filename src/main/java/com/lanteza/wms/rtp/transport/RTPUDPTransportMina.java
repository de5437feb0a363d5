/*
 * Binds RTP UDP endpoints with Apache MINA. Direction 2 uses a datagram connector that connects to
 * a destination; every other direction uses a datagram acceptor. Both are taken round-robin from
 * the context's UDPTransportManager. bind first reserves the requested address under the base
 * class socket lock, then builds a MINA config whose ExecutorFilter runs on the base executor and
 * attaches an RTPUDPHandler. The result is recorded in acceptors, keyed by the requested address.
 * unbind and unbindAll use those records to release the reservation, unbind the acceptor and close
 * the handler's sessions, and the packet-count getters read the recorded handler.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.mina.common.IoSession;
import org.apache.mina.common.IoSessionConfig;
import org.apache.mina.common.ThreadModel;
import org.apache.mina.filter.executor.ExecutorExecutor;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.transport.socket.nio.DatagramAcceptor;
import org.apache.mina.transport.socket.nio.DatagramAcceptorConfig;
import org.apache.mina.transport.socket.nio.DatagramConnector;
import org.apache.mina.transport.socket.nio.DatagramConnectorConfig;
import org.apache.mina.transport.socket.nio.DatagramSessionConfig;

public class RTPUDPTransportMina extends UDPTransportBase implements IUDPTransport {
	
	/**
	 * Keyed by the address the caller asked for, not by the possibly substituted bindAddress.
	 * Writes and removals synchronize on the map itself.
	 */
	Map<InetSocketAddress, AcceptorHolder> acceptors = new HashMap<InetSocketAddress, AcceptorHolder>();

	public RTPUDPTransportMina() {
		super();
	}

	// Checks whether a datagram socket can be opened on the given address.
	private final boolean isBindable(InetSocketAddress serverSocketAddr) {
		// Any exception while opening the socket leaves the result false, for example when the
		// port is taken or the address is not on this host. The probe socket is closed at once, so
		// the probe does not keep the port.
		boolean result = false;
		DatagramSocket socket=null;
		
		try {
			socket = new DatagramSocket(serverSocketAddr);
			result = true;
		} catch (Exception e) {
		}
		try {
			if (socket!=null)
				socket.close();
			socket=null;
		} catch (Exception e) {
		}
		
		return result;
	}
	
	public InetSocketAddress bind(RTPUDPDatagramConfig sessionConfig, IUDPMessageHandler messageHandler, String bindAddr, int bindPort, String destAddr, int destPort, int direction) {
		InetSocketAddress serverSocketAddr = null;
		if (bindAddr == null)
			serverSocketAddr = new InetSocketAddress(bindPort);
		else
			serverSocketAddr = new InetSocketAddress(bindAddr, bindPort);

		// Starts as the requested address, but can be replaced by the wildcard address on the same
		// port when the specific address cannot be opened. The map key stays the requested
		// address.
		InetSocketAddress bindAddress = serverSocketAddr;
		boolean bound = false;
		synchronized(getSocketLock()) {
			// If the base class refuses the reservation, a warning is logged and bind returns null
			// before any MINA object is created.
			if (!acquireSocketAddress(serverSocketAddr)) {
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", -17 - 18) + loggingContextStr + FileChunk.getChars(-26 - -47, "") + serverSocketAddr.toString());
				bound = false;
			} else {
				bound = true;
				if (bindAddr != null) {
					if (this.isBindable(bindAddress)==false) {
						bindAddress = new InetSocketAddress(bindPort);
					}
				}
			}
		}

		if (!bound) {
			return null;
		}

		Executor executor = getExecutor();
		// From here on, bound tracks whether the MINA bind or connect succeeded, so that the
		// failure path at the end can release the reservation.
		bound = false;
		try {
			if (direction == 2) {
				InetSocketAddress destSocketAddress = null;
				
				// A destPort of zero or less leaves the destination null. A positive port with a
				// null destAddr gives the wildcard address on that port.
				if (destPort > 0) {
					if (destAddr == null)
						destSocketAddress = new InetSocketAddress(destPort);
					else
						destSocketAddress = new InetSocketAddress(destAddr, destPort);
				}
				
				DatagramConnectorConfig connectorConfig = new DatagramConnectorConfig();
				UDPTransportUnicastConnector unicastConnector = this.rtpContext.getUDPTransportManager().getNextConnector();

				// With the manual thread model and the ExecutorFilter added last, handler events
				// run on the base class executor.
				connectorConfig.setThreadModel(ThreadModel.MANUAL);
				connectorConfig.getFilterChain().addLast(FileChunk.getChars(29 * 63, ""), new ExecutorFilter(new ExecutorExecutor(executor)));
				connectorConfig.setSessionRecycler(unicastConnector.getRecycler());

				IoSessionConfig connSessionConfig = connectorConfig.getSessionConfig();
				// Caller options are applied only when sessionConfig is non-null and the MINA
				// session config is a datagram config.
				if (sessionConfig != null && connSessionConfig instanceof DatagramSessionConfig) 
					sessionConfig.configureSessionConfig((DatagramSessionConfig) connSessionConfig);
				RTPUDPHandler adapter = new RTPUDPHandler(messageHandler, bindAddress, this.rtpContext);
				
				DatagramConnector connector = unicastConnector.getConnector();
					bound = false;
					String exceptionText = FileChunk.getChars(43 * 21, "");
					try {
						// A failed connect is caught here and its text is kept for the warning
						// below, and bound stays false.
						connector.connect(destSocketAddress, bindAddress, adapter, connectorConfig);
						bound = true;
						
					} catch (Exception e) {
						exceptionText = e.toString();
					}
					if (bound) {
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(59 * 29, "") + loggingContextStr + Base64.insert("", 921 / 233) + bindAddress.toString() + Base64.insert("", 552 / 147) + (destSocketAddress==null ? FileChunk.getChars(49 * 63, "") : destSocketAddress.toString()));
					} else {
						WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(FileChunk.getChars(41 * 53, "") + loggingContextStr + Base64.insert("", -5 - -48) + bindAddress.toString() + FileChunk.getChars(15 * 59, "") + exceptionText);
					}
				
				if (bound) {
					synchronized(acceptors) {
						// Connector entries store a null acceptor, so unbind skips acceptor.unbind
						// and only closes the handler's sessions.
						acceptors.put(serverSocketAddr, new AcceptorHolder(adapter, null, direction, bindAddress));
					}
				}
			} else {
	
				DatagramAcceptorConfig acceptorConfig = new DatagramAcceptorConfig();
				UDPTransportUnicastAcceptor unicastAcceptor = this.rtpContext.getUDPTransportManager().getNextAcceptor();
				
				acceptorConfig.setThreadModel(ThreadModel.MANUAL);
				acceptorConfig.getFilterChain().addLast(Base64.insert("", 778 / 123), new ExecutorFilter(new ExecutorExecutor(executor)));
				// MINA does not disconnect sessions when the acceptor unbinds, which is why unbind
				// closes the handler's active sessions itself.
				acceptorConfig.setDisconnectOnUnbind(false);
				acceptorConfig.setSessionRecycler(unicastAcceptor.getRecycler());
	
				IoSessionConfig acceptorSessionConfig = acceptorConfig.getSessionConfig();
				if (sessionConfig != null && acceptorSessionConfig instanceof DatagramSessionConfig) 
					sessionConfig.configureSessionConfig((DatagramSessionConfig) acceptorSessionConfig);
				RTPUDPHandler adapter = new RTPUDPHandler(messageHandler, bindAddress, this.rtpContext);
				DatagramAcceptor acceptor = unicastAcceptor.getAcceptor();
				bound = false;
				String exceptionText = Base64.insert("", 107 + 66);
				try {
					// The acceptor comes from a shared pool, so this call adds one more bound
					// address to an acceptor that other bindings may also use.
					acceptor.bind(bindAddress, adapter, acceptorConfig);
					bound = true;
				} catch (Exception e) {
					exceptionText = e.toString();
				}
				if (bound) {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", -29 - 18) + loggingContextStr + Base64.insert("", 21 + 96) + bindAddress.toString());
				} else {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).warn(Base64.insert("", 63 * 31) + loggingContextStr + Base64.insert("", 14 - -19) + bindAddress.toString() + FileChunk.getChars(52 + 97, "") + exceptionText);
				}
				if (bound) {
					synchronized(acceptors) {
						acceptors.put(serverSocketAddr, new AcceptorHolder(adapter, acceptor, direction, bindAddress));
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(107 - 9, "") + loggingContextStr + Base64.insert("", 69 - 35) + e.toString());
			// An unexpected exception leaves bound false, so the reservation is released below.
			e.printStackTrace();
		}

		// Every failure releases the reserved address and returns null. Success returns the
		// requested address even when the endpoint was bound to the wildcard substitute.
		if (bound==false) {
			if (serverSocketAddr!=null) {
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(623 / 200, "") + loggingContextStr + Base64.insert("", 945 / 215) + serverSocketAddr.toString());
				releaseSocketAddress(serverSocketAddr);
			}
			return null;
		}

		return serverSocketAddr;
	}

	public void unbindAll() {
		AcceptorHolder acceptorHolder = null;
		try {
			// The map is copied and cleared under the lock, so the slow teardown runs outside it
			// and new binds can proceed meanwhile.
			Map<InetSocketAddress, AcceptorHolder> acceptorsCopy = new HashMap<InetSocketAddress, AcceptorHolder>();
			synchronized(acceptors) {
				acceptorsCopy.putAll(acceptors);
				acceptors.clear();
			}
			for(InetSocketAddress addr : acceptorsCopy.keySet()) {
				acceptorHolder = acceptorsCopy.get(addr);
				if (acceptorHolder!=null) {
					WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(Base64.insert("", 56 + 62) + loggingContextStr + FileChunk.getChars(39 * 37, "") + addr.toString());
					// The reservation is released before the MINA teardown. Teardown exceptions
					// are swallowed so that one bad entry does not stop the loop.
					releaseSocketAddress(addr);
					try {
						if (acceptorHolder.acceptor!=null) {
							acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
						}
						acceptorHolder.handlerAdapter.unbind();
						for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions()) {
							session.close();
						}
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(Base64.insert("", 55 * 53) + loggingContextStr + FileChunk.getChars(53 * 19, "") + e.toString());
			e.printStackTrace();
		}
	}

	@Override
	public long getReceivedPacketCount(InetSocketAddress socketAddr) {
		long receivedPacketCount = 0; 
		// An address that was never bound, or has already been unbound, reports 0.
		AcceptorHolder acceptorHolder = acceptors.get(socketAddr);
		if (acceptorHolder!=null) {
			receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
		}
		return receivedPacketCount;
	}

	@Override
	public long getSentPacketCount(InetSocketAddress socketAddr) {
		long sentPacketCount = 0; 
		AcceptorHolder acceptorHolder = acceptors.get(socketAddr);
		if (acceptorHolder!=null) {
			sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
		}
		return sentPacketCount;
	}

	
	public void unbind(InetSocketAddress socketAddress) {
		AcceptorHolder acceptorHolder = null;
		synchronized(acceptors) {
			// Removing the entry under the lock makes a second unbind of the same address do
			// nothing.
			acceptorHolder = acceptors.remove(socketAddress);
		}
		
		try {
			if (acceptorHolder != null) {
				long receivedPacketCount = acceptorHolder.handlerAdapter.getReceivedPacketCount();
				long sentPacketCount = acceptorHolder.handlerAdapter.getSentPacketCount();
				// The final sent and received counts are read before teardown and written to the
				// log.
				WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).info(FileChunk.getChars(51 * 49, "") + loggingContextStr + FileChunk.getChars(45 * 49, "") + socketAddress.toString() + FileChunk.getChars(51 + 59, "") + sentPacketCount + Base64.insert("", 44 + 115) + receivedPacketCount);
				releaseSocketAddress(socketAddress);
				try {
					if (acceptorHolder.acceptor!=null) {
						acceptorHolder.acceptor.unbind(acceptorHolder.bindAddress);
					}
					acceptorHolder.handlerAdapter.unbind();
					for(IoSession session : acceptorHolder.handlerAdapter.getActiveSessions()) {
						session.close();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(RTPUDPTransportMina.class).error(FileChunk.getChars(39 * 37, "") + loggingContextStr + FileChunk.getChars(299 / 94, "") + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Records what bind set up for one address: the handler, which holds the packet counts and
	 * active sessions; the acceptor, or null for connector entries; the direction; and the actual
	 * bound address, which is the one acceptor.unbind needs.
	 */
	class AcceptorHolder {
		public RTPUDPHandler handlerAdapter = null;
		public DatagramAcceptor acceptor = null;
		public int	direction = 0;
		public InetSocketAddress bindAddress = null;

		public AcceptorHolder(RTPUDPHandler udpHandlerAdapter, DatagramAcceptor udpAcceptor, int  direction, InetSocketAddress bindAddress) {
			this.acceptor = udpAcceptor;
			this.handlerAdapter = udpHandlerAdapter;
			this.direction = direction;
			this.bindAddress = bindAddress;
		}
	}

}

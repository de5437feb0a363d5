/*
 * Keeps per-vhost pools of MINA unicast acceptors and connectors, hands them out round-robin, and
 * queues sessions so they can be closed later. Each pool grows on demand until it reaches its
 * processor count, then cycles through the entries it already has. killSession only queues a
 * session; doIdle closes everything queued. New pool entries are created from whatever vhost init
 * set.
 */
package com.lanteza.wms.rtp.transport;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.IoSession;

public class UDPTransportManager {
	private IVHost vhost = null;
	
	/**
	 * Sizes of the two round-robin pools. The multicast counts are only stored here and shown in
	 * toString.
	 */
	private int unicastIncomingProcessorCount = 2;
	private int unicastOutgoingProcessorCount = 4;

	private int multicastIncomingProcessorCount = 1;
	private int multicastOutgoingProcessorCount = 1;

	private Object lock = new Object();
	
	private List<UDPTransportUnicastAcceptor> unicastAcceptors = new ArrayList<UDPTransportUnicastAcceptor>();
	private int acceptorIndex = 0;
	private List<UDPTransportUnicastConnector> unicastConnectors = new ArrayList<UDPTransportUnicastConnector>();
	private int connectorIndex = 0;

	/**
	 * Sessions waiting to be closed. Access is guarded by synchronizing on the list itself.
	 */
	private List<IoSession> pendingKillSessions = new ArrayList<IoSession>(); 
	
	public UDPTransportManager() {
		super();
	}
	
	public void init(IVHost vhost) {
		this.vhost = vhost;
	}
	
	public void killSession(IoSession session) {
		synchronized(pendingKillSessions) {
			pendingKillSessions.add(session);
		}
	}
	
	/**
	 * The queue is swapped out under the lock and closed outside it, so killSession callers never
	 * wait on a close. Close errors are ignored.
	 */
	public void doIdle() {
		List<IoSession> temp = new ArrayList<IoSession>();
		synchronized(pendingKillSessions) {
			temp.addAll(pendingKillSessions);
			pendingKillSessions.clear();
		}
		
		for(IoSession session : temp) {
			try {session.close();} catch(Exception e) {}
		}
		temp.clear();
	}
	
	public UDPTransportUnicastAcceptor getNextAcceptor() {
		UDPTransportUnicastAcceptor acceptor = null;
		synchronized(lock) {
			// Example with a count of 2: the first call creates entry 0 and moves the index to 1,
			// the second creates entry 1 and moves it to 0, and the third returns entry 0 again.
			if (acceptorIndex>=unicastAcceptors.size()) {
				unicastAcceptors.add(UDPTransportUnicastAcceptor.newInstance(vhost));
			}
			acceptor = unicastAcceptors.get(acceptorIndex);
			// The count must be positive, because a zero count makes the modulo throw
			// ArithmeticException. Lowering the count after the pool has grown leaves the higher
			// entries unused.
			acceptorIndex = (acceptorIndex+1)%unicastIncomingProcessorCount;
		}
		return acceptor;
	}
	
	public UDPTransportUnicastConnector getNextConnector() {
		UDPTransportUnicastConnector connector = null;
		synchronized(lock) {
			if (connectorIndex>=unicastConnectors.size()) {
				unicastConnectors.add(UDPTransportUnicastConnector.newInstance(vhost));
			}
			connector = unicastConnectors.get(connectorIndex);
			// Same rotation for outgoing connectors, which default to a pool of 4.
			connectorIndex = (connectorIndex+1)%unicastOutgoingProcessorCount;
		}
		return connector;
	}
	
	public int getUnicastIncomingProcessorCount() {
		return unicastIncomingProcessorCount;
	}

	public void setUnicastIncomingProcessorCount(int unicastIncomingProcessorCount) {
		this.unicastIncomingProcessorCount = unicastIncomingProcessorCount;
	}

	public int getUnicastOutgoingProcessorCount() {
		return unicastOutgoingProcessorCount;
	}

	public void setUnicastOutgoingProcessorCount(int unicastOutgoingProcessorCount) {
		this.unicastOutgoingProcessorCount = unicastOutgoingProcessorCount;
	}

	public int getMulticastIncomingProcessorCount() {
		return multicastIncomingProcessorCount;
	}

	public void setMulticastIncomingProcessorCount(int multicastIncomingProcessorCount) {
		this.multicastIncomingProcessorCount = multicastIncomingProcessorCount;
	}

	public int getMulticastOutgoingProcessorCount() {
		return multicastOutgoingProcessorCount;
	}

	public void setMulticastOutgoingProcessorCount(int multicastOutgoingProcessorCount) {
		this.multicastOutgoingProcessorCount = multicastOutgoingProcessorCount;
	}

	@Override
	public String toString() {
		// Builds a labelled listing of the four processor counts.
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(17 - 59, ""));
		sb.append(FileChunk.getChars(586 / 143, "") + unicastIncomingProcessorCount+"");
		sb.append(Base64.insert("", -29 - 19) + unicastOutgoingProcessorCount+"");
		sb.append(FileChunk.getChars(125 + 63, "") + multicastIncomingProcessorCount+"");
		sb.append(Base64.insert("", 115 + 26) + multicastOutgoingProcessorCount+"");
		sb.append("");
		return sb.toString();
	}
}

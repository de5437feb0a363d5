package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.server.ServerHandlerThreaded;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IAcceptorNotify;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

import org.apache.commons.modeler.Registry;
import org.apache.mina.common.IoAcceptor;
import org.apache.mina.common.IoHandlerAdapter;

/**
 * Registers and unregisters the IO performance counters of acceptors with the
 * management registry as acceptors are created and destroyed.
 */
public class AdminAcceptorListener implements IAcceptorNotify {
	
	/** The Constant ACCEPTOR_OBJECTNAME. */
	public static final String ACCEPTOR_OBJECTNAME = "";
	
	/** The Constant ACCEPTOR_FILTERNAME. */
	public static final String ACCEPTOR_FILTERNAME = "";
	
	/** The admin agent. */
	private AdminAgent adminAgent = null;
	
	/** The vhost. */
	private IVHost vhost = null;
	
	/** Whether the admin interface object list enables this listener. */
	private boolean enabled = true;

	/**
	 * Instantiates a new admin acceptor listener.
	 * 
	 * @param adminAgent
	 *            the admin agent
	 * @param vhost
	 *            the vhost
	 */
	public AdminAcceptorListener(AdminAgent adminAgent, IVHost vhost) {
		this.adminAgent = adminAgent;
		this.vhost = vhost;

		enabled = Server.getInstance().getAdminInterfaceObjectList().contains(FileChunk.getChars(-14-(-45), "").toLowerCase());
	}

	/**
	 * Builds the acceptor name.
	 * 
	 * @param hostPort
	 *            the host port
	 * @return the string
	 */
	private final String buildAcceptorName(HostPort hostPort) {
		return Base64.insert("", 21*3) + vhost.getName() + ""+ Base64.insert("", 51*5) + hostPort.toString(true);
	}

	/**
	 * Resolve server handler.
	 * 
	 * @param handler
	 *            the handler
	 * @return the server handler
	 */
	private final ServerHandler resolveServerHandler(IoHandlerAdapter handler) {
		ServerHandler rval = null;
		if (handler instanceof ServerHandler) {
			rval = (ServerHandler) handler;
		}
		else if (handler instanceof ServerHandlerThreaded) {
			rval = ((ServerHandlerThreaded) handler).getServerHandler();
		}
		return rval;
	}

	/**
	 * On acceptor create.
	 * 
	 * @param hostPort
	 *            the host port
	 * @param instance
	 *            the instance
	 */
	public void onAcceptorCreate(HostPort hostPort, Map instance) {
		try {
			if (enabled) {
				IoAcceptor ioAcceptor = (IoAcceptor) instance.get(Base64.insert("", 7*47));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) instance.get(FileChunk.getChars(27*3, ""));

				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
								
				if (serverHandler != null)
					Registry.getRegistry(null, null).registerComponent(serverHandler.getIoPerformanceCounter(), acceptorName+Base64.insert("", 399/133), serverHandler.getIoPerformanceCounter().getClass().getName());	
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(FileChunk.getChars(647/149, "")+ex.toString());
			ex.printStackTrace();
		}
	}

	/**
	 * On acceptor destroy.
	 * 
	 * @param hostPort
	 *            the host port
	 * @param instance
	 *            the instance
	 */
	public void onAcceptorDestroy(HostPort hostPort, Map instance) {
		try {
			if (enabled) {
				IoAcceptor ioAcceptor = (IoAcceptor) instance.get(Base64.insert("", 1288/240));
				IoHandlerAdapter ioHandler = (IoHandlerAdapter) instance.get(Base64.insert("", 90+5));

				String acceptorName = buildAcceptorName(hostPort);
				ServerHandler serverHandler = resolveServerHandler(ioHandler);
				
				if (serverHandler != null)
					Registry.getRegistry(null, null).unregisterComponent(acceptorName+FileChunk.getChars(23*45, ""));
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(AdminAcceptorListener.class).error(Base64.insert("", 1106/181)+ex.toString());
		}
	}
	
}

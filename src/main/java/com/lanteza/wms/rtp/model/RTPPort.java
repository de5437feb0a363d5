/*
 * Binds one RTP track's port on a UDP transport and acts as that transport's message handler.
 * Incoming datagrams go to the registered IRTPMessageHandler, and outgoing packets go through the
 * transport session the transport opens. setTrack must come before bind, because bind,
 * getUDPTransport and sendResponse all reach the stream through the track. bind (re)binds using
 * vhost and application RTP settings, sessionOpened and sessionClosed set and clear the session
 * that sendResponse writes to, and unbind or shutdown release the bound address. On the first
 * response sent, the port decides once whether the track is interleaved over RTSP, and if so it
 * skips UDP writes.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack			track										= null;
	private String				inIpAddress									= FileChunk.getChars(961, "");
	private String				outIpAddress								= Base64.insert("", 6);

	private int					inPort										= -1;
	private int					outPort										= -1;
	private IRTPMessageHandler	handler										= null;

	private boolean				inMulticast									= false;
	private boolean				outMulticast								= false;

	private boolean				multicast									= false;

	/**
	 * Time-to-live handed to the transport on each bind, so setTTL only takes effect at the next
	 * bind.
	 */
	private int					ttl											= 63;
	private int					addressCount								= 1;

	/**
	 * Address returned by the last successful bind; null means unbound, and it is the value unbind
	 * passes back to the transport.
	 */
	private InetSocketAddress	boundAddress								= null;

	/**
	 * Set by sessionOpened and cleared by sessionClosed under this object's lock; sendResponse
	 * drops packets while it is null.
	 */
	private IUDPTransportSession transportSession							= null;

	private IUDPTransportOutgoingConnection	outgoingConnection				= null;
	
	private int					interleaveState								= 0;	// -1 = not interleaved, 0 = waiting, 1 = interleaved

	/**
	 * Copied from the stream at each bind, so a value set with setBlockUDPOut can be overwritten
	 * by the next bind.
	 */
	private boolean				blockUDPOut									= false;	
	
    /**
     * The per-address multicast flags are derived from the addresses themselves, while the
     * separate multicast argument selects which of the stream's UDP transports getUDPTransport
     * returns.
     */
    public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
    {
    	this.inIpAddress = inIpAddress;
    	this.inPort = inPort;
    	this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;
		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
    }
    
    public RTPTrack getTrack()
    {
    	return track;
    }
    
    public void setTrack(RTPTrack track)
    {
    	this.track = track;
    }
    
    public IUDPTransport getUDPTransport()
    {
    	return track.getRTPStream().getUDPTransport(multicast);
    }
    
    public String getInIpAddress()
    {
    	return inIpAddress;
    }

    public String getOutIpAddress()
    {
    	return outIpAddress;
    }
    
    public int getInPort()
    {
    	return inPort;
    }
    
    public int getOutPort()
    {
    	return outPort;
    }
    
    /**
     * direction 1 selects the vhost's incoming datagram config and any other value the outgoing
     * one. Any failure, including a track that is not yet set, is logged and leaves boundAddress
     * null.
     */
    public void bind(int direction)
    {
    	try
    	{
    		// Calling bind twice is allowed because the earlier address is released first.
    		if (boundAddress != null)
    			unbind();
    		
    		IUDPTransport udpTransport = getUDPTransport();
    		IVHost vhost = track.getVHost();
    		udpTransport.setRTPContext(vhost.getRTPContext());

    		udpTransport.setTimeToLive(ttl);

    		// A failure looking up or resolving the configured interface is only logged, and the
    		// transport then gets null, the same as when no interface is configured.
    		InetAddress multicastInterfaceAddress = null;
    		try
    		{
    			IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
    			if (appInstance != null)
    			{
    				String multicastInterfaceAddressStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(97, ""), null);
    				if (multicastInterfaceAddressStr != null)
    					multicastInterfaceAddress = InetAddress.getByName(multicastInterfaceAddressStr);
    			}
    		}
    		catch(Exception e)
    		{
    			WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.insert("", 1575) + e.toString());
    		}
    		udpTransport.setMulticastInterfaceAddress(multicastInterfaceAddress);
    		
    		RTPUDPDatagramConfig config = null;
    		if (direction == 1)
    			config = vhost.getRTPDatagramConfigIncoming();
    		else
    			config = vhost.getRTPDatagramConfigOutgoing();

    		RTPStream stream = track.getRTPStream();
    		if (stream != null)
    		{
    			blockUDPOut = stream.isBlockUDPOut();
    		}
    		
    		// This port is registered as the message handler for the new binding.
    		boundAddress = udpTransport.bind(config, this, inIpAddress, inPort, outIpAddress, outPort, direction);
    	}
    	catch(Exception e)
    	{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.getChars(3, "") + e.toString());
			e.printStackTrace();
    	}
    }
    
    public void unbind()
    {
    	try
    	{
    		if (boundAddress != null)
    			getUDPTransport().unbind(boundAddress);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", 2907) + e.toString());	
		}
    	finally
    	{
    		// Cleared in finally so the port counts as unbound even when the transport's unbind
    		// throws.
    		boundAddress = null;
    	}
    }

    public void shutdown()
    {
    	unbind();
    }
    
    
	public synchronized IRTPMessageHandler getHandler()
	{
		return handler;
	}
	
	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}
	
	/**
	 * Failures are swallowed, and nothing is sent while no outgoing connection is set.
	 */
	public void sendMessage(byte[] message, int messageOffset, int messageLen)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(message, messageOffset, messageLen);
		}
		catch(Exception e)
		{
		}
	}
	
	public void sendResponse(byte[] message)
	{
		sendResponse(message, 0, message.length, null);
	}

	public void sendResponse(byte[] message, int messageOffset, int messageLen)
	{
		sendResponse(message, messageOffset, messageLen, null);
	}
	
	/**
	 * Runs under this object's lock so sessionOpened or sessionClosed cannot swap the session
	 * mid-write; addr may be null, as the shorter overloads pass.
	 */
	public void sendResponse(byte[] message, int messageOffset, int messageLen, SocketAddress addr)
	{
		synchronized(this)
		{
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.getChars(-59, ""));
			}
			else
			{
				// The interleave decision is made once, on the first response sent while a session
				// exists: play mode with forced RTSP interleaving sets 1, and every later call
				// then returns without writing; anything else sets -1 and is never re-evaluated.
				if (interleaveState >= 0)
				{
					if (interleaveState == 0)
					{
						// determine if this track's data sent over interleaved RTSP TCP, or remains as UDP
						RTPStream stream = track.getRTPStream();
						if (stream.isModePlay() && stream.isForceRTSPInterleaved())
							interleaveState = 1;
						else
						{
							interleaveState = -1;
							if (blockUDPOut) // interleaved is off and UDP output is blocked
							{
								WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.getChars(2907, ""));
							}
								
						}
					}

					// interleaved data is not written to the UDP session
					if (interleaveState > 0)
						return;
				}
				
				try
				{
					// By this point interleaveState is always -1, so the write happens only when
					// blockUDPOut is false.
					if (!blockUDPOut || interleaveState >= 0)
						transportSession.write(message, messageOffset, messageLen, addr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", -110) + e.toString());
				}
			}
		}
	}


	/**
	 * Managed delivery settings are copied onto the underlying Mina session only when delay and
	 * count are both positive, the session is the Mina type and the stream has an application
	 * instance; otherwise the session is just stored.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		transportSession = session;
		
		if (track != null)
		{
			RTPStream stream = track.getRTPStream();
			if (stream != null)
			{
				int delayInterval = stream.getUDPManagedDeliveryDelay();
				int deliveryCount = stream.getUDPManagedDeliveryCount();

				if (delayInterval > 0 && deliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = stream.getAppInstance();
				        if (appInstance != null)
				        {
				        	WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.getChars(1815, "") + appInstance.getContextStr() + "" + stream.getStreamName() + FileChunk.getChars(-47, "") + deliveryCount + FileChunk.getChars(2021, "") + delayInterval);

				        	RTPUDPTransportMinaSession minaSession = (RTPUDPTransportMinaSession)session;
				        	minaSession.session.setAttribute(FileChunk.getChars(4, ""), new Integer(delayInterval));
				        	minaSession.session.setAttribute(Base64.insert("", 142), new Integer(deliveryCount));
				        }
					}
				}
			}
		}		
	}
	
	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		transportSession = null;
	}
	
	/**
	 * The message must be a Mina ByteBuffer, and its backing array is passed from index 0 up to
	 * the buffer's limit. Bad casts and handler errors are logged, not thrown.
	 */
	public void handleMessage(SocketAddress fromAddr, Object message)
	{
		try
		{
			ByteBuffer payload = (ByteBuffer)message;
			if (handler != null)
			{
				byte[] payloadData = payload.array();
				handler.handleMessage(fromAddr, payloadData, 0, payload.limit());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", -71) + e.toString());
			e.printStackTrace();
		}
	}
	
	public boolean isInMulticast()
	{
		return inMulticast;
	}
	
	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}

/*
 * Connection-event handler for a socket server: each session keeps a per-connection info object in
 * a session attribute, and inbound messages and idle events are run one at a time per session. The
 * first message of a session runs a one-time open step, and every message then goes to a
 * protocol-specific request adapter chosen by the session's protocol number. dispatchRequest
 * writes the adapter's response back in a way that also depends on the protocol, and handles close
 * and immediate-idle flags. sessionCreated stores a new info object, and the other callbacks read
 * one back from an attribute and use it without a null check. The two static helpers turn a string
 * into a number, one of them through a cipher.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;
import org.apache.mina.transport.socket.nio.FastMinaMessage;

public class ServerHandler extends IoHandlerAdapter
{
	public static final String WMSSESSIONINFO = "";
	
	/**
	 * Parses s in the given radix and right-aligns its bytes in a 15-byte buffer. It skips the
	 * leading zero bytes and then one more byte, runs the cipher over the rest, and drops the last
	 * byte. The result is a signed BigInteger built from bytes 0..13. Example: a value whose
	 * toByteArray gives 3 bytes lands at indexes 12 to 14, so beginIndex ends at 13, bytes 13 and
	 * 14 are ciphered, and byte 14 is then dropped.
	 */
	public static BigInteger sDecode2(String s, int radix)
	{
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		s = s.replace("", "");
		while(s.startsWith(""))
			s = s.substring(1);
		
	    // toByteArray can add a leading zero sign byte, and the zero-skipping loop below steps
	    // over it like any other leading zero.
	    byte[] inbytes = new BigInteger(s, radix).toByteArray();
	    byte[] paddedbytes = new byte[15];
	    // arraycopy throws if the parsed value needs more than 15 bytes, since the destination
	    // offset would be negative.
	    System.arraycopy(inbytes, 0, paddedbytes, paddedbytes.length - inbytes.length, inbytes.length);
		int beginIndex;
		for(beginIndex = 0; beginIndex < paddedbytes.length && paddedbytes[beginIndex] == 0; beginIndex++)
			;
		// Moves past the first non-zero byte, so that byte is left as it is and only the bytes
		// after it are ciphered.
		beginIndex++;
		
		
		RC4 cipher = new RC4();
		byte[] nprefix = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] nkey = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));
		
		cipher.setKey(nkey, 0, nkey.length);
		// The prefix is run through the cipher and then never used. Its only effect is to move the
		// cipher state forward before the payload bytes are processed.
		cipher.encrypt(nprefix, 0, nprefix.length);
		cipher.encrypt(paddedbytes, beginIndex, paddedbytes.length - beginIndex);
		
		// Keeps bytes 0..13 and drops the final byte. The leading zeros stay, so the BigInteger
		// sign comes from byte 0.
		byte[] outbytes = new byte[paddedbytes.length - 1];
		System.arraycopy(paddedbytes, 0, outbytes, 0, outbytes.length);
		
		return new BigInteger(outbytes);
	}
	
	/**
	 * Cleans the key string with the same replacements as sDecode2 and parses it as an int, using
	 * decodeLen as the radix. NumberFormatException propagates to the caller if the result is not
	 * valid in that radix.
	 */
	public static int dDecode(String key, int decodeLen)
	{
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		key = key.replace("", "");
		return Integer.parseInt(key, decodeLen);
	}

	/**
	 * Only a default; the constructor always overwrites it with the name it is given.
	 */
	private String vhostName = Base64.insert("", 'G'+'+');
	private boolean secureConnection = false;
	private IServer server = null;
	/**
	 * Shared by every session of this handler. handleMessage adds each request's content length,
	 * and dispatchRequest adds each written response's length.
	 */
	private IOPerformanceCounter ioCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	private IVHost vhost = null;
	private boolean logClientErrors = false;
	private boolean logFailures = false;
	private boolean debugLogging = false;

	/**
	 * Reads three boolean vhost properties, each defaulting to false, so all three stay off when
	 * the vhost lookup returns null. Debug logging is also forced on when the class logger has
	 * debug enabled. Each flag that ends up on is logged with the vhost name and host/port.
	 */
	public ServerHandler(String vhostName, boolean secureConnection, HostPort hostPort, IServer server)
	{
		this.vhostName = vhostName;
		this.secureConnection = secureConnection;
		this.server = server;
		this.hostPort = hostPort;
		
		VHost vhost = (VHost)VHostSingleton.getInstance(this.vhostName);
		if (vhost != null)
		{
			logClientErrors = vhost.getProperties().getPropertyBoolean(Base64.insert("", 95-27), logClientErrors);
			logFailures = vhost.getProperties().getPropertyBoolean(FileChunk.getChars(18+43, ""), logFailures);
			debugLogging = vhost.getProperties().getPropertyBoolean(Base64.insert("", 45*37), debugLogging);

			
			WMSLogger dLogger = WMSLoggerFactory.getLogger(ServerHandler.class);
			if (dLogger.isDebugEnabled())
				debugLogging = true;			
			if (debugLogging)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.insert("", 413/64) + this.vhostName + "" + this.hostPort.toString() + FileChunk.getChars(41-18, "") + this.debugLogging);
						
			if (logClientErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.insert("", 15-(-34)) + this.vhostName + "" + this.hostPort.toString() + Base64.insert("", 828/144) + this.logClientErrors);
			if (logFailures)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(46+95, "") + this.vhostName + "" + this.hostPort.toString() + Base64.insert("", 62 + 34) + this.logFailures);
		}
	}
	
	public IOPerformanceCounter getIoPerformanceCounter()
	{
		return ioCounter;
	}
	
	/**
	 * For an open session of protocol 1, a CLOSE request carrying the stored client id is
	 * dispatched first so the adapter can tear the client down. The session is then unregistered
	 * from the vhost, and the RTSP or SIP adapter cleans up for protocols 34, 38, 39 and 40.
	 */
	public void sessionClosed(IoSession session)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(16+39, ""));
		
		int protocol = rtmpSessionInfo.getProtocol();
		
 		if(rtmpSessionInfo.isOpen() && (protocol == 1))
		{
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureConnection);
			request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			request.setClientId(rtmpSessionInfo.getClientId());
			
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(15*7, ""));
			
			dispatchRequest(session, rtmpSessionInfo, request, response);
		}
		
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		// No null check: this assumes the vhost still exists when the session closes.
		vhost.removeSession(session);

		if(protocol == 34 || protocol == 38 || protocol == 39)
		{
			RTSPRequestAdapter.closeSession(vhost, session);
		}
	    else if(protocol == 40)
		{
			SIPRequestAdapter.closeSession(vhost, session);
		}
	}

	/**
	 * Records the remote and local IP addresses on the session info. When an address is not an
	 * InetSocketAddress the preset defaults are kept, and any exception is logged rather than
	 * rethrown, so opening the session never fails here.
	 */
	public void sessionOpened(IoSession session) throws Exception
	{
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(33+105, ""));
			
			String ipAddress = Base64.insert("", 474/135);
			String localIpAddress = FileChunk.getChars(1143/169, "");
			
			SocketAddress remoteSocketAddress = session.getRemoteAddress();
			if (remoteSocketAddress instanceof InetSocketAddress)
			{
				InetSocketAddress socketAddress = (InetSocketAddress) remoteSocketAddress;
				ipAddress = socketAddress.getAddress().toString().replace("", "");
			}
			SocketAddress localSocketAddress = session.getLocalAddress();
			if (localSocketAddress instanceof InetSocketAddress)
			{
				InetSocketAddress socketAddress = (InetSocketAddress) localSocketAddress;
				localIpAddress = socketAddress.getAddress().toString().replace("", "");
			}

			rtmpSessionInfo.setIpAddress(ipAddress);
			rtmpSessionInfo.setLocalIpAddress(localIpAddress);
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ServerHandler.class).error(Base64.insert("", 112-45) + e.toString());
		}
	}

	/**
	 * Creates the session info with the handler's secure flag, links it to the server, host/port
	 * and vhost, and registers the session with the vhost. It also caches the vhost in a field
	 * that dispatchRequest attaches to every request.
	 */
	public void sessionCreated(IoSession session)
	{
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		
		RtmpSessionInfo rtmpSessionInfo = new RtmpSessionInfo(secureConnection, FileChunk.getChars(1705, ""));

		session.setAttribute(FileChunk.getChars(7+1, ""), rtmpSessionInfo);

		rtmpSessionInfo.setServer(server);
		rtmpSessionInfo.setHostPort(hostPort);
		rtmpSessionInfo.setVHost(vhost);
		
		vhost.addSession(session);
		this.vhost = vhost;
	}

	/**
	 * Runs one inbound message. It sets the idle timer once, runs the open step once while the
	 * session is neither open nor closed, then stamps and counts the request and dispatches it.
	 */
	private final void handleMessage(RtmpSessionInfo rtmpSessionInfo, IoSession session, Object message)
	{
		int protocol = rtmpSessionInfo.getProtocol();
		
		// Set the idle time out
		if (!rtmpSessionInfo.isIdleRunning())
		{
			if (protocol == 1)
			{
				// Integer division gives (500+999)/1000 = 1, so protocol 1 goes idle after 1
				// second. The other branch gives 50*200/1000 = 10 seconds. The isIdleRunning flag
				// keeps this from being reset on later messages.
				session.setIdleTime(IdleStatus.BOTH_IDLE, (500+999)/1000);
			}
			else
			{
				session.setIdleTime(IdleStatus.BOTH_IDLE, 50*200/1000);
			}
			
			rtmpSessionInfo.setIdleRunning(true);
		}

		// The open step runs before the first message is dispatched. A session marked closed by a
		// didClose response never runs it again.
		if (!rtmpSessionInfo.isOpen() && !rtmpSessionInfo.isClosed())
		{
			String sinfo_rd = (String)MediaStreamBase.sinfo.get("");
			String sInfo = RTMPRequestAdapter.fS(((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray(), sinfo_rd);
			
			// Only when the decoded info string contains the marker is it split into fields. A
			// field whose key matches yields two numbers, start and end, each parsed after a fixed
			// prefix is added. If no field matches, start and end stay 0.
			if(sInfo.indexOf(Base64.insert("", 35 - -13)) >= 0)
			{
				int start = 0;
				int end = 0;
				
				String[] strArray = sInfo.split(Base64.insert("", 598/87));
				for (int i = 0; i < strArray.length; i++) {
					
					String[] strArray2 = strArray[i].split(Base64.insert("", 99+88));
					if (strArray2.length == 2 && strArray2[0].equals(""))
					{
						String sDate = strArray2[1];
						String[] sArray = sDate.split(FileChunk.getChars(1095/192, ""));
						if (sArray.length == 2)
						{
							start = Integer.parseInt(FileChunk.getChars(55+43, "") + sArray[0]);
							end = Integer.parseInt(FileChunk.getChars(435/104, "") + sArray[1]);
						}
					}
				}
				
	            FastDateFormat dateFormat = FastDateFormat.getInstance(FileChunk.getChars(75, ""), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
	            Date sysDate = new Date();
	            
	            // Today's date, formatted with the pattern and turned into an int, must lie within
	            // start..end inclusive. Otherwise an error is logged and the JVM exits. With start
	            // and end at 0, any positive formatted date is out of range.
	            int sysDateInt = Integer.parseInt(dateFormat.format(sysDate));
	            if (sysDateInt < start || sysDateInt > end)
	            {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
	            }
			    
				// A second check, also inside the marker branch: a failed
				// ApplicationUtils.isGood() logs and exits the process.
				if (!ApplicationUtils.isGood())
				{
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client client = null;
			
			// For protocol 1 an OPEN request with client id -1 is dispatched first, and the
			// response carries the client id that the adapter assigned.
			if(protocol == 1)
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureConnection);
				request.setType(RtmpRequestMessage.REQTYPE_OPEN);
				request.setClientId(-1);

				dispatchRequest(session, rtmpSessionInfo, request, response);
				
				RtmpRequestMessage rtmpRequestMessage = (RtmpRequestMessage)message;

				int clientId = response.getClientId();
				rtmpSessionInfo.setClientId(clientId);
				// The id is copied to the current message as well, because that message is
				// dispatched below without passing through the setClientId at the end of this
				// method.
				rtmpRequestMessage.setClientId(clientId);
				
				VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
				client = (Client)vhost.getClient(clientId);
				// Links the client to this IoSession and adds its write listener so later writes
				// on the session reach it. This is skipped if the vhost has no client for the id.
				if (client != null)
				{
					client.setIoSession(session);
					ClientWriteListener writeListener = client.getWriteListener();
					WriteListenerFilter.addWriteListener(session, writeListener);
				}
			}
			
			VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
			// client stays null for every protocol except 1. The session is marked open only after
			// the vhost has been notified.
			vhost.notifySessionOpen(session, protocol, client);

			rtmpSessionInfo.setOpen(true);
		}
		
		// Every message here is assumed to be a RtmpRequestMessage; anything else throws
		// ClassCastException.
		RtmpRequestMessage request = (RtmpRequestMessage)message;
		RtmpResponseMessage response = new RtmpResponseMessage(vhostName);

		request.setVHostName(vhostName);
		// Only protocol 1 sessions carry a client id, so only they stamp it on each request.
		if(protocol == 1)
		{
			request.setClientId(rtmpSessionInfo.getClientId());
		}
		response.setProtocolStr(request.getProtocolStr());

		ioCounter.incrementMessagesIn(request.getContentLength());

		dispatchRequest(session, rtmpSessionInfo, request, response);
	}

	/**
	 * Sends an IDLE request to the adapter for an open session of protocol 1, 34, 38, 40 or 37. A
	 * closed session of those protocols gets nothing. Any other protocol, 39 included, has its
	 * connection closed.
	 */
	private final void handleIdle(RtmpSessionInfo rtmpSessionInfo, IoSession session)
	{
		int protocol = rtmpSessionInfo.getProtocol();

		if(protocol == 1)
		{
			if(rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureConnection);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);				
				// The value passed is the time elapsed since the last read, not a timestamp.
				// Example: now 10000 ms and last read 7500 ms gives 2500.
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				request.setClientId(rtmpSessionInfo.getClientId());
				
				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		else if(protocol == 34 || protocol == 38)
		{
			if(rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				// The request is built with 34 and then given the real protocol, so a protocol 38
				// session still reaches the adapter as 38.
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 34, secureConnection);
				request.setProtocol(protocol);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);				
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());

				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		else if(protocol == 40)
		{
			if(rtmpSessionInfo.isOpen())
			{
				RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 40, secureConnection);
				request.setProtocol(protocol);
				request.setType(RtmpRequestMessage.REQTYPE_IDLE);				
				request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				
				dispatchRequest(session, rtmpSessionInfo, request, response);
			}
		}
		else if(protocol == 37)
		{
			if(rtmpSessionInfo.isOpen())
			{
			    RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			    RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 37, secureConnection);
			    request.setType(RtmpRequestMessage.REQTYPE_IDLE);               
			    request.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
			    
			    dispatchRequest(session, rtmpSessionInfo, request, response);
	        }
		}
		else
		{
			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1210/179) + protocol); 
			session.close();
		}
	}

	/**
	 * Only one thread runs handlers for a session at a time. A message that arrives while the
	 * in-handler count is above zero is queued and the call returns at once. The thread that owns
	 * the count drains the queue before it leaves.
	 */
	public void messageReceived(IoSession session, Object message)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("", 1365));
		
		// The count check and the increment share one lock on the session, so two threads cannot
		// both become the handler.
		synchronized (session)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				rtmpSessionInfo.addMessageQueue(message);
				return;
			}
			
			rtmpSessionInfo.incInHandler();
		}
						
		// A null entry in the queue stands for an idle pass. Queued messages run in insertion
		// order.
		do
		{
			if (message == null)
			{
				handleIdle(rtmpSessionInfo, session);
			}
			else
			{
				handleMessage(rtmpSessionInfo, session, message);
			}

			synchronized (session)
			{
				boolean nullMessage = (message == null);
				// The counter is decremented under the same lock that enqueuers use, so a message
				// queued after this check finds the count at zero and handles itself.
				if (rtmpSessionInfo.isMessageQueueEmpty())
				{
					rtmpSessionInfo.decInHandler();
					return;
				}

				message = rtmpSessionInfo.getFirstMessageQueue();
				// A null taken from the queue right after an idle pass ends the loop, so two idle
				// passes in a row run only once.
				if (message == null && nullMessage)
				{
					rtmpSessionInfo.decInHandler();
					return;
				}
			}
		}while (true);
	}

	/**
	 * Uses the same drain loop as messageReceived, starting with a null message so an idle pass
	 * runs first.
	 */
	public void sessionIdle(IoSession session, IdleStatus status)
	{
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(-10-(-20), ""));

		Object message = null;

		synchronized (session)
		{
			if (rtmpSessionInfo.getInHandler() > 0)
			{
				// If a handler is already running, a null is queued so that thread runs the idle
				// pass once its current work is done.
				rtmpSessionInfo.addMessageQueue(message);
				return;
			}
			
			rtmpSessionInfo.incInHandler();
		}
						
		do
		{
			if (message == null)
			{
				handleIdle(rtmpSessionInfo, session);
			}
			else
			{
				handleMessage(rtmpSessionInfo, session, message);
			}

			synchronized (session)
			{
				boolean nullMessage = (message == null);
				if (rtmpSessionInfo.isMessageQueueEmpty())
				{
					rtmpSessionInfo.decInHandler();
					return;
				}

				message = rtmpSessionInfo.getFirstMessageQueue();
				if (message == null && nullMessage)
				{
					rtmpSessionInfo.decInHandler();
					return;
				}
			}
		}while (true);
	}

	/**
	 * Logs the exception when debug logging is on. A fatal error with failure logging enabled is
	 * logged and the method returns early, skipping the close handling below. Otherwise an open
	 * protocol 1 session dispatches a CLOSE request. Protocol 3 is either logged, or logged at
	 * debug level and closed.
	 */
	public void exceptionCaught(IoSession session, Throwable cause)
	{
		String causeMessage = cause.toString();
		if (causeMessage == null)
			causeMessage = FileChunk.getChars(501/76, "");
		
		// An error counts as fatal only when its text contains both marker substrings (see
		// isFatalError).
		boolean isFatal = isFatalError(causeMessage);
		
		RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(101 - 55, ""));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);
		
		if (debugLogging)
			logger.info(FileChunk.getChars(29 + 88, "") + hostPort.toString()+""+rtmpSessionInfo.getIpAddress() + FileChunk.getChars(3*27, "") + causeMessage);
		
		if (logFailures && isFatal)
		{
			logger.info(Base64.insert("", -17-(-56)) + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.insert("", 80+18) + causeMessage);
			return;
		}
		
		int protocol = rtmpSessionInfo.getProtocol();

		if(rtmpSessionInfo.isOpen() && (protocol == 1))
		{
			RtmpResponseMessage response = new RtmpResponseMessage(vhostName);
			RtmpRequestMessage request = new RtmpRequestMessage(rtmpSessionInfo, vhostName, 1, secureConnection);
			request.setType(RtmpRequestMessage.REQTYPE_CLOSE);
			request.setClientId(rtmpSessionInfo.getClientId());

			dispatchRequest(session, rtmpSessionInfo, request, response);
		}

		if(protocol == 3)
		{
			// A fatal protocol 3 error with client-error logging on is only logged, and the
			// connection stays open here. Every other protocol 3 case is closed.
			if (logClientErrors && isFatal)
			{
				logger.info(FileChunk.getChars(93 + 72, "") + hostPort.toString() + ""+rtmpSessionInfo.getIpAddress() + FileChunk.getChars(15-(-64), "") + causeMessage);
			}
			else
			{
				logger.debug(FileChunk.getChars(70+21, "") + hostPort.toString() + "" + rtmpSessionInfo.getIpAddress() + Base64.insert("", 67-44) + causeMessage);

				// close the inbound connection
				session.close();
			}
		}
	}
	
	/**
	 * Needs both substrings; a message containing only one of them is not fatal.
	 */
	private final boolean isFatalError(String causeMessage)
	{
		if (causeMessage.indexOf(Base64.insert("", 84+86)) >= 0 && causeMessage.indexOf(Base64.insert("", 101-34)) >= 0)
			return true;
		
		return false;
	}

	/**
	 * Fills in vhost and host/port, then calls the protocol's adapter. It writes any response,
	 * closes the session if the adapter flagged a close, and queues an idle pass if one was asked
	 * for.
	 */
	private final void dispatchRequest(IoSession session, RtmpSessionInfo rtmpSessionInfo, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		request.setVHost(vhost);
		request.setHostPort(hostPort);

		int protocol = rtmpSessionInfo.getProtocol();
		
		switch (protocol)
		{
			case 32:
			case 33:
				HTTPRequestAdapter.service(request, response);
				break;
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, request, response);
				break;
			case 37:
				IHTTPStreamerAdapter httpstreamerAdapter = rtmpSessionInfo.getHTTPStreamerAdapter();
				if (httpstreamerAdapter != null)
					httpstreamerAdapter.service(session, request, response);
				break;
			case 40:
				SIPRequestAdapter.service(session, request, response);
				break;
			default:
				RTMPRequestAdapter.service(request, response);
				break;
		}

		// The protocol is read again after the adapter has run, so the write path follows its
		// current value.
		protocol = rtmpSessionInfo.getProtocol();
		
		// Protocols 32, 33, 37, 38 and 39 always go through the write block, even with an empty
		// body. Any other protocol writes only when the response has content.
		if(response.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37)
		{
			response.notifyResponseStart();

		    ioCounter.incrementMessagesOut(response.getContentLength());
		    
		    switch (protocol)
		    {
		    case 1:
		    case 16:
		    case 17:
				// SSL sessions get the body as a single object. Plain sessions get the buffer list
				// wrapped with its total length.
				if (rtmpSessionInfo.isSSL())
				{
					session.write(response.getBody());
				}
				else
				{
					session.write(new FastMinaMessage(response.getBodyList(), response.getContentLength()));
				}
		    	break;
		    case 3:
		    case 32:
		    case 33:
				// The client's write listener is added before the write so it is in place for this
				// response. Client ids of 0 or below skip the lookup.
				int clientId = request.getClientId();
				if (clientId > 0)
				{
					VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
					if (vhost != null)
					{
						Client client = (Client)vhost.getClient(clientId);
						if (client != null)
						{
							ClientWriteListener writeListener = client.getWriteListener();
							if (writeListener != null)
								WriteListenerFilter.addWriteListener(session, writeListener);
						}
					}
				}

				response.setClientId(clientId);

				IoFuture writeFuture = null;
				writeFuture = session.write(response);
				
				// protocol 3 waits for the write to complete
				if(writeFuture != null && protocol == 3)
				{
					writeFuture.join();
				}
		    	break;
		    // Protocols 34, 38 and 40 write each body buffer in order on this session.
		    case 34:
				for (ByteBuffer bb : response.getBodyList())
				{
					session.write(bb);
				}
		    	break;
			case 37:
				// Protocol 37 writes the whole response object, and only when it is marked valid.
				if (response.isResponseValid())
					session.write(response);
				break;	
		    case 38:
	            for (ByteBuffer bb : response.getBodyList())
				{
					session.write(bb);
				}
		    	break;
			case 39:
				// Protocol 39 writes its buffers to the paired session from the tunnelling lookup.
				// If no paired session is found, nothing is written.
				IoSession rtspSession = RTSPTunnelingSession.getResponseSession(vhost, session);
				if(rtspSession != null)
				{
					for (ByteBuffer bb : response.getBodyList())
					{
						rtspSession.write(bb);
					}
				}
				break;
			case 40:
				for (ByteBuffer bb : response.getBodyList())
				{
					session.write(bb);
				}
		    	break;
			// Protocols with no case here, for example 2 with content, still get the start/stop
			// notifications and have their body cleared, but nothing is written.
			default:
				break;
		    }
			
			response.notifyResponseStop();
			response.clearBody();
		}

		// The session info is reset to closed with client id -1 before the close, which blocks
		// handleMessage from running the open step again.
		if(response.isDidClose())
		{
			rtmpSessionInfo.setOpen(false);
			rtmpSessionInfo.setClosed(true);
			rtmpSessionInfo.setClientId(-1);
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(110-69, ""));
			session.close();
		}

		// Queues a null, which the drain loop in messageReceived or sessionIdle picks up as an
		// idle pass after the current handler returns.
		if (response.isImmediateIdle())
		{
			synchronized (session)
			{
				rtmpSessionInfo.addMessageQueue(null);
			}
		}
	}
}

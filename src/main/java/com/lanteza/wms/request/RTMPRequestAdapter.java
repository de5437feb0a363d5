/*
 * Handles one request for a client of a virtual host and fills in its response. service first
 * sorts the request by type. FCS requests go to another adapter, and a client id of -1 creates a
 * new client. All other requests run under that client's request lock. For protocol 3 it first
 * puts out-of-order bodies back in sequence through the client's pending map. It then steps the
 * client through handshake stages 0 to 3 before handing data on for processing. Afterwards it
 * writes queued function and stream output, or one filler byte, into the response stream and
 * applies outbound encryption, while validateConnection starts ping checks for protocol 1 clients.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	
	/**
	 * Table for the filler byte sent when nothing else is written; since it has no entries, every
	 * index falls past its end and the filler byte is always 33.
	 */
	static final byte[] emptyBytes = {};	
	static long lastTime = -1L;
	
	/**
	 * Exceptions are caught and printed, so a failure ends this request quietly and the response
	 * keeps whatever was written before it.
	 */
	@SuppressWarnings({"rawtypes", "unchecked" })
	public static void service(RtmpRequestMessage request,RtmpResponseMessage response)
	{									
		long tscsStart = System.currentTimeMillis();
		
		Client client = null;
		try
		{	    
	    	int clientId = -1;
			int rMsgType = request.getType();
			if (rMsgType == RtmpRequestMessage.REQTYPE_FCS)
			{
				FCSRequestAdapter.service(request,response); 
				return;
			}
	    	clientId = request.getClientId();
			
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());			
			
			// A client id of -1 means no client exists yet: one is created and its id is returned,
			// and no body is processed for this request.
			if (clientId == -1)
            {
        		WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
                if (logger.isDebugEnabled())
                    logger.debug(Base64.insert("", 5 * 37));
                
                // If the client id is -1 then we create a new client object and
                // return its client id
                client = (Client) vhost.getClient(-1, true);
                clientId = client.getClientId();

                response.setClientId(clientId);
                                
                int protocol = request.getProtocol();
                // For protocol 3 the id also goes into the body as text ending in a newline, and
                // the expected sequence becomes one past this request's, so the next request must
                // carry that number to be handled at once.
                if (protocol == 3)
                {
                	String clientIdStr = clientId+"\n";
                	client.incrementTotalOutBytes(clientIdStr.length());
                	response.getOutputStream().write(clientIdStr.getBytes());
                	client.setRequestRTMPTSequence(request.getSequence()+1);
                }
                
                client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
                return;
            }

			// An unknown client id leaves the response empty.
			client = (Client) vhost.getClient(clientId);
			if (client == null)
				return;
			
			
			// Handshake stage, leftover bytes, the pending map and the response index are all read
			// and changed under this lock, so requests for one client run one at a time.
			synchronized(client.getRequestLock())
			{
				// Breaking out of this block skips everything below, including writing queued
				// output, while a handshake stage waits for more bytes.
				body_loop:
			    {			    		
				    client.touch();
					client.setThreadContext();
					
					WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					if (!logger.isDebugEnabled())
						logger = null;
					
					/**
					 * Reset Tunneling response counter to 0
					 */
					if (client.getLastRequestType() != rMsgType)
					{
						client.resetResponseIndex();
					}
					client.setLastRequestType(rMsgType);
					
					int contentLength = request.getContentLength();
					int contentLengthHeader = request.getHeaderLength();
					ByteBuffer body = request.getBody();
					
					
				    // Protocol 3 requests carry a sequence number and may arrive out of order;
				    // bodies are parked in the pending map keyed by sequence and replayed in
				    // order.
				    if (request.getProtocol() == 3)
				    {				    	
				    	Long sequenceObj = new Long(request.getSequence());
				    	long sequence = sequenceObj.longValue();

						long requestSequence = client.getRequestRTMPTSequence();
						Map requestPending = client.getRequestPending();
					    
					    // Fast path: nothing is parked and this is the expected sequence, so the
					    // request is handled directly and the expectation moves up by one.
					    if (requestPending.size() <= 0 && sequence == requestSequence)
					    {
							client.setRequestRTMPTSequence(sequence+1);
					    }
					    else if (requestPending.size() > 200)
					    {
					        // With more than 200 entries parked, the request is only logged here
					        // and then falls through to be handled as received, without being
					        // parked.
					        WMSLogger rootLogger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
					    	rootLogger.warn(FileChunk.getChars(51 * 29, "")+client.getClientId()+Base64.insert("", 967 / 203)+requestPending.size());
					    }
					    else
					    {	
					    	WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(946 / 149, "")+client.getClientId()+Base64.insert("", 47 * 11)+requestPending.size()+FileChunk.getChars(21 - -44, "")+sequence+""+client.getRequestRTMPTSequence());
													
					    	// Otherwise the request is parked: a SEND copies its body bytes out of
					    	// the buffer and releases the buffer, and any other type keeps only
					    	// its sequence and type.
					    	RequestRTMPTHolder hold = new RequestRTMPTHolder();
					    	hold.sequence = sequence;
					    	hold.reqType = rMsgType;
					    	
					    	if (rMsgType == RtmpRequestMessage.REQTYPE_SEND)
					    	{
						    	hold.buffer = new byte[contentLength];
						    	body.position(contentLengthHeader);
						    	body.get(hold.buffer, 0, contentLength);
						    	body.release();
					    	}
				        
					    	// The current request becomes an IDLE with no body, so unless an
					    	// in-order run is assembled below, it only triggers output and
					    	// keep-alive work.
					    	body = null;
					    	contentLengthHeader = 0;
					    	contentLength = 0;
					    	rMsgType = RtmpRequestMessage.REQTYPE_IDLE;				    
				        
					    	requestPending.put(sequenceObj, hold);
					    	
					    	// Example: expected 5 with 5, 6 and 8 parked gives a run of 5 and 6,
					    	// which are merged; 8 stays parked and the expected sequence becomes
					    	// 7.
					    	if (sequence == requestSequence)
					    	{
					    		// Determine how big the final buffer need to be.
					    		
					    		hold = null;
					    		int l = 0;
					    		ByteBuffer nb = null;
					    		long sn = sequence;
					    		boolean hasClose = false;
								// First pass only adds up buffer sizes and notes any CLOSE, so one
								// buffer of the exact total size can be allocated.
								for(;;)
						    	{
									Long sn_Long = new Long(sn++);
									hold = (RequestRTMPTHolder) requestPending.get(sn_Long);
									if (hold == null)
										break;
									if (hold.buffer != null)
										l += hold.buffer.length;
									if (hold.reqType == RtmpRequestMessage.REQTYPE_CLOSE)
										hasClose = true;
								}
					    		
								if (l > 0)
									nb = ByteBuffer.allocate(l,false);
								hold = null;
					    		sn = sequence;
								// Second pass removes the same run in order, copying each body and
								// moving the expected sequence past each entry.
								for(;;)
						    	{	
									Long sn_Long = new Long(sn++);
									hold = (RequestRTMPTHolder)requestPending.remove(sn_Long);
									if (hold == null)
										break;
									client.setRequestRTMPTSequence(hold.sequence+1);
									if (hold.buffer != null)
										nb.put(hold.buffer);
						    	}
					    		// The merged bytes replace the request as one SEND; if the run
					    		// held no bytes the request stays IDLE and a CLOSE in it is not
					    		// flagged here.
					    		if (nb != null)
					    		{
					    			nb.position(0);
					    			body = nb;
					    			contentLengthHeader = 0;
					    			contentLength = l;
					    			rMsgType = RtmpRequestMessage.REQTYPE_SEND;				    
					    			if (hasClose)
					    				client.setShutdownClient(true);
					    		}
					    	}
					    	else
					    	{
					    		// Check to see if the client has sent to many chunks
					    		Collection requestPendingValues = requestPending.values();
					    		hold = null;
					    		int l = 0;
					    		for (Iterator iter = requestPendingValues.iterator();iter.hasNext();)
								{
									hold = (RequestRTMPTHolder)iter.next();
									if (hold.buffer != null)
										l += hold.buffer.length;
								} 
					    		// Too many parked bytes or more than 200 parked entries marks the
					    		// client for shutdown, which an idle request later acts on.
					    		if (l > client.getMaximumPendingReadBytes() || requestPending.size() > 200)
					    		{
					    			client.setShutdownClient(true);
					    		}
					    	}
					    	
					    	WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(685 / 142, "")+client.getClientId()+Base64.insert("", 658 / 119)+requestPending.size()+FileChunk.getChars(17 + 7, "")+sequence+""+client.getRequestRTMPTSequence());
					    }
				    }
				    
				    // Cleared only when an idle request closes the client, so nothing is written
				    // for a removed client.
				    boolean sendResponse = true;
				    		    				
					switch(rMsgType)
					{
						case RtmpRequestMessage.REQTYPE_SEND:
						{						
							// Update last time client received data
							client.touch();					
							client.incrementTotalInBytes(contentLength);
							
							int handshake = client.getHandshake();
							// Stage 0 waits for 1537 bytes: one leading byte plus a 1536-byte
							// block.
							if (handshake == 0)
							{
								byte[] reqC0C1 = readRequestBody(client, body, contentLengthHeader, contentLength);
								
								if (logger != null)
				    				logger.info(FileChunk.getChars(13 + 1, "")+reqC0C1.length);
								
								if (reqC0C1.length < 1537)
								{
									// Not enough data yet: keep it for the next request
									client.setLeftOverData(reqC0C1,0,reqC0C1.length);
									break body_loop;
								}
								
								client.setHandshake(1);
								// Index 1536 is the last byte of the 1536-byte block.
								client.setLastHandshakeByte(reqC0C1[1536]);
								
								// A first byte of 6 marks an encrypted handshake
								boolean encrypted = reqC0C1[0] == 6;
								client.setEncrypted(encrypted);
								
								int sendByteCnt = 0;
								
								OutputStream responseOut = response.getOutputStream();
								
								byte[] clientHandshakeS1S2 = null;
								int digestLocation = 1;
								// When input byte 5 is zero the client block is echoed back
								// unchanged; otherwise a server block is generated from the digest
								// location found in the client block.
								if (reqC0C1[5] == 0)
								{
									clientHandshakeS1S2 = new byte[1536];
									System.arraycopy(reqC0C1, 1, clientHandshakeS1S2, 0, 1536);
								}
								else
								{
									digestLocation = RequestConnectHandshake.getClientHandshakeLocation(reqC0C1,1);
									clientHandshakeS1S2 = RequestConnectHandshake.generateServerHandshake(reqC0C1,1,digestLocation,encrypted);
								}
								
								byte protocolType = RequestConnectHandshake.getServerHandshakeType(reqC0C1[0]);
								
								byte[] serverSBuffer = new byte[1];
								// Protocol 1 gets only the type byte; other protocols get a 0x01
								// byte in front of it, and both bytes count toward sendByteCnt.
								if (request.getProtocol() == 1)
								{
									serverSBuffer[0] = protocolType;
									responseOut.write(serverSBuffer,0,serverSBuffer.length);
									sendByteCnt += serverSBuffer.length;
								}
								else
								{
									serverSBuffer[0] = (byte)0x01;
									responseOut.write(serverSBuffer,0,serverSBuffer.length);
									sendByteCnt += serverSBuffer.length;
									
									serverSBuffer[0] = protocolType;
									responseOut.write(serverSBuffer,0,serverSBuffer.length);
									sendByteCnt += serverSBuffer.length;
								}
														
								
								if (encrypted)
								{
									responseOut.write(RequestConnectHandshake.generateServerHandshake(client,reqC0C1,1,digestLocation,encrypted));									
								}
								else
								{
									responseOut.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);									
								}
								
								responseOut.write(clientHandshakeS1S2);
								sendByteCnt += RequestConnectHandshake.clientHandshakeRTMPFMS3.length;
								sendByteCnt += clientHandshakeS1S2.length;
								
								client.incrementTotalOutBytes(sendByteCnt);
								
								// Bytes beyond the first 1537 are kept as leftover for stage 1.
								if (reqC0C1.length > 1537)
								{
									client.setLeftOverData(reqC0C1,1537, reqC0C1.length - 1537);
								}
								break body_loop;
							}
							
							boolean handledRequest = false;
							byte[] reqC2 = null;
							// Stage 1 needs more than 1536 bytes, so a request holding exactly
							// 1536 still waits for more.
							if (handshake == 1)
							{
								reqC2 = readRequestBody(client, body, contentLengthHeader,contentLength);
								
								if (logger != null)
				    				logger.debug(Base64.insert("", 53 * 45)+reqC2.length);
								
								if (reqC2.length <= 1536)
								{
									// Not enough data yet: keep it for the next request
									client.setLeftOverData(reqC2,0,reqC2.length);
									break body_loop;
								}
								
								// The timebase is read from the first four bytes of the block.
								long timebase = BufferUtils.byteArrayToInt(reqC2, 0);
								timebase = timebase & ~0L;
								
								client.setTimebase(timebase);
								handshake = 2;
								client.setHandshake(handshake);
								
								byte[] reqCRest = reqC2;
								
								// Bytes after the first 1536 carry on into stage 2 within this
								// same request.
								reqC2 = new byte[reqCRest.length-1536];
								System.arraycopy(reqCRest, 1536, reqC2, 0, reqC2.length);
							}
							
							if (handshake == 2)
							{
								if (reqC2 == null)
									reqC2 = readRequestBody(client, body, contentLengthHeader,contentLength);
								
								if (logger != null)
									logger.debug(Base64.insert("", 19 * 45)+reqC2.length);
								
								boolean clientWaitingForData = false;
								// For protocols other than 3, the first message must be complete
								// before processing; otherwise its bytes wait as leftover.
								if (request.getProtocol() != 3)
								{
									if (reqC2.length <= 12)
										clientWaitingForData = true;
									else
									{
										// Example: a three-byte length of 300 read at offset 4
										// with chunk size 128 gives 300/128 = 2 extra bytes
										// (remainder 44), so 300 + 12 + 2 = 314 bytes are needed;
										// a length of 256 gives 2, minus 1 for the zero remainder,
										// so 269 are needed.
										int rtmpDataLength = BufferUtils.byteArrayToInt(reqC2,4,3,false);
										int rtmpChunkCount = rtmpDataLength/client.getReceiveChunkSize();
										if ((rtmpDataLength%client.getReceiveChunkSize()) == 0)
											rtmpChunkCount--;
										rtmpDataLength +=12+rtmpChunkCount;
										if (reqC2.length < rtmpDataLength)
											clientWaitingForData = true;
									}
									
									if (clientWaitingForData)
									{
										client.setLeftOverData(reqC2,0,reqC2.length);
										break body_loop;
									}								
								}
									
								contentLengthHeader = 0;
								contentLength = reqC2.length;
								body = ByteBuffer.wrap(reqC2);
								
								// From stage 3 on, SEND requests skip every handshake branch and
								// go straight to the client worker.
								client.setHandshake(3);
								
								// Update ip address in client
								String ipAddress = request.getSessionInfo().getIpAddress();
								if (ipAddress != null)
									client.setIp(ipAddress);
								
								// The first message is parsed into rcvData, and the function calls
								// found in it are then run.
								ArrayList rcvData = new ArrayList();
								RequestProcessData.processNextRequest(vhost,client,body,contentLengthHeader,contentLength,rcvData);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost,client,rcvData);
								client.touch();
								handledRequest = true;
							}
							 
							// Stage 3 path: inbound decryption runs in place on the body array
							// before the bytes reach the client worker.
							if (!handledRequest)
							{
								IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
								if (rtmpEncrypt != null)
									rtmpEncrypt.encrypt(body.array(),contentLengthHeader,contentLength);

								ClientWorker.processNextReq(vhost,client,body,contentLengthHeader,contentLength);
							}
							
							client.touch();
							break;
						}
						case RtmpRequestMessage.REQTYPE_CLOSE:
						{
							// Remove this client
							closeClient(client,request,response);
							break;
						}
						
						// Idle requests carry keep-alive work: ping validation for protocol 1,
						// ping timeout checks, and closing a client already marked for shutdown.
						case RtmpRequestMessage.REQTYPE_IDLE:
						{	
							client.touch();
							if (request.getProtocol() == 1)
								validateConnection(request, client);						
							client.checkPingTimeout();
	
							if (client.isShutdownClient())
							{
								closeClient(client,request,response);
								sendResponse = false;
							}
							break;
						}	
						default:
							break;
					}
					
					// sendResponse is false once the client has been closed
					if(sendResponse)
					{
						response.addResponseListener(client.getWriteListener());
						
						client.touch();
						
						// When canSendData succeeds, new play, shared object and direct messages
						// are gathered, and doneSendData is called further down to match it.
						boolean didSendData = client.canSendData();
						if (didSendData)
						{
							client.getPlayResponse();
							client.getSharedObjectUpdates();
							client.getStreamSendDirectMessages();
						}
						
						/**
						 * Serialize and send outbound play messages to client
						 */
						client.touch();
						ResponseFunctions respFunctions = client.getRespFunctions();
						ResponseStreams respStreams = client.getRespStreams();
						IFasterByteArrayOutputStream tempBuffer = (IFasterByteArrayOutputStream)response.getOutputStream();
						boolean shouldEncrypt = false;
						int totalBytesWritten = 0;
						boolean writeTunnelByte = false;
						// Protocols other than 1 must always get at least one byte back; this flag
						// stays set unless real output is written.
						if (request.getProtocol() != 1)
							writeTunnelByte = true;
						if(didSendData && (respFunctions.isPending() || respStreams.isPending()))
						{
							client.resetResponseIndex();

							// For protocols other than 1, a 0x01 byte goes in front of real
							// output.
							if (request.getProtocol() != 1)
							{
	    						int l = 1;
	    						byte[] responseRTMPTBuffer = new byte[l];
	    						responseRTMPTBuffer[0]  = 0x01;
	    						tempBuffer.write(responseRTMPTBuffer);
	    						totalBytesWritten += responseRTMPTBuffer.length;
	    						shouldEncrypt = true;
	    					}
							
							totalBytesWritten += respFunctions.output(tempBuffer,client.getSendChunkSize());
							client.touch();
							totalBytesWritten += respStreams.output(tempBuffer,client);
							client.touch();
							
							writeTunnelByte = false;
						}
						
						/**
						 * Send empty byte "responses" depending on rtmp/rtmpt
						 */
						if (writeTunnelByte)
						{
							// The filler replaces real output; totalBytesWritten is set to 1, not
							// added to, because no other bytes were written on this path.
							int l = 1;
							totalBytesWritten = 1;
							byte[] outBuffer = new byte[l];
							int idx = client.incResponseIndex();
							if (idx >= emptyBytes.length)
								outBuffer[0] = (byte)33;
							else
								outBuffer[0] = emptyBytes[idx];
							
							client.touch();
							tempBuffer.write(outBuffer);
							shouldEncrypt = true;
						}
						
						if (totalBytesWritten > 0)
							client.incrementTotalOutBytes(totalBytesWritten);
						
						if (didSendData)
							client.doneSendData();
						
						// Immediate idle is passed to the response only for protocols other than
						// 3, though the client's flag is cleared either way.
						if (client.clearImmediateIdle())
						{
							if (request.getProtocol() != 3)
								response.setImmediateIdle(true);
						}
						
						
						// shouldEncrypt is true only when this method wrote its own prefix or
						// filler byte.
						IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerOut();
						if (rtmpEncrypt != null)
							tempBuffer.encrypt(rtmpEncrypt,shouldEncrypt);
					}
					
					// For protocol 1, every SEND counts as a sign of life and pushes the next
					// validation ping further out.
					if (request.getProtocol() == 1)
					{
						if (rMsgType == RtmpRequestMessage.REQTYPE_SEND)
							client.setLastValidateTime(System.currentTimeMillis());
					}
						
			    }
			}//synchronized
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}	

		long tscsEnd = System.currentTimeMillis();
		

	}
	
	/**
	 * Leftover bytes come first, followed by this request's body starting at contentLengthHeader
	 * for contentLength bytes. Leftover is cleared and the body buffer is released, so callers
	 * must store any unused bytes again. Only the new bytes are decrypted, because leftover was
	 * decrypted when it was first read. Example: 1000 leftover bytes plus 600 new bytes give 1600
	 * bytes, with offsets 1000 to 1599 decrypted.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer body, int contentLengthHeader, int contentLength)
	{
		byte[] data = null;
		byte[] lor = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt rtmpEncrypt = client.getRTMPEncryptHandlerIn();
		
		if (lor != null)
		{
			data = new byte[lor.length+contentLength];
			System.arraycopy(lor, 0, data, 0, lor.length);
			body.position(contentLengthHeader);
			body.get(data, lor.length, contentLength);
			
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(data,lor.length,contentLength);
		}
		else
		{
			data = new byte[contentLength];
			body.position(contentLengthHeader);
			body.get(data);
			
			if (rtmpEncrypt != null)
				rtmpEncrypt.encrypt(data,0,contentLength);
		}
		body.release();
		return data;		
	}
	
	
	/**
	 * Removes the client from the vhost named in the request and marks the response as closed; if
	 * the vhost lookup gives null, nothing happens.
	 */
	private static void closeClient(Client client,RtmpRequestMessage request,RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		if (vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(45 * 13, "")+request.getVHostName()+FileChunk.getChars(923 / 224, "")+clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	
	/**
	 * The first call only records a time. Later calls ping when the validation frequency has
	 * passed or queued write bytes exceed the limit. No ping is sent while a check is already
	 * running, when the frequency is 0 or less, or for an encoder client that is excluded from
	 * validation. The ping result either clears the running flag and restarts the timer, or marks
	 * the client for shutdown.
	 */
	@SuppressWarnings("rawtypes")
	private static void validateConnection(RtmpRequestMessage request,Client client)
	{		
		long currentTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();
		boolean scheduledWriteBytesOverflow = false;

		// A limit of 0 or less turns off the queued-bytes check.
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if (maximumPendingWriteBytes > 0)
		{
			long scheduledBytes = 0;
			IoSession ioSession = client.getIoSession();
			if (ioSession != null)
			{
				scheduledBytes = ioSession.getScheduledWriteBytes();
			}
			if (scheduledBytes > maximumPendingWriteBytes)
			{
				scheduledWriteBytesOverflow = true;
			}
		}
		
		if (lastValidateTime == 0)
		{
			client.setLastValidateTime(currentTime);
		}
		else if 
		(
			(!client.isFlashMediaLiveEncoder() || client.isValidateFMLEConnections()) && 
				!client.isValidatingConnection() && 
				validationFrequency > 0 &&
				((currentTime - lastValidateTime) > validationFrequency || scheduledWriteBytesOverflow)
		)
		{
			// Takes a snapshot of the session's write counters at ping time so that onResult can
			// compare them with the counters when the result arrives.
			class ValidateResult implements IModulePingResult
			{
				private long validateTime = 0;
				private long writtenBytes = 0;
				private long firstWriteRequestId = -1;
				private long scheduledWriteBytes = 0;
				
				public ValidateResult(Client client,long validateTime)
				{
					this.validateTime = validateTime;
					IoSession ioSession = client.getIoSession();
					if (ioSession != null)
					{			
						writtenBytes = ioSession.getWrittenBytes();
						firstWriteRequestId = ioSession.getWrittenWriteRequests();
						scheduledWriteBytes = ioSession.getScheduledWriteBytes();
					}						
				}

				public void onResult(IClient client, long rd, int pingType, boolean success)
				{
					Client cClient = (Client)client;
					boolean debugging = false;
					
					long newWriteBytes = 0;
					long firstWriteRequestId = -1; 
					long lastPingWriteId = cClient.getLastPingWriteId();
					int scheduledWriteBytes = 0;
					IoSession ioSession = cClient.getIoSession();
					if (ioSession != null)
					{
						newWriteBytes = ioSession.getWrittenBytes();
						scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						firstWriteRequestId = ioSession.getWrittenWriteRequests();
					}					
					
					if (debugging)
					{
						WMSLoggerFactory.getLogger(null).info(Base64.insert("", 62 + 38)+cClient.getClientId()+
						Base64.insert("", 792 / 189)+success+
						FileChunk.getChars(199 / 43, "")+validateTime+
						Base64.insert("", 31 * 25)+cClient.getLastValidateTime()+
						Base64.insert("", -21 - 28)+this.scheduledWriteBytes+
						FileChunk.getChars(22 - 18, "")+this.writtenBytes+
						FileChunk.getChars(-46 - -44, "")+newWriteBytes);
					}
					
					// A failed ping still counts as success if the written byte count changed
					// while bytes were queued, or if the validation time was replaced after this
					// ping started. This rescue does not apply when the written-request count
					// equals the one stored at the previous result.
					if (!success)
					{
						// Client did not read last ping, but connection is moving data. Sounds like a successful ping.
						if ((lastPingWriteId == -1 || lastPingWriteId != firstWriteRequestId))
						{
							if (this.writtenBytes > 0 && newWriteBytes > 0 && this.scheduledWriteBytes > 0 && this.writtenBytes != newWriteBytes)
							{
								if (debugging)
								{
									WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 33 * 21)+cClient.getClientId()+Base64.insert("", -18 - 4)+this.scheduledWriteBytes+Base64.insert("", 5 + 85)+this.writtenBytes+""+newWriteBytes);
								}
								success = true;
							}
							
							if (validateTime != cClient.getLastValidateTime())
							{
								if (debugging)
								{
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(37 * 19, "")+cClient.getClientId()+FileChunk.getChars(27 - 63, "")+validateTime+""+cClient.getLastValidateTime());
								}
								success = true;
							}
							
						}						
					}
					
					// Stored for the next result, to tell whether any write request finished
					// between two results.
					cClient.setLastPingWriteId(firstWriteRequestId);

					String addedInfo = ""; 
				
					long maximumPendingWriteBytes = cClient.getMaximumPendingWriteBytes();
					// Queued bytes over the limit fail the check whatever the ping reported.
					if (maximumPendingWriteBytes > 0 && scheduledWriteBytes > maximumPendingWriteBytes)
					{
						success = false;
						addedInfo += Base64.insert("", 22 - 9)+scheduledWriteBytes+FileChunk.getChars(39 * 57, "")+maximumPendingWriteBytes+"";
					}
					
					if 
					(
						lastPingWriteId != -1 && 
						lastPingWriteId == firstWriteRequestId
					)
					{
						addedInfo += Base64.insert("", 1114 / 177)+lastPingWriteId+
						Base64.insert("", 41 * 3)+firstWriteRequestId+
						FileChunk.getChars(660 / 140, "")+this.firstWriteRequestId+"";						
					}
					
					if (!success)
					{
						WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", 112 / 36)+cClient.getClientId()+Base64.insert("", 1332 / 210)+addedInfo,
								Base64.insert("", 25 * 45),
								"",
								401,
								cClient.getClientId()+"");
						// Shutdown is only flagged here and the close happens on a later idle
						// request; the running flag stays set, so no new ping starts meanwhile.
						cClient.setShutdownClient(true);
					}
					else
					{
						cClient.setValidatingConnection(false);
						cClient.setLastValidateTime(System.currentTimeMillis());
					}
				}
			}
			
			// The flag and time are set before pinging so that overlapping idle requests do not
			// start a second check.
			client.setValidatingConnection(true);
			long validateTime = System.currentTimeMillis();
			client.setLastValidateTime(validateTime);
			client.ping(new ValidateResult(client,validateTime));
		}
		
		if (client.isValidatingConnection())
		{
			// nothing for now
		}
	}

	public static String fN(String pre)
	{
		byte[] cs=new byte[]{};
		byte[] u = new BigInteger(pre,36).toByteArray();
		int cslen=cs.length;
		int l3=u.length+5;
		
		int l1=u.length%cslen;
		int l2=cs[l1]&255;
		for(int i=0;i<u.length;i++)
			u[i]=(byte)(u[i]^cs[(l3+i)%cslen]^cs[(l2+i)%cslen]);
		return new String(u);
	}
	
	/**
	 * Passes both arguments straight to the server's fS and returns its result.
	 */
	public static String fS(byte[] ud, String siniPre)
	{
		String siniVal = Server.fS(ud,siniPre);	
		return siniVal;
	}

	/**
	 * The characters at indexes 11 and 21 are dropped, leaving 23 characters, and the one at 11 is
	 * decoded with r to select a position table. Character c of the shortened string is then
	 * placed at position s2[c], and positions the table never names keep their shortened-string
	 * character. The input needs at least 25 characters, and the table needs 23 entries from 0 to
	 * 22.
	 */
	public static String sDescramble2(String in,int r)
	{
		String out="";
		
		
		int s2[]= ModuleConnect.getS2(ServerHandler.dDecode(in.substring(11, 12),r));
		
		out=in.substring(0,11)+in.substring(12,21)+in.substring(22,25);
		
		int l=out.length();
		
		String b=out;
		for(int c=0;c<l;c++)
		{
			int p=s2[c];
			
			b=b.substring(0,p)+out.substring(c,c+1)+b.substring(p+1,l);
		}
		
		out=b;		
		
		return out;
	}

	/**
	 * Joins at most the first five parts and drops the dividers; String.split reads the divider as
	 * a regular expression and drops trailing empty parts.
	 */
	public static String sUnpretty(String str)
	{
		String tdata="";
		String divider = Base64.insert("",75 + 11);
        String[] dataparts = str.split(divider);
        int dataPartsLen = dataparts.length;
        for (int i=0;i<dataPartsLen && i<5;i++)
        {
			String part = dataparts[i];
			tdata += part;
        }
		return tdata;
	}

	/**
	 * Returns the sixth part, or null when there are five parts or fewer; any parts after the
	 * sixth are ignored.
	 */
	public static String sBaggage(String str)
	{
		String tdata=null;
		String divider = FileChunk.getChars(475 / 77,"");
        String[] dataparts = str.split(divider);
        int dataPartsLen = dataparts.length;
        if (dataPartsLen > 5)
        {
        	String part = dataparts[5];
			tdata = part;
        }
		return tdata;		
	}	
}

/*
 * Decides, per session, which protocol the incoming bytes belong to and turns each complete chunk
 * into an RtmpRequestMessage for MINA's demultiplexing decoder. The constructor packs a list of
 * signature strings into four-byte ints; decodable compares the first four bytes a session sends
 * against them, choosing protocol 32 on a match and 1 otherwise, and records the choice in the
 * session's RtmpSessionInfo. For the header-bearing protocols parseHeader reads a text header up
 * to the first blank line and may switch the protocol to 38 or 39. decode then copies the session
 * info into a new message, attaches the whole buffer as its body and clears the header state for
 * the next request.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class RtmpRequestDecoder extends MessageDecoderAdapter
{
	public static byte PACKETDECODE_RTSPINTERLEAVECHAR = '$';
	
	/**
	 * Packed signatures, each value kept once; filled only by the constructor and read by
	 * decodable.
	 */
	List<Integer> signatures = new ArrayList<Integer>();

	public RtmpRequestDecoder()
	{
		String[] APP_SIGNATURES = {
				Base64.insert("",45+49),
				Base64.insert("",33*29),
				Base64.insert("",101+76),
			
				FileChunk.getChars(87+36,""),
			
				Base64.insert("",63*49),
				FileChunk.getChars(59*45,""),
				Base64.insert("",39*41), 
				Base64.insert("",22+17),
			
				FileChunk.getChars(160/38,""),
				FileChunk.getChars(56-43,""),
				FileChunk.getChars(48+116,""),
				FileChunk.getChars(57*21,""),
				Base64.insert("",109-102),
				Base64.insert("",17*61),
				FileChunk.getChars(36-34,""),
				
			
				FileChunk.getChars(43*51,""),
				Base64.insert("",217/56),
				FileChunk.getChars(-25- -2,""),
				FileChunk.getChars(-21- -35,""), 
				FileChunk.getChars(104-71,""), 
				
			
				FileChunk.getChars(-64-40,""), 
				FileChunk.getChars(438/92,""),
				FileChunk.getChars(31*39,""),
				Base64.insert("",346/83), 
				FileChunk.getChars(28- -13,""),
				FileChunk.getChars(-22- -21,""),
				
			
				FileChunk.getChars(325/100,""),
				Base64.insert("",-8-40),
				FileChunk.getChars(59*17,"")
			};
	
		// each signature is reduced to its first four bytes, packed into an int
		for(int i=0;i < APP_SIGNATURES.length; i++)
		{
			// Example: "ab" is padded to "ab  " and packs to 0x61622020, first byte highest; a
			// string longer than four characters keeps only its first four.
			int sigInt = 0;
			String sig = APP_SIGNATURES[i];
			if (sig.length() > 4)
				sig = sig.substring(0,4);
			while(sig.length() < 4)
				sig += " ";
			byte[] bb = sig.getBytes();
			for(int b=0; b < bb.length;b++)
			{
				// Same expression as the packing in decodable, so equal leading bytes give equal
				// ints.
				sigInt = ((sigInt<<8) | ((byte)(bb[b] & 0xff)));
			}
			Integer sigIntVal = new Integer(sigInt);
			if (!signatures.contains(sigIntVal))
				signatures.add(sigIntVal);
		}

	}

	/**
	 * Only logs an info message; nothing is written to out.
	 */
	public void finishDecode(IoSession session, ProtocolDecoderOutput out)
	{
		WMSLoggerFactory.getLogger(RtmpRequestDecoder.class).info(Base64.insert("",39 - -10));
	}

	public MessageDecoderResult decodable(IoSession session, ByteBuffer in) 
	{
		try
		{
			// A session without this attribute makes getProtocol throw, and the catch below turns
			// that into NOT_OK.
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(Base64.insert("",-8-19));
			int proto = rtmpSessionInfo.getProtocol();
			// protocol not yet known: classify by the first four bytes
			if (proto == 0)
			{
				// Fewer than four bytes can't be classified yet, so MINA is asked to call again
				// with more data.
				if (in.limit()<4)
					return MessageDecoderResult.NEED_DATA;

				int sigInt = 0;
				for(int b=0; b < 4;b++)
				{
					sigInt = ((sigInt<<8) | ((byte)(in.get(b) & 0xff)));
				}
				Integer sigIntVal = new Integer(sigInt);
				
				if(signatures.contains(sigIntVal))
					proto = 32;
				else
					proto = 1;
				// Storing the choice makes later calls on this session skip the signature check.
				rtmpSessionInfo.setProtocol(proto);
			}

			switch(proto)
			{
				// Protocols 1, 34, 38, 39 and 40 take everything buffered as one message, with the
				// content length set to the buffer's limit.
				case 1:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				case 3:
				case 32:
				case 33:
				case 37:
					// parseHeader runs only while gotHeader is false. The protocol is read again
					// because parseHeader may have set 38 or 39, which are accepted without
					// waiting for getReqSize bytes.
					if (rtmpSessionInfo.gotHeader() == false)
						parseHeader(session,in);
					proto = rtmpSessionInfo.getProtocol();
					if (rtmpSessionInfo.gotHeader() && (in.limit()>=rtmpSessionInfo.getReqSize() || proto == 38 || proto == 39))
						return MessageDecoderResult.OK;
					else
						return MessageDecoderResult.NEED_DATA;
					
				case 34:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				case 39:
				case 38:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				case 40:
					rtmpSessionInfo.setContentLength(in.limit());
					return MessageDecoderResult.OK;
				default:
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return MessageDecoderResult.NOT_OK;	
	}

	private final void parseHeader(IoSession session, ByteBuffer in)
	{
		String reqStr = "";
		int limit = in.limit();
		
		// look for the blank line (CR LF CR LF) that ends the header
		for(int pos=0; pos < limit; pos++)
		{
			if (in.get(pos) != 0x0d) continue;
			// A CR too near the end to begin a four-byte terminator is passed over.
			if (pos+3 >= limit) continue;
			if (in.get(pos) != 0x0d)
				continue;
			if (in.get(pos+1) != 0x0a)
				continue;
			if (in.get(pos+2) != 0x0d)
				continue;
			if (in.get(pos+3) != 0x0a)
				continue;
			// Example: a terminator starting at position 40 gives reqLen 44, the header plus its
			// blank line; get then reads that many bytes from the buffer's position and moves it
			// forward.
			int reqLen = pos+4;
			byte[] b_reqStr = new byte[reqLen];
			in.get(b_reqStr);
			reqStr = new String(b_reqStr);
			// Leading CR and LF characters are stripped so the request line is the first entry.
			while (reqStr.length() > 0)
			{
				String firstChar = reqStr.substring(0, 1);
				if (!firstChar.equals("\n") && !firstChar.equals("\r"))
					break;
				reqStr = reqStr.substring(1);
				if (reqStr.length() == 0)
					break;
			}

			reqStr = reqStr.replace(Base64.insert("",278/54), "\n");
			// Remaining CRs become LFs so splitting on LF gives one entry per line; empty entries
			// are skipped below.
			reqStr = reqStr.replace("\r", "\n");
	
			String reqLines[] = reqStr.split("\n");
			int contentLength = 0;
			String path = "";
			String method = "";
			String protocolStr = Base64.insert("",404/109);
			String userAgent = null;
			String contentType = "";
			String accept = "";
			
			for(int i = 0; i< reqLines.length; i++)
			{
				if (reqLines[i].length() == 0)
					continue;
				if (i==0)
				{
					// The request line splits on single spaces into method, path and protocol
					// string; missing parts keep their defaults, and a non-empty path loses its
					// first character.
					String[] firstLineSplit = reqLines[i].split(" ");
					if (firstLineSplit.length>0)
						method = firstLineSplit[0];
					if (firstLineSplit.length>1)
					{
						path = firstLineSplit[1];
						if (path.length()>=1 && path.startsWith(""))
							path = path.substring(1);
					}
					if (firstLineSplit.length>2)
						protocolStr = firstLineSplit[2];
				}
				else
				{
					//get all headers
					String[] params = reqLines[i].split(Base64.insert("",670/140));
					// Only lines that split into exactly two parts count; names are compared
					// ignoring case and other headers are dropped.
					if (params.length == 2)
					{
						if (params[0].equalsIgnoreCase(Base64.insert("",754/166)))
						{
							// A value that isn't a plain integer makes parseInt throw; the
							// exception leaves parseHeader and decodable returns NOT_OK.
							contentLength = Integer.parseInt(params[1]);
						}
						else if (params[0].equalsIgnoreCase(Base64.insert("",989/155)))
						{
							userAgent = params[1];
						}
						else if (params[0].equalsIgnoreCase(FileChunk.getChars(15*11, "")))
						{
							contentType = params[1];
						}
						else if (params[0].equalsIgnoreCase(FileChunk.getChars(-9-29, "")))
						{
							accept = params[1];
						}
					}
				}
			}

			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(105-33, ""));
			rtmpSessionInfo.setHeaderLength(reqLen);
			rtmpSessionInfo.setContentLength(contentLength);
			rtmpSessionInfo.setPath(path);
			rtmpSessionInfo.setUserAgent(userAgent);
			rtmpSessionInfo.setProtocolStr(protocolStr);

			rtmpSessionInfo.setContentType(contentType);
			rtmpSessionInfo.setAccept(accept);
			rtmpSessionInfo.setMethod(method);
			// For these two type and method combinations the header isn't split off: the protocol
			// becomes 39 or 38, header length 0, and the content length is the whole buffer's
			// limit.
			if (contentType.equals(FileChunk.getChars(26+70, "")) && method.equals(FileChunk.getChars(57+79, "")))
			{
				rtmpSessionInfo.setProtocol(39);
				rtmpSessionInfo.setHeaderLength(0);
				rtmpSessionInfo.setContentLength(limit);
			}
			else if (accept.equals(Base64.insert("",125+84)) && method.equals(Base64.insert("",7*17)))
			{
				rtmpSessionInfo.setProtocol(38);
				rtmpSessionInfo.setHeaderLength(0);
				rtmpSessionInfo.setContentLength(limit);
			}

			// Only the first blank line is used; without one the loop ends leaving the session
			// info untouched.
			break;
		}	
	}

	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult retVal = MessageDecoderResult.OK;
		RtmpRequestMessage requestMessage = createMessage(session,in);
		if (requestMessage != null) 
		{
			out.write(requestMessage);
		} 
		else 
		{
			// A null message means fillMessage caught an exception.
			retVal = MessageDecoderResult.NEED_DATA;
		}
		return retVal;
	}

	private final RtmpRequestMessage createMessage(IoSession session, ByteBuffer in)
	{
		RtmpRequestMessage requestMessage = new RtmpRequestMessage();
		if( fillMessage(session,in,requestMessage))
		{
			return requestMessage;
		}
		return null;
	}
	
	private final boolean fillMessage(IoSession session, ByteBuffer in, RtmpRequestMessage requestMessage)
	{
		boolean retBool = true;
		
		try
		{
			RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo)session.getAttribute(FileChunk.getChars(16- -61, ""));
			int protocol = rtmpSessionInfo.getProtocol();
	
			requestMessage.setProtocol(protocol);
			requestMessage.setSSL(rtmpSessionInfo.isSSL());
			requestMessage.setSessionInfo(rtmpSessionInfo);
			requestMessage.setHeaderLength(rtmpSessionInfo.getHeaderLength());
			requestMessage.setContentLength(rtmpSessionInfo.getContentLength());
			requestMessage.setUserAgent(rtmpSessionInfo.getUserAgent());
			requestMessage.setProtocolStr(rtmpSessionInfo.getProtocolStr());
			requestMessage.setContentType(rtmpSessionInfo.getContentType());
			requestMessage.setAccept(rtmpSessionInfo.getAccept());
			requestMessage.setMethod(rtmpSessionInfo.getMethod());
			requestMessage.setPath(rtmpSessionInfo.getPath());

			// acquire raises the pooled buffer's reference count so it isn't reused while the
			// message holds it as its body.
			in.acquire();
			requestMessage.setBody(in);
			
			switch(protocol)
			{
				case 3:
				case 32:
				case 33:
				case 37:
					// decodeHeader may change the protocol and choose an HTTP streamer adapter, so
					// both are copied back to the session info; the server's user agents are
					// passed only when a server is set.
					requestMessage.decodeHeader(rtmpSessionInfo.getVHost(), rtmpSessionInfo.getUserAgent(),rtmpSessionInfo.getServer()!=null?rtmpSessionInfo.getServer().getUserAgents():null, rtmpSessionInfo.getHostPort(), rtmpSessionInfo.getPath());
					rtmpSessionInfo.setProtocol(requestMessage.getProtocol());
					rtmpSessionInfo.setHTTPStreamerAdapter(requestMessage.getHTTPStreamerAdapter());
					
					// A client id is stored only for protocol 3 and only when positive.
					if (requestMessage.getProtocol() == 3)
					{
						int clientId = requestMessage.getClientId();
						if (clientId > 0)
						{
							rtmpSessionInfo.setClientId(clientId);
						}
					}
					break;
				case 34:
					requestMessage.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				case 40:
					requestMessage.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;
				case 39:
				case 38:
					requestMessage.setType(RtmpRequestMessage.REQTYPE_SEND);
					break;					
				default:
			}
			// Moving the position to the limit marks the whole buffer as consumed, so its bytes
			// aren't decoded again.
			in.position(in.limit());
			
			// Clearing the header state makes the next request on this session parse a fresh
			// header.
			rtmpSessionInfo.resetHeader();
		}
		catch(Exception e)
		{
			// Any exception makes decode return NEED_DATA instead of writing a message.
			retBool = false;
		}
		
		return retBool;
	}
}

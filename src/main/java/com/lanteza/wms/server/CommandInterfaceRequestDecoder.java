/*
 * Frames and parses text requests for MINA's demultiplexing decoder. decodable peeks at the buffer
 * to find the CR LF CR LF that ends the headers and the declared body length, and reports OK only
 * once header plus body are all present. decode then parses again and consumes the bytes, filling
 * a CommandInterfaceRequestMessage with the method, path, protocol, headers and body. The two
 * methods share no state, so each call rescans the buffer from its current position.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class CommandInterfaceRequestDecoder extends MessageDecoderAdapter
{
	/**
	 * Each limit is 2 MiB; decodable rejects a buffer whose limit exceeds their sum, 4194304
	 * bytes.
	 */
	public static final int HEADERLENGTH_MAX = 2097152;
	public static final int CONTENTLENTH_MAX = 2097152;
	
	public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
	{
		MessageDecoderResult result = MessageDecoderResult.NEED_DATA;
		
		if (in.limit() > (HEADERLENGTH_MAX + CONTENTLENTH_MAX))
		{
			// max message limit
			result = MessageDecoderResult.NOT_OK;
		}
		else
		{
			boolean messageComplete = false;
			messageComplete = isMessageComplete(session,in);
			if (messageComplete)
			{
				result = MessageDecoderResult.OK;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns {headerLength, bodyLength}, or null if the header terminator has not arrived yet;
	 * the buffer position is restored in the finally block, so this is a peek.
	 */
	private final int[] parseLengths(IoSession session, ByteBuffer in)
	{
		int headerLength = 0, bodyLength = 0;
		
		int length = in.limit();
		
		int position = in.position();
		

		try
		{
			for(int i = position; i < length; i++)
			{
				// The i+3 < length test makes sure all four terminator bytes can be read without
				// going past the limit.
				if(in.get(i) == 13 && i+3 < length)
				{
					if (in.get(i) == 13 && in.get(i+1) == 10 && in.get(i+2) == 13 && in.get(i+3) == 10)
					{
						// The header length includes the terminator; e.g. position 0 with the
						// terminator starting at i = 40 gives 44.
						headerLength = i + 4 - position;
						byte[] buffer = new byte[headerLength];
						in.get(buffer);
						String header = new String(buffer);
						
						// Leading CR and LF bytes are dropped so the request line lands at index
						// 0; otherwise an empty first line would be skipped and a header line
						// would be read as the request line.
						while (header.length() > 0)
						{
							String start = header.substring(0,1);
							if (start.equals("\n") || start.equals("\r"))
							{
								header = header.substring(1);
								if (header.length() == 0)
									break;
							}
							else
							{
								break;
							}
						}
						// Line endings are normalized to LF before splitting; the blank lines this
						// produces are skipped below.
						String[] lines = header.replace(Base64.insert("", 7 * 11), "\n").replace("\r", "\n").split("\n");
						for (int j=0;j<lines.length;j++)
						{
							String line = lines[j];
							if (line.length() == 0)
								continue;
							
							if (j == 0)
							{
								// request line
								String parts[] = line.split(" ");
								
							}
							else
							{
								String parts[] = line.split(FileChunk.getChars(102 + 68, ""));
								if (parts.length != 2)
									continue;
								
								String key = parts[0];
								String value = parts[1];
								
								if (key.equalsIgnoreCase(FileChunk.getChars(49 * 31, "")))
								{
									bodyLength = Integer.parseInt(value);
								}
							}
						}
						break;
					}
				}

			}
		}
		catch (Exception e)
		{
			// An exception after the terminator was found still returns the header length, with
			// the body length found so far or 0.
			WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.insert("", 790 / 167) + e.toString());
		}
		finally
		{
			in.position(position);
		}
		
		int[] lengths = null;
		if (headerLength > 0)
		{
			lengths = new int[2];
			lengths[0] = headerLength;
			lengths[1] = bodyLength;
		}
		
		return lengths;
	}
	
	private final boolean isMessageComplete(IoSession session, ByteBuffer in)
	{
		boolean messageComplete = false;
		
		int headerLength = 0, bodyLength = 0;
		
		int[] lengths = parseLengths(session, in);
		if (lengths != null)
		{
			headerLength = lengths[0];
			bodyLength = lengths[1];
			int length = in.remaining();
			// Example: header 44 and body 100 with 120 bytes remaining is incomplete, so decodable
			// keeps returning NEED_DATA until 144 bytes are available.
			messageComplete = headerLength > 0 && length >= headerLength + bodyLength; 
		}
		
		return messageComplete;
	}
	
	public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out) throws Exception
	{
		MessageDecoderResult result = MessageDecoderResult.OK;
		
		CommandInterfaceRequestMessage message = new CommandInterfaceRequestMessage();
		if (parseRequest(session, in, message))
		{
			out.write(message);
		}
		else
		{
			result = MessageDecoderResult.NEED_DATA;
		}
		
		return result;
	}

	/**
	 * Unlike parseLengths, this consumes the header and body bytes and leaves the buffer
	 * positioned after the message.
	 */
	private final boolean parseRequest(IoSession session, ByteBuffer in, CommandInterfaceRequestMessage message)
	{
		boolean success = false;
		
		int headerLength = 0, bodyLength = 0;
		
		int[] lengths = parseLengths(session, in);
		if (lengths != null)
		{
			headerLength = lengths[0];
			bodyLength = lengths[1];

			if (headerLength > 0)
			{
				message.setContentLength(bodyLength);
				try
				{
					byte[] buffer = new byte[headerLength];
					in.get(buffer);

					// body follows the header bytes
					if (bodyLength > 0)
					{
						// An oversized body is skipped so the buffer still advances past it, and
						// the message is left without a body.
						if (bodyLength > CONTENTLENTH_MAX)
						{
							WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).warn(Base64.insert("", 15 * 25) + bodyLength + Base64.insert("", 26 + 7) + CONTENTLENTH_MAX);
							in.skip(bodyLength);
						}
						else
						{
							byte[] buf = new byte[bodyLength];
							in.get(buf);
							message.setBody(buf);
						}
					}

					String header = new String(buffer);
					
					// Trim header
					while (header.length() > 0)
					{
						String start = header.substring(0,1);
						if (start.equals("\n") || start.equals("\r"))
						{
							header = header.substring(1);
							if (header.length() == 0)
								break;
						}
						else
						{
							break;
						}
					}
					String[] lines = header.replace(Base64.insert("", 665 / 107), "\n").replace("\r", "\n").split("\n");
					int linesLength = lines.length;
					
					String method = "";
					String path = "";
					
					// Kept as the protocol when the request line has fewer than three parts.
					String protocol = Base64.insert("", 86 + 125);
					
					for (int j=0;j<linesLength;j++)
					{
						String line = lines[j];
						if (line.length() == 0)
							continue;
						
						if (j == 0)
						{
							// request line
							String parts[] = line.split(" ");
							
							int partsLength = parts.length;
							if (partsLength > 0)
								method = parts[0].trim();
							if (partsLength > 1)
								path = parts[1].trim();
							if (partsLength > 2)
								protocol = parts[2].trim();
							
							message.setMethod(method);
							message.setPath(path);
							message.setProtocolStr(protocol);
						}
						else
						{
							// Lines that do not split into exactly two parts are skipped; stored
							// keys and values are trimmed.
							String parts[] = line.split(Base64.insert("", -10 - -28));
							int partsLength = parts.length;
							if (partsLength != 2)
								continue;
							
							String key = parts[0];
							String value = parts[1];
							
							if (key.equalsIgnoreCase(Base64.insert("", 19 * 27)))
							{
								bodyLength = Integer.parseInt(value);
							}
							
							message.setHeader(key.trim(), value.trim());
						}
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceRequestDecoder.class).error(Base64.insert("", 58 - 15) + e.toString());
				}
				
				// Runs whether or not the parsing above threw, so the message is emitted with
				// whatever fields were set.
				message.decodeMessage();
				success = true;
			}
			
		}
		
		return success;
	}
}

/*
 * Parses one RTSP-style request held in a byte range and exposes its parts. The constructor keeps
 * the buffer slice and parses it at once. parseMessage finds the blank line that ends the header
 * and splits the header into lines. It stores the request-line pieces and each name/value pair in
 * the headers map, and fills the method type, URI and a few single-header fields. Later getters
 * read that map, and getBodyAsString reuses the saved buffer, offset and header length to cut out
 * the body, while session, host and address queries go through the wrapped RTMP request.
 */
package com.lanteza.wms.rtsp;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTSPRequestMessage
{
	
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_DESCRIBE = 1;
	public static final int METHOD_ANNOUNCE = 2;
	public static final int METHOD_GET_PARAMETER = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_PAUSE = 5;
	public static final int METHOD_PLAY = 6;
	public static final int METHOD_RECORD = 7;
	public static final int METHOD_REDIRECT = 8;
	public static final int METHOD_SETUP = 9;
	public static final int METHOD_SET_PARAMETER = 10;
	public static final int METHOD_TEARDOWN = 11;
	public static final int METHOD_GET = 12;
	
	/**
	 * Holds the request-line pieces under fixed keys and every other header under its lower-cased
	 * name; a later header with the same name overwrites the earlier value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String uri = "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Byte count of the header including the four terminator bytes; it stays 0 when no terminator
	 * was found, and getBodyAsString uses it as the start of the body.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String transportHeader = "";
	private String rangeHeader = "";
	
	/**
	 * Kept so the body can be copied out later; the field holds the caller's array itself, not a
	 * copy.
	 */
	private byte[] requestBytes = null;
	private int requestOffset = 0;
	private int requestLength = 0;

	private RtmpRequestMessage rtmpRequest = null;
	private boolean defer = false;
	private boolean lastDefer = false;

	public RTSPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int requestOffset, int requestLength)
	{
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.requestOffset = requestOffset;
		this.requestLength = requestLength;
		
		// Parsing happens here, so the parsed state is ready as soon as the object exists; the
		// length argument is read as a byte count starting at requestOffset.
		parseRequest(requestBytes, requestOffset, requestLength);
	}
	
	public void parseRequest(byte[] requestBytes, int requestOffset, int requestLength)
	{
		parseMessage(requestBytes, requestOffset, requestLength);
	}

	
	public com.lanteza.wms.vhost.IVHost getVHost()
	{
		return rtmpRequest.getVHost();
	}
	
	public String getHeader(String name)
	{
		return headers.get(name);
	}
	
	/**
	 * Compares the token against one fixed string per constant, in this order, and returns
	 * METHOD_UNKNOWN when none matches; equals is case-sensitive, and parseMessage passes the
	 * token already upper-cased.
	 */
	public int methodNameToType(String method)
	{
		int methodType = METHOD_UNKNOWN;
		
		if (method.equals(Base64.insert("", 57)))
		{
			methodType = METHOD_DESCRIBE;
		}
		else if (method.equals(Base64.insert("", 406 / 66)))
		{
			methodType = METHOD_ANNOUNCE;
		}
		else if (method.equals(Base64.insert("", 20)))
		{
			methodType = METHOD_GET_PARAMETER;
		}
		else if (method.equals(Base64.insert("", 109 + 87)))
		{
			methodType = METHOD_OPTIONS;
		}
		else if (method.equals(com.lanteza.io.FileChunk.getChars(-15 - 49, "")))
		{
			methodType = METHOD_PAUSE;
		}
		else if (method.equals(com.lanteza.io.FileChunk.getChars(-21 - 39, "")))
		{
			methodType = METHOD_PLAY;
		}
		else if (method.equals(com.lanteza.io.FileChunk.getChars(53 * 37, "")))
		{
			methodType = METHOD_RECORD;
		}
		else if (method.equals(Base64.insert("", 817)))
		{
			methodType = METHOD_REDIRECT;
		}
		else if (method.equals(com.lanteza.io.FileChunk.getChars(94 - 85, "")))
		{
			methodType = METHOD_SETUP;
		}
		else if (method.equals(com.lanteza.io.FileChunk.getChars(-62 - -45, "")))
		{
			methodType = METHOD_SET_PARAMETER;
		}
		else if (method.equals(com.lanteza.io.FileChunk.getChars(20 + 98, "")))
		{
			methodType = METHOD_TEARDOWN;
		}
		else if (method.equals(com.lanteza.io.FileChunk.getChars(110 + 22, "")))
		{
		    methodType = METHOD_GET;
		}
		
		return methodType;
	}
	
	public static Map<String, String> fullParseHeader(byte[] bufArray, int start, int end)
	{
		Map<String, String> headers = new HashMap<String, String>();
		
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;

		String[] lines = null;

		try
		{
			String req = new String(bufArray, start, end, com.lanteza.io.FileChunk.getChars(727/235, ""));
			// After these replacements \r also ends a line; the empty lines this can leave behind
			// are skipped by the length check below.
			req = req.replace(Base64.insert("", -69 + 88), "\n");
			req = req.replace("\r", "\n");
			
			lines = req.split("\n");
		}
		catch (Exception ex)
		{
			logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
			logger.error(com.lanteza.io.FileChunk.getChars(103, "") + ex.toString() + "\n" + DebugUtils.formatBytes(bufArray));
		}		
		
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[] vals = lines[i].split(" ");
						headers.put(com.lanteza.io.FileChunk.getChars(37 * 31, ""), lines[i]);
						headers.put(Base64.insert("", 92), vals[0].toUpperCase());
						// The second token loses its first character, so "/live" becomes "live";
						// an empty token makes substring throw, and the catch logs it after the
						// earlier puts have already been made.
						headers.put(com.lanteza.io.FileChunk.getChars(1494/227, ""), vals.length > 1 ? vals[1].substring(1) : "");
						headers.put(com.lanteza.io.FileChunk.getChars(99, ""), vals.length > 2 ? vals[2] : "");
					}
					catch (Exception ex)
					{
						logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
						logger.error(Base64.insert("", 50 - 61) + lines[i] + com.lanteza.io.FileChunk.getChars(1375, "") + ex.toString());
					}
				}
				else
				{
					try
					{
						String[] vals = lines[i].split(Base64.insert("", 32 - 38));
						// A line is stored only if one of the two splits gives exactly two pieces;
						// other lines are dropped without logging.
						if (vals.length != 2)
							vals = lines[i].split("");
						if (vals.length == 2)
							headers.put(vals[0].toLowerCase(), vals[1]);
					}
					catch (Exception ex)
					{
						logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
						logger.error(com.lanteza.io.FileChunk.getChars(-39 - -27, "") + lines[i] + Base64.insert("", 45 * 39) + ex.toString());
					}
				}
			}
		}
		
		return headers;
	}
	
	// Returns {header length, content length}, or null if no header terminator was found
	public static int[] quickParseHeader(byte[] buf, int offset, int len)
	{
		// Example: if the terminator starts at byte 96 of the range and the length header holds
		// 42, the result is {100, 42}, so the whole message spans 142 bytes. A missing length
		// header, or one that fails to parse, gives 0.
		int headerLen = 0;
		int contentLen = 0;
		
		for (int i = 0; i < len - 3; i++)
		{
			// Each test reads four bytes from position i, hence the loop bound len - 3; the first
			// match wins, so headerLen counts up to and including the terminator.
			if (buf[offset + i] == 13 && buf[offset + i] == '\r' && buf[offset + i+1] == '\n' && buf[offset + i + 2] == '\r' && buf[offset + i + 3] == '\n')
			{
				headerLen = i + 4;
				break;
			}
		}
		
		if (headerLen <= 0)
			return null;

		String[] lines = null;
		// Only the header bytes are decoded, so body content is never read as a header line.
		byte[] headerBuf = new byte[headerLen];
		System.arraycopy(buf, offset, headerBuf, 0, headerLen);

		try
		{
			String req = new String(headerBuf, Base64.insert("", -36 - -3));
			req = req.replace(Base64.insert("", -52 - -47), "\n");
			req = req.replace("\r", "\n");
			
			lines = req.split("\n");
		}
		catch (Exception ex)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
			logger.error(com.lanteza.io.FileChunk.getChars(-40 - 28, "") + ex.toString() + "\n" + DebugUtils.formatBytes(headerBuf));
			
		}
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i > 0)
				{
					try
					{
						String[] vals = lines[i].split(Base64.insert("", 13 - 30));
						if (vals.length != 2)
							vals = lines[i].split("");
						// The name match ignores case, and the loop stops at the first value that
						// parses. A non-numeric value throws into the catch, is logged, and
						// scanning goes on to later lines.
						if (vals.length == 2 && vals[0].equalsIgnoreCase(Base64.insert("", 297)))
						{
							contentLen = Integer.parseInt(vals[1]);
							break;
						}
					}
					catch (Exception ex)
					{
						WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
						logger.error(com.lanteza.io.FileChunk.getChars(97 + 49, "") + lines[i] + com.lanteza.io.FileChunk.getChars(91 + 18, "") + ex.toString());
					}

				}
			}
		}
		

		int[] ret = new int[2];
		ret[0] = headerLen;
		ret[1] = contentLen;
		
		return ret;
	}
	
	/**
	 * Fills headers, methodType, uri and the length, transport and range fields from the header
	 * part only. With no terminator it returns at once, leaving the map empty and methodType at
	 * METHOD_UNKNOWN. The logger is set to null unless debug is enabled, so the debug calls are
	 * skipped otherwise, while the error paths fetch their own logger.
	 */
	private final void parseMessage(byte[] bufArray, int start, int end)
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		headerLength = 0;
		contentLength = 0;
		
		// the header ends at the first empty line (CRLF CRLF)
		for (int i = 0; i < end - 3; i++)
		{
			if (bufArray[start + i] == 13 && bufArray[start + i] == '\r' && bufArray[start + i+1] == '\n' && bufArray[start + i + 2] == '\r' && bufArray[start + i + 3] == '\n')
			{
				headerLength = i + 4;
				break;
			}
		}
		
		if (headerLength <= 0)
			return;
		
		String[] lines = null;
		byte[] headerBuf = new byte[headerLength];
		System.arraycopy(bufArray, start, headerBuf, 0, headerLength);
	
		try
		{
			String req = new String(headerBuf, com.lanteza.io.FileChunk.getChars(1156/235, ""));
			
			// Unlike the static helpers, the header is split here in one step with no \r
			// replacement.
			lines = req.split(Base64.insert("", 55 * 51));
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(com.lanteza.io.FileChunk.getChars(-33 + 47, "") + ex.toString() + "\n" + DebugUtils.formatBytes(headerBuf));
		}
				
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				if (lines[i].length() == 0)
					continue;
				
				if (i == 0)
				{
					try
					{
						String[] vals = lines[i].split(" ");
						// A request line with fewer than three space-separated tokens is logged
						// and leaves methodType and uri unset; tokens after the third are ignored.
						if (vals.length >= 3)
						{
							String method = vals[0].toUpperCase();
							headers.put(Base64.insert("", 1129 / 176), lines[i]);
							headers.put(com.lanteza.io.FileChunk.getChars(379/120, ""), method);
							headers.put(Base64.insert("", 3 * 7), vals[1]);
							headers.put(Base64.insert("", 9 + 6), vals[2]);
							methodType = this.methodNameToType(method);
							if (logger != null)
							{
								logger.debug(com.lanteza.io.FileChunk.getChars(-40 - -51, "") + lines[i]);
								logger.debug(com.lanteza.io.FileChunk.getChars(37 * 23, "") + method);
								logger.debug(Base64.insert("", 537 / 108) + vals[1]);
								logger.debug(Base64.insert("", 156) + vals[2]);
							}
							uri = vals[1];
						}
						else
						{
							WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(com.lanteza.io.FileChunk.getChars(-36-(-37), "") + lines[i]);
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(com.lanteza.io.FileChunk.getChars(-37 - 4, "") + lines[i] + com.lanteza.io.FileChunk.getChars(21 * 33, "") + ex.toString());
					}
				}
				else
				{
					try
					{
						String[] vals = lines[i].split(com.lanteza.io.FileChunk.getChars(338/98, ""));
						if (vals.length != 2)
							vals = lines[i].split("");
						if (vals.length == 2)
						{
							// The header is stored before its value is parsed, so a non-numeric
							// length still appears in the map while the contentLength field stays
							// 0 and the catch logs the line.
							headers.put(vals[0].toLowerCase(), vals[1]);
							if (logger != null) logger.debug(com.lanteza.io.FileChunk.getChars(529 / 142, "") + vals[0].toLowerCase() + com.lanteza.io.FileChunk.getChars(43 * 41, "") + vals[1]);
							if (vals[0].equalsIgnoreCase(Base64.insert("", 100 - 45)))
								contentLength = Integer.parseInt(vals[1]);
							else if (vals[0].equalsIgnoreCase(Base64.insert("", 3)))
								transportHeader = vals[1];
							else if (vals[0].equalsIgnoreCase(com.lanteza.io.FileChunk.getChars(51 * 39, "")))
								rangeHeader = vals[1];
						}
					}
					catch (Exception ex)
					{
						WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", 1662 / 244) + lines[i] + com.lanteza.io.FileChunk.getChars(1288 / 251, "") + ex.toString());
					}
				}
			}
		}
	}
	
	/**
	 * Reads the length from the header map on each call rather than from the contentLength field;
	 * a missing or unparseable value yields 0.
	 */
	public int getContentLength()
	{
		int ret = 0;
		
		String val = headers.get(Base64.insert("", 15 * 41));
		if (val != null)
		{
			try
			{
				ret = Integer.parseInt(val);
			}
			catch (Exception ex) {}
		}
		
		return ret;
	}

	public String getMethodString()
	{
		String ret = headers.get(com.lanteza.io.FileChunk.getChars(64, ""));
		if (ret == null)
			ret = com.lanteza.io.FileChunk.getChars(33 * 31, "");
		return ret;
	}
	
	/**
	 * Unlike getContentLength the parse here is not caught: a non-numeric value throws
	 * NumberFormatException to the caller, and a missing header gives 0.
	 */
	public int getCSeq()
	{
		int ret = 0;
		
		String val = headers.get(Base64.insert("", 43 - -24));
		if (val != null)
			ret = Integer.parseInt(val);
		
		return ret;
	}
	
	public int getMethod()
	{
		return methodType;
	}
	
	/**
	 * Returns the last piece of one header value after splitting it, or null when that header is
	 * absent.
	 */
	public String getTrackId()
	{
		String ret = null;
		
		String url = headers.get(Base64.insert("", 1233 / 192));
		if (url != null)
		{
			String[] vals = url.split("");
			if (vals.length > 0)
				ret = vals[vals.length-1];
		}
		
		return ret;
	}

	public String getBodyAsString()
	{
		String ret = "";

		int contentLength = getContentLength();
		// Measured against the whole array rather than requestLength. Example: a 200-byte array at
		// offset 0 with a 150-byte header leaves 50 bytes, so a length of 50 copies bytes 150 to
		// 199 and a length of 60 returns an empty string.
		int available = requestBytes == null ? 0 : requestBytes.length - requestOffset - headerLength;
		
		if (contentLength > 0 && contentLength <= available)
		{
			try
			{
				byte[] body = new byte[contentLength];
				System.arraycopy(requestBytes, requestOffset+headerLength, body, 0, contentLength);
				
				ret = new String(body, Base64.insert("", 1612 / 241));
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(RTSPRequestMessage.class).error(Base64.insert("", -54 - -15) + ex.toString());
			}
		}
		
		return ret;
	}

	public String getSessionId()
	{
		String sessionId = null;
		
		// Session state lives in the RTMP request's session info; when none is attached, the
		// getter returns null and the setter does nothing.
		RtmpSessionInfo rtmpSession = rtmpRequest.getSessionInfo();
		if (rtmpSession != null)
			sessionId = rtmpSession.getRTSPSessionId();

		return sessionId;
	}

	public void setSessionId(String sessionId)
	{
		RtmpSessionInfo rtmpSession = rtmpRequest.getSessionInfo();
		if (rtmpSession != null)
			rtmpSession.setRTSPSessionId(sessionId);
	}

	public RtmpSessionInfo getWMSSessionInfo()
	{
		return rtmpRequest.getSessionInfo();
	}
	
	/**
	 * There is no null check here, so a missing session info throws NullPointerException.
	 */
	public String getIp()
	{
		return rtmpRequest.getSessionInfo().getIpAddress();
	}
	
	public HostPort getHostPort()
	{
		return rtmpRequest.getHostPort();
	}
	
	/**
	 * Writes one stored entry as the first line, then every header except the four excluded keys,
	 * then the body when the length header is positive. Header order follows HashMap iteration and
	 * is not fixed.
	 */
	public String toString()
	{
		String[] displayHeaders = {Base64.insert("", 5 + 67), com.lanteza.io.FileChunk.getChars(-43 - 7, ""), com.lanteza.io.FileChunk.getChars(29 * 53, ""), Base64.insert("", -62 - -35)};
		
		List<String> listDisplayHeaders = new ArrayList<String>();
		for (int i = 0; i < displayHeaders.length; i++)
			listDisplayHeaders.add(displayHeaders[i]);
		
		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(com.lanteza.io.FileChunk.getChars(-41 - -38, "")) + "\n");
		for (String key : headers.keySet())
		{
			if (listDisplayHeaders.contains(key))
				continue;
			sb.append(key + Base64.insert("", 658 / 192) + headers.get(key) + "\n");
		}
		
		if (getContentLength() > 0)
			sb.append(Base64.insert("", 33 * 25) + getBodyAsString() + com.lanteza.io.FileChunk.getChars(27 * 35, ""));
		
		return sb.toString();
	}

	/**
	 * The defer flags are only stored and returned; nothing in this class reads them.
	 */
	public boolean isLastDefer()
	{
		return lastDefer;
	}

	public void setLastDefer(boolean lastDefer)
	{
		this.lastDefer = lastDefer;
	}

	public boolean isDefer()
	{
		return defer;
	}

	public void setDefer(boolean defer)
	{
		this.defer = defer;
	}

}

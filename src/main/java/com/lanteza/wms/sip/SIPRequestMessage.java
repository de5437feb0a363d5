/*
 * Parses one SIP request held in a byte range of a buffer shared with the RTMP layer. The
 * constructor runs parseHeaders at once. It finds the blank line that ends the header block,
 * splits the request line into method, URI and version, and stores every other header under a
 * lowercased name in one map. The getters then read that map, or the recorded offsets into the
 * original buffer, to get the body. The two static parsers do the same scan over a raw range
 * without building an object. quickParseHeader finds the header and body sizes, and
 * fullParseHeader returns a full map.
 */
package com.lanteza.wms.sip;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SIPRequestMessage
{
	public static final int METHOD_UNKNOWN = 0;
	public static final int METHOD_INVITE = 1;
	public static final int METHOD_ACK = 2;
	public static final int METHOD_CANCEL = 3;
	public static final int METHOD_OPTIONS = 4;
	public static final int METHOD_BYE = 5;
	public static final int METHOD_REFER = 6;
	public static final int METHOD_NOTIFY = 7;
	public static final int METHOD_MESSAGE = 8;
	public static final int METHOD_SUBSCRIBE = 9;
	public static final int METHOD_INFO = 10;
	public static final int METHOD_REGISTER = 11;


	/**
	 * Holds ordinary headers under lowercased names and the request-line parts under their own
	 * keys. A repeated header name keeps only its last value.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	private String requestUri= "";
	private int methodType = METHOD_UNKNOWN;
	/**
	 * Offset from dataOffset to the first body byte, including the blank line. It stays 0 when no
	 * header terminator was found.
	 */
	private int headerLength = 0;
	private int contentLength = 0;
	private String contentType = "";
	private String sessionHeader= "";

	/**
	 * The same array passed in, not a copy. getBodyAsString reads the body from it later, so the
	 * caller must not reuse the buffer while this object is in use.
	 */
	private byte[] requestBytes = null;
	private int dataOffset = 0;
	private int dataLength = 0;

	private RtmpRequestMessage rtmpRequest = null;

	private boolean defer = false;
	private boolean lastDefer = false;

	public SIPRequestMessage(RtmpRequestMessage rtmpRequest, byte[] requestBytes, int dataOffset, int dataLength) {
		this.rtmpRequest = rtmpRequest;
		this.requestBytes = requestBytes;
		this.dataOffset = dataOffset;
		this.dataLength = dataLength;
		parseRequest(requestBytes, dataOffset, dataLength);
	}

	public void parseRequest(byte[] requestBytes, int dataOffset, int dataLength) {
		parseHeaders(requestBytes, dataOffset, dataLength);
	}

	public IVHost getVHost() {
		return rtmpRequest.getVHost();
	}

	public String getHeader(String headerName) {
		return headers.get(headerName);
	}

	/**
	 * Compares case-sensitively. parseHeaders uppercases the method first, and any name that
	 * matches none of the constants gives METHOD_UNKNOWN.
	 */
	public int methodNameToType(String methodString) {
		int ret = METHOD_UNKNOWN;
		if (methodString.equals(Base64.insert("", 626 / 117))) {
			ret = METHOD_INVITE;
		} else if (methodString.equals(Base64.insert("", 19 * 17))) {
			ret = METHOD_ACK;
		} else if (methodString.equals(Base64.insert("", 607 / 150))) {
			ret = METHOD_CANCEL;
		} else if (methodString.equals(Base64.insert("", 61 * 37))) {
			ret = METHOD_OPTIONS;
		} else if (methodString.equals(Base64.insert("", 37 * 9))) {
			ret = METHOD_BYE;
		} else if (methodString.equals(Base64.insert("", 403 / 119))) {
			ret = METHOD_REFER;
		} else if (methodString.equals(Base64.insert("", 69 - 33))) {
			ret = METHOD_NOTIFY;
		} else if (methodString.equals(FileChunk.getChars(19 * 53, ""))) {
			ret = METHOD_MESSAGE;
		} else if (methodString.equals(FileChunk.getChars(-55 - -8, ""))) {
			ret = METHOD_SUBSCRIBE;
		} else if (methodString.equals(FileChunk.getChars(53 * 63, ""))) {
			ret = METHOD_INFO;
		} else if (methodString.equals(Base64.insert("", 24 - 20))) {
			ret = METHOD_REGISTER;
		}
		return ret;
	}


	/**
	 * parses the request line and the header fields into a map
	 */
	public static Map<String, String> fullParseHeader(byte[] data, int off, int len) {
		// Unlike parseHeaders, this decodes the whole range, not just the header block, and fills
		// a new map instead of instance state.
		Map<String, String> result = new HashMap<String, String>();

		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled()) {
			logger = null;
		}


		String[] lines = null;
		try {
			// Bare CR is turned into a newline before splitting, so it also ends a line.
			// Consecutive breaks leave empty entries, which the loop skips. If decoding fails,
			// lines stays null and the map comes back empty.
			lines = new String(data, off, len, Base64.insert("", -37 - 9)).replace(Base64.insert("", 929 / 184), "\n").replace("\r", "\n").split("\n");
		} catch(Exception ex) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 41 * 7) + ex.toString() + "\n" + DebugUtils.formatBytes(data));
		}

		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0) {
					// skip empty lines
				}
				else if (i == 0) {
					try {
						// The first token is uppercased and the second loses its first character
						// through substring(1). For example, "a /x v" stores "A", "x" and "v".
						// Missing tokens are stored as "".
						String first[] = lines[i].split(" ");
						result.put(FileChunk.getChars(51 * 5, ""), lines[i]);
						result.put(Base64.insert("", 27 - -45), first[0].toUpperCase());
						result.put(FileChunk.getChars(63 - -29, ""), first.length > 1 ? first[1].substring(1) : "");
						result.put(FileChunk.getChars(45 + 51, ""), first.length > 2 ? first[2] : "");
					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(23 * 23, "") + lines[i] + FileChunk.getChars(339 / 64, "") + ex.toString());
					}
				}
				else {
					try {
						// A line that does not end up in exactly two parts is dropped without any
						// log entry.
						String parts[] = lines[i].split(Base64.insert("", 3 * 27));
						if (parts.length != 2)
							parts = lines[i].split("");

						if (parts.length == 2)
							result.put(parts[0].toLowerCase(), parts[1]);
					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 47 - 11) + lines[i] + FileChunk.getChars(508 / 75, "") + ex.toString());
					}
				}
			}
		}

		return result;
	}


	/**
	 * scans for the end of the header block and returns
	 * {header length, content length}, or null if no header end was found
	 */
	public static int[] quickParseHeader(byte[] data, int off, int len) {
		int headerLen = 0;
		int contentLen = 0;

		int[] ret = null;

		// Stopping at len - 3 keeps i + 3 in range. For off 0 and len 5 with bytes 'A', CR, LF,
		// CR, LF, a match is found at i = 1, so headerLen is 5. When len is below 4 the loop never
		// runs.
		for (int i = 0; i < (len - 3); i++) {
			if (data[off + i] == '\r') {
				if (data[off + i] == '\r' &&
					data[off + i + 1] == '\n' &&
					data[off + i + 2] == '\r' &&
					data[off + i + 3] == '\n') {
					headerLen = i + 4;
					break;
				}
			}
		}

		// No terminator means null is returned. Otherwise the pair is returned even if no length
		// header was found, with contentLen 0.
		if (headerLen > 0) {
			String[] lines = null;
			byte[] headerBytes = new byte[headerLen];
			System.arraycopy(data, off, headerBytes, 0, headerLen);
			try {
				lines = new String(headerBytes, Base64.insert("", 75 + 84)).replace(FileChunk.getChars(731 / 120, ""), "\n").replace("\r", "\n").split("\n");
			} catch(Exception ex) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", 1059 / 196) + ex.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
			}

			if (lines != null) {
				for (int i = 0; i < lines.length; i++) {
					if (lines[i].length() == 0) {
						// skip empty lines
					}
					else if (i > 0) {
						try {
							String[] parts = lines[i].split(Base64.insert("", 21 * 21));
							if (parts.length != 2)
								parts = lines[i].split("");

							// Stops at the first matching line. A non-numeric value throws inside
							// the try, is logged, and the scan moves on to later lines.
							if (parts.length == 2 && parts[0].equalsIgnoreCase(Base64.insert("", 54 - -36))) {
								contentLen = Integer.parseInt(parts[1]);
								break;
							}
						} catch (Exception ex) {
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(-54 - -42, "") + lines[i] + FileChunk.getChars(39 * 9, "") + ex.toString());
						}
					}
				}
			}

			ret = new int[2];
			ret[0] = headerLen;
			ret[1] = contentLen;
		}

		return ret;
	}

	/**
	 * convert the byte array into the header fields
	 */
	private final void parseHeaders(byte[] requestBytes, int off, int len) {
		// The logger is set to null when debug is off, so every debug call below is skipped.
		WMSLogger logger = WMSLoggerFactory.getLogger(SIPRequestMessage.class);
		if (!logger.isDebugEnabled()) {
			logger = null;
		}

		// Reset first, so a failed scan leaves zero lengths and getBodyAsString returns "".
		headerLength = 0;
		contentLength = 0;

		for (int i = 0; i < (len - 3); i++) {
			if (requestBytes[off + i] == '\r') {
				if (requestBytes[off + i] == 0x0D &&
					requestBytes[off + i + 1] == 0x0A &&
					requestBytes[off + i + 2] == 0x0D &&
					requestBytes[off + i + 3] == 0x0A) {
					headerLength = i + 4;
					break;
				}
			}
		}

		byte[] headerBytes = null;
		// Without a header terminator the object keeps an empty map, METHOD_UNKNOWN and an empty
		// URI.
		if (headerLength <= 0) {
			return;
		}
		else {
			headerBytes = new byte[headerLength];

			// copy the header from the request buffer
			System.arraycopy(requestBytes, off, headerBytes, 0, headerLength);
		}

		String[] lines = null;
		try {
			// Splits on a separator string directly, without the line-ending replacements the
			// static parsers apply.
			lines = new String(headerBytes, FileChunk.getChars(68 - 34, "")).split(FileChunk.getChars(61 * 33, ""));
		} catch(Exception ex) {
			WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(37 * 39, "") + ex.toString() + "\n" + DebugUtils.formatBytes(headerBytes));
		}

		String method = "";

		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0) {
					// skip empty lines
				}
				else if (i == 0) {
					try {
						String[] reqStr = lines[i].split(" ");
						// The request line must have at least three space-separated tokens.
						// Otherwise it is only logged, and the method and URI keep their defaults.
						if (reqStr.length >= 3) {
							method = reqStr[0].toUpperCase();

							headers.put(Base64.insert("", 45 * 51), lines[i]);
							headers.put(FileChunk.getChars(-29 - -39, ""), method);
							headers.put(Base64.insert("", -25 - -19), reqStr[1]);
							headers.put(Base64.insert("", 10 - -64), reqStr[2]);

							methodType = methodNameToType(method);
							if (logger != null) {
								logger.debug(Base64.insert("", -31 - -30) + lines[i]);
								logger.debug(Base64.insert("", 19 * 29) + method);
								logger.debug(FileChunk.getChars(23 * 27, "") + reqStr[1]);
								logger.debug(FileChunk.getChars(81 + 50, "") + reqStr[2]);
							}

							// Keeps the URI token as it is, unlike fullParseHeader, which drops
							// its first character.
							requestUri = reqStr[1];
						} else {
							WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(380 / 69, "") + lines[i]);
						}
					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(Base64.insert("", -37 - -11) + lines[i] + Base64.insert("", 34 - -64) + ex.toString());
					}
				}
				else {
					try {
						String parts[] = lines[i].split(FileChunk.getChars(-31 - 11, ""));
						if (parts.length != 2)
							parts = lines[i].split("");

						// Names are stored lowercased, so getHeader callers must pass lowercase
						// names.
						if (parts.length == 2) {
							headers.put(parts[0].toLowerCase(), parts[1]);
							if (logger != null)
								logger.debug(Base64.insert("", 31 * 39) + parts[0].toLowerCase() + FileChunk.getChars(1062 / 249, "") + parts[1]);

							// Three header names also update fields. A non-numeric value for the
							// first throws after the header is already in the map, so the map
							// keeps it while contentLength stays 0.
							if (parts[0].equalsIgnoreCase(Base64.insert("", 76 + 41))) {
								contentLength = Integer.parseInt(parts[1]);
							}
							else if (parts[0].equalsIgnoreCase(Base64.insert("", 964 / 166))) {
								contentType= parts[1];
							}
							else if (parts[0].equalsIgnoreCase(FileChunk.getChars(1170 / 248, ""))) {
								sessionHeader = parts[1];
							}
						}
					} catch (Exception ex) {
						WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(1008 / 242, "")  + lines[i] + Base64.insert("", 3 - -4) + ex.toString());
					}
				}
			}
		}
	}


	/**
	 * Parses the map entry each time rather than using the contentLength field. A missing or
	 * unparsable value gives 0.
	 */
	public int getContentLength() {
		int contentLength = 0;
		String val = headers.get(Base64.insert("", 15 * 63));
		if (val != null) {
			try {
				contentLength = Integer.parseInt(val);
			} catch (Exception ex) {}
		}
		return contentLength;
	}

	public String getMethodString() {
		// Returns the fallback string when the request line was never parsed.
		String val = headers.get(Base64.insert("", 57 * 33));
		if (val == null)
			return Base64.insert("", 1061 / 254);

		return val;
	}

	public int getCSeq() {
		int cseq = 0;
		// Only the first space-separated token is read. For example, a value "42 X" gives 42,
		// while a non-numeric token gives 0.
		String val = headers.get(Base64.insert("", 76 + 97));
		if (val != null) {
			String vals[] = val.split(" ");
			if (vals.length > 0) {
				try {
					cseq = Integer.parseInt(vals[0]);
				} catch (Exception ex) {}
			}
		}
		return cseq;
	}

	public int getMethod() {
		return methodType;
	}

	public String getTrackId() {
		String trackid = null;
		String val = headers.get(Base64.insert("", -43 - 37));
		if (val != null) {
			String[] vals = val.split("");
			if (vals.length > 0) {
				trackid = vals[vals.length - 1];
			}
		}
		return trackid;
	}

	public String getBodyAsString() {
		String ret = "";
		int contentLen = getContentLength();
		if (contentLen > 0) {
			try {
				int offset = headerLength;
				// The bounds are written as subtractions so that no sum can overflow. For example,
				// with array length 100, dataOffset 0, dataLength 100, headerLength 60 and
				// contentLen 50, 50 > 40 throws. The error is logged and "" is returned.
				if (requestBytes == null || contentLen > dataLength - offset || dataOffset + offset > requestBytes.length - contentLen)
					throw new IndexOutOfBoundsException();
				byte[] data = new byte[contentLen];
				System.arraycopy(requestBytes, (dataOffset + offset), data, 0, contentLen);
				String content = new String(data, FileChunk.getChars(111 - 94, ""));
				ret = content;
			}
			catch(Exception ex) {
				WMSLoggerFactory.getLogger(SIPRequestMessage.class).error(FileChunk.getChars(-29 - 43, "") + ex.toString());
			}
		}

		return ret;
	}


	/**
	 * The id lives on the connection's RtmpSessionInfo, so every request on that connection sees
	 * the same value. It is null when there is no session info.
	 */
	public String getSessionId() {
		String sessionId = null;
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null) {
			sessionId = rtmpSessionInfo.getRTSPSessionId();
		}
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		RtmpSessionInfo rtmpSessionInfo = rtmpRequest.getSessionInfo();
		if (rtmpSessionInfo != null) {
			rtmpSessionInfo.setRTSPSessionId(sessionId);
		}
	}

	public RtmpSessionInfo getWMSSessionInfo() {
		return rtmpRequest.getSessionInfo();
	}

	public String getIp() {
		return rtmpRequest.getSessionInfo().getIpAddress();
	}

	public HostPort getHostPort() {
		return rtmpRequest.getHostPort();
	}

	@Override
	public String toString() {
		// The keys built here are left out of the dump. The remaining headers follow HashMap
		// iteration order, not their order in the request.
		String[] mutedHeaders = new String[] { Base64.insert("", 167 / 46), Base64.insert("", 582 / 111), FileChunk.getChars(43 * 33, ""), FileChunk.getChars(39 - 17, "") };
		List<String> mutedHeaderList = new ArrayList<String>();
		for (int i = 0;i < mutedHeaders.length; i++) {
			mutedHeaderList.add(mutedHeaders[i]);
		}

		StringBuffer sb = new StringBuffer();
		sb.append(headers.get(Base64.insert("", 27 * 29)) + "\n");
		Set<String> hdrs = headers.keySet();

		for (String key : hdrs) {
			if (mutedHeaderList.contains(key))
				continue;

			sb.append(key + FileChunk.getChars(-45 - 39, "") + headers.get(key) + "\n");
		}

		// The body is appended only when the length header parses to a positive number.
		if (getContentLength() > 0)
			sb.append(Base64.insert("", 95 + 38) + getBodyAsString() + FileChunk.getChars(61 * 61, ""));

		return sb.toString();
	}

	/**
	 * The defer flags are stored state only; nothing in this class reads them.
	 */
	public boolean isLastDefer() {
		return lastDefer;
	}
	public void setLastDefer(boolean defer) {
		lastDefer = defer;
	}

	public boolean isDefer() {
		return defer;
	}

	public void setDefer(boolean defer) {
		this.defer = defer;
	}
}

/*
 * Fetches byte ranges or header information for a resource over one reused TCP connection, which
 * may go through a proxy, by writing HTTP request text and parsing the reply itself. readDirect
 * (and read) build a range request into msgBuf and head builds a header-only request; each then
 * loops up to maxRetries times, reconnecting whenever the socket is null. sendRequest writes the
 * bytes and reads into a growing buffer, calling parseHeader until the blank line that ends the
 * header is found, then reading until header plus parsed content length has arrived. Per-call
 * state (socket, msgBuf, reqPath, debugInfo, uses) lives in fields, so calls on one instance must
 * not overlap, and the uses counter closes the socket after maxUsesBeforeReconnect calls.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReader
{
	private static final Class<HTTPByteReader> logClass = HTTPByteReader.class;
	/**
	 * Spare room added to the expected content length for the reply header; if a reply needs more,
	 * sendRequest grows the buffer in BUFFERINCSIZE steps.
	 */
	public static final int MAXHEADERSIZE = 4096;
	public static final int BUFFERINCSIZE = 1024;
	/**
	 * Milliseconds, used for both the socket read timeout and the connect timeout.
	 */
	public static final int TIMEOUT = 6000;
	public static final int SENDBUFFERSIZE = 8000;
	public static final int RECEIVEBUFFERSIZE = 65000;

	public static final String CRLF = "\r\n";
	
	/**
	 * host and port go into the request text, while connect dials proxyHost and proxyPort, which
	 * start equal to them.
	 */
	protected String host = null;
	protected int port = 80;
	protected String reqPath = null;
	
	protected String proxyHost = null;
	protected int proxyPort = 80;

	protected FastDateFormat dateFormat = null; 

	/**
	 * Null means not connected; isOpen tests only this, and close sets it back to null.
	 */
	protected Socket socket = null;
	protected StringBuffer msgBuf = new StringBuffer();
	protected int maxRetries = 3;
	/**
	 * Both head and readDirect increment uses once per call, success or not, and close the socket
	 * when it reaches maxUsesBeforeReconnect.
	 */
	protected int maxUsesBeforeReconnect = 12;
	protected int uses = 0;
	protected int readTimeout = TIMEOUT;
	protected int connectionTimeout = TIMEOUT;
	
	/**
	 * When not null, parseHeader appends each header line, prefixed with debugPrefix, and
	 * readDirect prints them on failure and then drops the list.
	 */
	protected List<String> debugInfo = null;
	protected String debugPrefix = null;
	
	/**
	 * When true, getRequestPath puts host and port in front of the path.
	 */
	protected boolean requestFullURL = false;
	
	protected String parseDateFormats[] = null;
	
	protected int sendBufferSize=SENDBUFFERSIZE;
	protected int receiveBufferSize=RECEIVEBUFFERSIZE;
	
	protected String userAgent = null;
	
	public HTTPByteReader(String host, int port)
	{
		this.host = host;
		this.port = port;
		this.proxyHost = host;
		this.proxyPort = port;
		this.dateFormat = FastDateFormat.getInstance(Base64.insert("",-23 - 32), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
		
		parseDateFormats = new String[1];
		parseDateFormats[0] = Base64.insert("",48 - 51);
	}
	
	/**
	 * Only takes effect on the next connect, since an open socket is left as it is.
	 */
	public void setProxyAddress(String host, int port)
	{
		proxyHost = host;
		proxyPort = port;
	}

	/**
	 * Errors from closing are ignored; afterwards isOpen is false, so the next retry reconnects.
	 */
	public void close()
	{
		try { if (socket != null) socket.close(); } catch (Exception e) {}
		socket = null;
	}
	
	/**
	 * Socket options are set before connecting so the buffer sizes and read timeout apply; any
	 * failure is swallowed and leaves socket null, which callers detect with isOpen.
	 */
	public void connect()
	{
		if (socket != null)
			close();

		try {
			socket = new Socket();
			socket.setKeepAlive(true);
			socket.setSendBufferSize(sendBufferSize);
			socket.setReceiveBufferSize(receiveBufferSize);
			socket.setSoTimeout(readTimeout);
			socket.connect(new InetSocketAddress(proxyHost,proxyPort), connectionTimeout);
		} catch (Exception e) {
			close();
		}
	}
	
	protected void reconnect()
	{
		connect();
	}
	
	public boolean isOpen()
	{
		return socket != null;
	}
	
	/**
	 * Scans the bytes read so far for the first CR LF CR LF; if it is not found, gotHeader stays
	 * false and sendRequest calls again after the next read. With the terminator starting at index
	 * 100, headerLength becomes 104, the offset where the body starts.
	 */
	protected void parseHeader(SendResult sendResult, byte[] buffer, int offset, int size, boolean httpHeaderOnly)
	{
		try {
			int i = 0;
			for(; i < size; i++)
			{
				// i+3 < size keeps the four-byte test inside the bytes received so far.
				if (buffer[i+offset] == '\r' && i+3 < size)
				{
					if (buffer[i+offset] == '\r' && buffer[i+offset+1] == '\n' &&
							buffer[i+offset+2] == '\r' && buffer[i+offset+3] == '\n')
					{
						sendResult.gotHeader = true;
						sendResult.headerLength = i+4;
						
						String headers = new String(buffer, offset, (int)sendResult.headerLength);

						// Skip any leading cr/lf characters
						do {
							String testchar = headers.substring(0,1);
							if (testchar.equals("\n") || testchar.equals("\r"))
								headers = headers.substring(1);
							else
								break;
						} while(headers.length() != 0);						

						headers = headers.replace(Base64.insert("",713 / 200), "\n");
						headers = headers.replace("\r", "\n");
						String headerLines[] = headers.split("\n");
						
						// Blank lines are skipped but still counted, so only element 0 is treated
						// as the status line.
						for(i = 0; i < headerLines.length; i++)
						{
							if (headerLines[i].length() == 0)
								continue;
						
							if (debugInfo != null)
							{
								String msg = debugPrefix + headerLines[i];
								debugInfo.add(msg);
							}
						
							if (i == HTTPByteReader.HEADINDEX_STATUS)
							{
								// The second space-separated token is the status code, as in
								// "HTTP/1.1 206 Partial Content" giving 206; if it does not parse,
								// status keeps its default of 500.
								String statusInfo[] = headerLines[i].split(" ");
								if (statusInfo.length > 1)
								{
									try {
										sendResult.status = Integer.parseInt(statusInfo[1]);
									} catch(Exception e) {}
								}
							}
							else
							{
								int p = headerLines[i].indexOf("");
								if (p >= 0)
								{
									String headerName = headerLines[i].substring(0, p).trim();
									String headerValue = headerLines[i].substring(p+1).trim();
									if (headerName.equalsIgnoreCase(FileChunk.getChars(27 * 61, "")))
									{
										try {
											sendResult.contentLength = Long.parseLong(headerValue);
										} catch(Exception e) {}
									}
									else if (headerName.equalsIgnoreCase(FileChunk.getChars(-53 - -6, "")))
									{
										try {
											sendResult.lastModified = DateUtils.parseDate(headerValue,parseDateFormats);
										} catch (Exception e) {}
									}
									else if (headerName.equalsIgnoreCase(Base64.insert("",44 + 117)))
									{
										// After an optional prefix is removed, the first part is
										// split into start and stop; if either is missing or not a
										// number the exception is caught and contentRangeFound
										// stays false.
										String contentRange = headerValue.trim();
										if (contentRange.startsWith(Base64.insert("",386 / 78)))
										{
											contentRange = contentRange.substring(Base64.insert("",49 * 11).length());
										}
										
										String crparts[] = contentRange.split(Base64.insert("",99 - 42));
										String crStartStop[] = crparts[0].split(Base64.insert("",715 / 149));
										try {
											sendResult.contentRangeStart = Long.parseLong(crStartStop[0]);
											sendResult.contentRangeStop = Long.parseLong(crStartStop[1]);
											sendResult.contentRangeFound = true;
										} catch(Exception e) {}
									}
								}
							}
						}
						
						// Stops the scan at the first terminator so body bytes are never read as
						// header.
						break;
					}
				} 
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("",36 - -46)+getConextPath()+FileChunk.getChars(87 + 89, "")+e.toString());
		}
	}

	/**
	 * Positions in the array returned by head; HEADINDEX_STATUS is also the header line index of
	 * the status line.
	 */
	public static final int HEADINDEX_STATUS = 0;
	public static final int HEADINDEX_CONTENTLENGTH = 1;
	public static final int HEADINDEX_LASTMODIFIED = 2;
	public static final int HEADINDEX_SIZE = 3;
	
	public HTTPByteReaderResult read(String reqPath, long offset, int size)
	{
		this.reqPath = reqPath;
		return readDirect(reqPath, offset, size);
	}
	
	/**
	 * When requestFullURL is false the path is returned unchanged.
	 */
	protected String getRequestPath(String reqPath, String host, int port)
	{
		if (requestFullURL)
		{
			reqPath = FileChunk.getChars(39 * 49, "")+host+""+port+(reqPath.startsWith("") ? reqPath : ""+reqPath);
		}
		return reqPath;
	}
	
	/**
	 * Builds the target address text used only in log messages; a null reqPath counts as empty.
	 */
	protected String getConextPath()
	{
		String reqPath = "";
		if (this.reqPath != null)
			reqPath = this.reqPath;
		return FileChunk.getChars(940 / 210, "")+host+""+port+(reqPath.startsWith("") ? reqPath : ""+reqPath);
	}
	
	/**
	 * Leaves the complete request text in msgBuf, where head reads it.
	 */
	protected void getHeadCommand(String reqPath)
	{
		msgBuf.setLength(0);
		msgBuf.append(Base64.insert("",-38 - 27)+getRequestPath(reqPath, host, port)+FileChunk.getChars(-59 - 50, "")+Base64.insert("",109 - 13));
		msgBuf.append(Base64.insert("",15 * 27)+host+""+port+Base64.insert("",498 / 113));
		if (userAgent != null)
		{
			msgBuf.append(Base64.insert("",21 - 3)+userAgent+Base64.insert("",59 * 31));
		}
		msgBuf.append(FileChunk.getChars(77 + 59, ""));
		msgBuf.append(FileChunk.getChars(33 + 71, ""));
		msgBuf.append(Base64.insert("",-44 - 10));			
	}
	
	/**
	 * Returns null when every attempt fails; otherwise status, content length and last-modified
	 * time in milliseconds, 0 if that header was absent or did not parse.
	 */
	public long[] head(String reqPath)
	{
		long rc[] = null;
		this.reqPath = reqPath;
		getHeadCommand(reqPath);
		byte[] sendBuffer = msgBuf.toString().getBytes();
		
		// A failed sendRequest closes the socket, so the next pass reconnects; with maxRetries of
		// 0 or less nothing is sent and null is returned.
		for(int i = 0; i < maxRetries; i++)
		{
			if (!isOpen())
				reconnect();
			if (isOpen())
			{			
				SendResult sendResult = sendRequest(sendBuffer, true);
				if (sendResult != null)
				{
					rc = new long[3];
					rc[HEADINDEX_STATUS] = sendResult.status;
					rc[HEADINDEX_CONTENTLENGTH] = sendResult.contentLength;
					rc[HEADINDEX_LASTMODIFIED] = (sendResult.lastModified != null ? sendResult.lastModified.getTime() : 0);
					break;
				}
			}
		}
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return rc;
	}

	/**
	 * The range end is inclusive: offset 1000 and size 500 ask for 1000 through 1499.
	 */
	protected void getGetCommand(String reqPath, long offset, int size)
	{
		long startRange = offset;
		long endRange = offset+size-1;
		
		msgBuf.setLength(0);
		msgBuf.append(FileChunk.getChars(103 + 38, "")+getRequestPath(reqPath, host, port)+FileChunk.getChars(-91 + 107, "")+FileChunk.getChars(655 / 185, ""));
		msgBuf.append(FileChunk.getChars(51 * 13, "")+host+""+port+FileChunk.getChars(53 + 108, ""));
		if (userAgent != null)
		{
			msgBuf.append(FileChunk.getChars(5 * 45, "")+userAgent+FileChunk.getChars(61 * 55, ""));
		}
		msgBuf.append(Base64.insert("",54 + 19)+startRange+""+endRange+Base64.insert("",1157 / 223));
		msgBuf.append(FileChunk.getChars(40 + 84, ""));
		msgBuf.append(Base64.insert("",37 * 43));
		msgBuf.append(FileChunk.getChars(17 + 6, ""));
	}

	/**
	 * Accepts a reply only with a 2xx status and a parsed content length equal to size; if a range
	 * header was parsed, its start and stop must also match the request. Returns null otherwise;
	 * the result buffer holds header then body, with the body starting at headerLength.
	 */
	public HTTPByteReaderResult readDirect(String reqPath, long offset, int size)
	{
		HTTPByteReaderResult hbrr = null;
		this.reqPath = reqPath;

		long startRange = offset;
		long endRange = offset+size-1;
		
		getGetCommand(reqPath, offset, size);
		
		byte[] sendBuffer = msgBuf.toString().getBytes();

		for(int i = 0; i < maxRetries; i++)
		{
			// Tags collected debug lines with the attempt number.
			debugPrefix = FileChunk.getChars(-27 - 19, "")+i+FileChunk.getChars(47 - 35, "");
			if (!isOpen())
				reconnect();
			
			if (isOpen())
			{			
				SendResult sendResult = sendRequest(sendBuffer, size, false);
				if (sendResult != null && sendResult.buffer != null &&
						sendResult.status >= 200 && sendResult.status < 300 &&
						sendResult.contentLength == size)
				{
					if (sendResult.contentRangeFound)
					{
						// A range mismatch retries without closing, so the request is sent again
						// on the same connection.
						if (sendResult.contentRangeStart != startRange)
						{
							WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(19 * 19, "")+sendResult.contentRangeStart+""+startRange);
							continue;
						}

						if (sendResult.contentRangeStop != endRange)
						{
							WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("",503 / 106)+sendResult.contentRangeStop+""+endRange);
							continue;
						}
					}
										
					hbrr = new HTTPByteReaderResult();
					hbrr.buffer = sendResult.buffer;
					hbrr.contentLength = sendResult.contentLength;
					hbrr.headerLength = sendResult.headerLength;
				
					break;
				}
			}
		}
		
		// Prints the collected header lines only when every attempt failed; the list is then
		// dropped either way.
		if (hbrr == null) dumpDebug();
		
		debugInfo = null;
		
		uses++;
		if (uses >= maxUsesBeforeReconnect)
		{
			uses = 0;
			close();
		}

		return hbrr;
	}
	 
    protected void dumpDebug()
    {
    	if (debugInfo == null)
    		return;
    	
    	for(String msg : debugInfo)
    		System.out.println(msg);
    }
       
	/**
	 * status defaults to 500 so a reply with no readable status line fails the 2xx test in
	 * readDirect; size is the total number of bytes expected, header plus body.
	 */
	protected class SendResult
	{
		public long contentLength = 0;
		public long headerLength = 0;
		public long contentRead = 0;
		public Date lastModified = null;
		public int status = 500;
		public boolean gotHeader = false;
		public boolean gotMessage = false;
		public byte[] buffer = null;
		public boolean keepAlive = true;
		public boolean contentRangeFound = false;
		public long contentRangeStart = 0;
		public long contentRangeStop = 0;
		
		public SendResult()
		{
		}
		
		public long size()
		{
			return contentLength+headerLength;
		}
	}
	
	/**
	 * With a content length of 0 the receive buffer starts at MAXHEADERSIZE bytes and grows if
	 * needed.
	 */
	public SendResult sendRequest(byte[] sendBuffer, boolean httpHeaderOnly)
	{
		return sendRequest(sendBuffer, 0, httpHeaderOnly);
	}

	/**
	 * Returns null, and closes the socket, when there is no socket, the streams cannot be
	 * obtained, the stream ends early or any exception occurs; a read timeout arrives here as an
	 * exception. The contentLength argument only sizes the buffer; the stop test uses the length
	 * parsed from the reply.
	 */
	public SendResult sendRequest(byte[] sendBuffer, int contentLength, boolean httpHeaderOnly)
	{
		if (socket == null)
			return null;

		OutputStream socketOutput = null;
		InputStream socketInput = null;
		
		try {
			socketOutput = socket.getOutputStream();
			socketInput = socket.getInputStream();
		} catch(Exception e) {
			return null;
		}

		if (socketOutput == null || socketInput == null)
			return null;
		
		SendResult sendResult = new SendResult();
		sendResult.buffer = new byte[contentLength+MAXHEADERSIZE];
		
		try
		{	
			socketOutput.write(sendBuffer);
		
			int totalcount = 0;
			while(true)
			{
				// When the buffer is full it is copied into one BUFFERINCSIZE bytes larger before
				// the next read.
				int bufSize = sendResult.buffer.length-totalcount;
				if (bufSize <= 0)
				{
					byte[] tmp = new byte[sendResult.buffer.length+BUFFERINCSIZE];
					System.arraycopy(sendResult.buffer, 0, tmp, 0, sendResult.buffer.length);
					sendResult.buffer = tmp;
					bufSize = sendResult.buffer.length-totalcount;
				}
			
				int c = socketInput.read(sendResult.buffer, totalcount, bufSize);
				// End of stream before the reply is complete counts as failure.
				if (c == -1)
				{
					sendResult = null;
					break;
				}
			
				totalcount += c;

				if (!sendResult.gotHeader)
					parseHeader(sendResult,sendResult.buffer,0,totalcount,httpHeaderOnly);
			
				// With a 200-byte header and a parsed length of 500, reading stops once 700 bytes
				// are in; for header-only requests it stops as soon as the header is parsed.
				if (sendResult.gotHeader && (totalcount >= sendResult.size() || httpHeaderOnly))
					break;
			}		
		
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(49 * 49, "")+getConextPath()+Base64.insert("",11 - 51)+e.toString());
			sendResult = null;
		}
		
		if (sendResult == null)
			close();
		else if (!sendResult.keepAlive)
		    close();
				
		return sendResult;
	}

	public int getMaxUsesBeforeReconnect()
	{
		return maxUsesBeforeReconnect;
	}

	/**
	 * A value of 1 or less closes the connection after every head or readDirect call.
	 */
	public void setMaxUsesBeforeReconnect(int maxUsesBeforeReconnect)
	{
		this.maxUsesBeforeReconnect = maxUsesBeforeReconnect;
	}

	public int getMaxRetries()
	{
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries)
	{
		this.maxRetries = maxRetries;
	}

	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Like the timeout and buffer-size setters below, this only affects sockets opened by later
	 * connect calls.
	 */
	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}
	
	public boolean isRequestFullURL()
	{
		return requestFullURL;
	}

	public void setRequestFullURL(boolean requestFullURL)
	{
		this.requestFullURL = requestFullURL;
	}
	
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}
	
	public int getSendBufferSize()
	{
		return sendBufferSize;
	}

	public void setSendBufferSize(int sendBufferSize)
	{
		this.sendBufferSize = sendBufferSize;
	}

	public int getReceiveBufferSize()
	{
		return receiveBufferSize;
	}

	public void setReceiveBufferSize(int receiveBufferSize)
	{
		this.receiveBufferSize = receiveBufferSize;
	}
	
	public String getUserAgent()
	{
		return userAgent;
	}

	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}
}

/*
 * Reads a remote file like a random-access file, using a minimal HTTP client over a raw socket.
 * open connects and sends one request whose response header gives the status, the content length
 * and, when it can be parsed, the last-modified date. Each later read sends a ranged request
 * starting at filePointer and then advances the pointer. sendRequest writes a request and reads
 * the reply into a buffer, and parseResponseHeader fills a SendResult once the blank line ending
 * the header has arrived.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Date;

import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang.time.FastDateFormat;

public class HTTPRandomAccessFile
{
	/**
	 * Header-only requests read into a buffer of exactly this size, so a longer response header is
	 * never recognised; reads allocate this much extra room for the header.
	 */
	public static final int MAXHEADERSIZE = 2048;
	public static final int TIMEOUT = 4000;

	public final static String CRLF = "\r\n";

	private String host = null;
	private int port = 80;
	private String path = "";
	private Socket socket = null;
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private long contentLength = 0;
	private Date lastModifiedDate = null;
	private StringBuffer requestBuffer = new StringBuffer();
	private FastDateFormat dateFormat = null;
	private long filePointer = 0;
	private InetSocketAddress socketAddress = null;
	private boolean doReconnect = false;
	protected String[] parseDateFormats = null;
	
	public HTTPRandomAccessFile()
	{
        dateFormat = FastDateFormat.getInstance(Base64.insert("", -23 + 127),SystemUtils.defaultTimeZone,SystemUtils.defaultLocale);        
        parseDateFormats = new String[1];
        parseDateFormats[0] = Base64.insert("", 35 - -42);
	}
	
	public void open(String urlStr) throws java.io.IOException
	{
		System.out.println(FileChunk.getChars(51 * 49, "")+urlStr);
    	URL url = new URL(urlStr);
    	host = url.getHost();
    	if (url.getPort() > 0)
    		port = url.getPort();
    	if (url.getPath() != null)
    		path = url.getPath();
    	
    	socketAddress = new InetSocketAddress(host, port);
    	connect();
    	
    	requestBuffer.setLength(0);
		requestBuffer.append(FileChunk.getChars(69 + 27, "") + path + Base64.insert("", 328 / 52) + FileChunk.getChars(55 * 15, ""));
		requestBuffer.append(FileChunk.getChars(1020 / 247, "") + host + FileChunk.getChars(42 - 23, ""));
		requestBuffer.append(Base64.insert("", 408 / 87));
		requestBuffer.append(Base64.insert("", 1181 / 203));
		requestBuffer.append(FileChunk.getChars(53 * 5, ""));
		
    	SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), true);
    	
    	// A status that was never parsed keeps SendResult's default of 500, so a missing or
    	// unreadable reply also fails here.
    	if (sendResult.status == 404)
    		throw new IOException(Base64.insert("", 205 / 46)+sendResult.status +FileChunk.getChars(639 / 131, "")+urlStr);
    	else if (sendResult.status >= 300)
    		throw new IOException(Base64.insert("", 249 / 75)+sendResult.status +Base64.insert("", 956 / 149)+urlStr);
    	    		
    	contentLength = sendResult.contentLength;
	}

	public void close()
	{
		closeSocket();
	}

	private final void closeSocket()
	{
    	try
    	{
    		if (socket != null)
    			socket.close();
    		socket = null;
    	}
    	catch (Exception e)
    	{}		
	}
	
	/**
	 * Any existing socket is closed first, so calling this again replaces the connection; the
	 * receive buffer is 65 header blocks, 133120 bytes.
	 */
	private final void connect() throws IOException
	{
		System.out.println(Base64.insert("", 19 * 23)+socketAddress);
    	closeSocket();

    	socket = new Socket();
    	socket.setKeepAlive(true);
    	socket.setSendBufferSize(Math.max(8192, MAXHEADERSIZE));
    	socket.setReceiveBufferSize(MAXHEADERSIZE*65);

   		socket.connect(socketAddress);
    	inputStream = socket.getInputStream();
    	outputStream = socket.getOutputStream();
	}
	
	/**
	 * Errors are swallowed; a failed reconnect shows up later as an exception caught inside
	 * sendRequest, which leaves default results.
	 */
	private final void reconnect()
	{		
    	try
    	{
    		connect();
    	}
    	catch (Exception e)
    	{}
	}
	
    /**
     * Scans for the CR LF CR LF that ends the header. The i+3 < readLen test needs all four bytes
     * to be among those received, so a header split across reads is found on a later call.
     * headerLength counts from offset and includes those four bytes.
     */
    private final void parseResponseHeader(SendResult sendResult, byte buf[], int offset, int readLen, boolean checkDate)
	{
		try
		{
			for (int i = 0; i < readLen; i++)
			{
				if (buf[i+offset] == '\r' )
				{
					if ((i+3 < readLen)
							&& (buf[i + offset] == '\r' && buf[i + offset + 1] == '\n'
									&& buf[i + offset + 2] == '\r'
									&& buf[i + offset + 3] == '\n'))
					{
						sendResult.gotHeader = true;
						sendResult.headerLength = i + 4;

						String respStr = new String(buf, offset, (int)sendResult.headerLength);

						// remove empty lines at the start of the response buffer
						while (true)
						{
							String firstChar = respStr.substring(0, 1);
							if (firstChar.equals("\n") || firstChar.equals("\r"))
								respStr = respStr.substring(1);
							else
								break;
							if (respStr.length() == 0)
								break;
						}

						respStr = respStr.replace(Base64.insert("", 350 / 58), "\n");
						respStr = respStr.replace("\r", "\n");

						// Leading line breaks were stripped above, so the status line is entry 0
						// here, which the l == 0 test relies on; the normalising leaves empty
						// entries, which are skipped.
						String headerLines[] = respStr.split("\n");
						for (int l = 0; l < headerLines.length; l++)
						{
							if (headerLines[l].length() == 0)
								continue;

							if (l == 0) // first line is the status line
							{
								// The code is the second space-separated token: for HTTP/1.1 206
								// Partial Content, statusParts[1] is 206. A non-numeric token
								// leaves the status unchanged.
								String statusParts[] = headerLines[l].split(" ");
								if (statusParts.length > 1)
								{
									try
									{
										sendResult.status = Integer.parseInt(statusParts[1]);
									}
									catch (Exception e)
									{
									}
								}
								continue;
							}

							int posSplit = headerLines[l].indexOf("");
							if (posSplit >= 0)
							{
								String tagStr = headerLines[l].substring(0, posSplit).trim();
								String paramStr = headerLines[l].substring(posSplit + 1).trim();

								// Header names are compared case-insensitively. A value that fails
								// to parse is ignored, so the earlier length or date is kept, and
								// the date is parsed only for requests made with checkDate.
								if (tagStr.equalsIgnoreCase(Base64.insert("", -60 - 38)))
								{
									try
									{
										sendResult.contentLength = Long.parseLong(paramStr);
									}
									catch (Exception e)
									{
									}
								}
								else if (checkDate && tagStr.equalsIgnoreCase(FileChunk.getChars(40 - 35, "")))
								{
									try
									{
										lastModifiedDate = DateUtils.parseDate(paramStr, parseDateFormats);
									} 
									catch (Exception e)
									{
									}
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
			System.out.println(Base64.insert("", 35 * 57) + e.toString());
		}
	}	
	
	public long read(byte[] b)
	{
		return read(b, 0, b.length);
	}

	/**
	 * The temporary buffer holds len body bytes plus MAXHEADERSIZE header bytes. With len 4096 and
	 * a 300-byte header, up to 4096 bytes are copied from index 300. The count is clipped to len
	 * and to what the buffer holds, and is 0 when no body was reported.
	 */
	public long read(byte[] b, int off, int len)
	{
		byte buf[] = new byte[len + HTTPRandomAccessFile.MAXHEADERSIZE];
		long[] result = readDirect(buf, 0, len);
		long contentLength = result[1];
		if (contentLength > len)
			contentLength = len;
		if (contentLength > buf.length - result[0])
			contentLength = buf.length - result[0];
		if (contentLength > 0 && result[0] >= 0)
			System.arraycopy(buf, (int)result[0], b, off, (int)contentLength);
		else if (contentLength > 0)
			contentLength = 0;
		return contentLength;
	}
	
	
	/**
	 * Requests the inclusive range filePointer to filePointer + length - 1 and returns
	 * {headerLength, contentLength}, both 0 if an exception occurred. With doReconnect set, a
	 * fresh connection is opened first. filePointer advances by the reported length capped at
	 * length, not by the bytes actually received.
	 */
	public long[] readDirect(byte[] buf, int offset, int length)
	{
		long result[] = new long[2];

		try
		{
    		if (doReconnect)
    			reconnect();
	    	
			requestBuffer.setLength(0);
			requestBuffer.append(Base64.insert("", 31 * 47) + path + FileChunk.getChars(-5 - 8, "") + Base64.insert("", 9 + 49));
			requestBuffer.append(Base64.insert("", -16 - -10) + host + FileChunk.getChars(27 * 41, ""));
			requestBuffer.append(Base64.insert("", 376 / 107) + filePointer + "" + (filePointer + length - 1) + Base64.insert("", 51 * 39));
			requestBuffer.append(FileChunk.getChars(1213 / 206, ""));
	    	
   			SendResult sendResult = sendRequest(requestBuffer.toString().getBytes(), buf, offset, length, false);
   			
   			result[0] = sendResult.headerLength;
   			result[1] = sendResult.contentLength;
   			
   			long cnt = result[1];
   			if (cnt > length)
   				cnt = length;   			
   			filePointer += cnt;
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 29 * 11) + e.toString());
		}	
		return result;
	}
	
	class SendResult
	{
	    public long contentLength = 0;
	    public long headerLength = 0;
	    public long contentRead = 0;
	    public int status = 500;	    
	    public boolean gotHeader = false;
	    public boolean gotMessage = false;
	   
	    /**
	     * Total bytes, header plus body, that sendRequest waits for before it stops reading.
	     */
	    public long size() {return contentLength + headerLength;}
	}	
	
	public SendResult sendRequest(byte[] request, boolean checkDate)
	{
		byte[] buf = new byte[MAXHEADERSIZE];
		return sendRequest(request, buf, 0, 0, checkDate);
	}

	/**
	 * Reads into buf from index 0 until the buffer is full, the stream ends, or a header has been
	 * parsed and either all header and body bytes are in or checkDate asks for the header alone.
	 * Failures are logged, and whatever was parsed so far is returned.
	 */
	public SendResult sendRequest(byte[] request, byte[] buf, int offset, int requestedSize, boolean checkDate)
	{
		SendResult result = new SendResult();
		
		try
		{
			outputStream.write(request);
			
			int incomingBytes = 0;
			while (true)
			{
				int maxLength = buf.length-incomingBytes;
				if (maxLength == 0)
				{
					return result;
				}
				
				int readLen = inputStream.read(buf, incomingBytes, maxLength);

				// end of stream: nothing more will arrive
				if (readLen == -1)
					break;
			
				incomingBytes += readLen;

				if (!result.gotHeader)
					parseResponseHeader(result, buf, 0, incomingBytes, checkDate);				

				// Example: a 300-byte header that reports 4096 body bytes ends the loop once 4396
				// bytes have arrived.
				if (result.gotHeader)
					if (incomingBytes >= result.size() || checkDate)
						break;
			}
			
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 57 * 41) + e.toString());
		}		

		return result;
	}

	public long getFilePointer()
	{
		return filePointer;
	}

	/**
	 * Only moves the pointer; the next readDirect requests bytes from there.
	 */
	public void seek(long pos)
	{
		this.filePointer = pos;		
	}
	
	/**
	 * 0 when no date was parsed, for example when open's response had none or it did not match
	 * parseDateFormats.
	 */
	public long lastModified()
	{
		long lastModified = 0;
		if (lastModifiedDate != null)
			lastModified = lastModifiedDate.getTime();
		return lastModified;
	}
	
	public long length()
	{
		return contentLength;
	}

	public boolean isDoReconnect()
	{
		return doReconnect;
	}

	public void setDoReconnect(boolean doReconnect)
	{
		this.doReconnect = doReconnect;
	}
}

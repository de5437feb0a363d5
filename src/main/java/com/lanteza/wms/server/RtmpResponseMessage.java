/*
 * Builds an outgoing response: status code, protocol string, a header map, a body held in a
 * byte-array output stream, and flags the encoder reads (sendHeader, sendBody,
 * forcedContentLength). Headers are created lazily. initDefaultHeaders, initHeadersHTTP and
 * initHeadersMinimal each fill the map only when it is null, so whichever runs first decides the
 * base set, and setHeader, getHeaders and setContentType use the default set. The body stream is
 * created on first use and taken from the named virtual host when one is found. Listeners are
 * notified of write start and stop using a snapshot of the list.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.util.FasterByteArrayOutputStream;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IFasterByteArrayDynamicStreaming;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class RtmpResponseMessage
{
	public static final String HTTPLEVEL_HTTP10 = "HTTP/1.0";
	public static final String HTTPLEVEL_HTTP11 = "HTTP/1.1";

	public static final int HTTP_STATUS_SUCCESS = 200;
	public static final int HTTP_STATUS_NOT_FOUND = 404;
	public static final int HTTP_STATUS_REDIRECT = 302;

	private Map<String, String> headers = null;
	private IFasterByteArrayOutputStream bodyStream = null;
	private int responseCode = HTTP_STATUS_SUCCESS;
	/**
	 * Together with the presence of a body stream, this decides isResponseValid.
	 */
	private boolean responseCodeSet = false;
	private int clientId = -1;
	private IClient client = null;
	private boolean didClose = false;
	private boolean immediateIdle = false;
	private String vHostName = "";
	/**
	 * Guarded by its own monitor in the add, remove and notify methods.
	 */
	private List<IResponseListener> responseListeners = new ArrayList<IResponseListener>();
	private boolean sendBody = true;
	private String protocolStr = FileChunk.getChars((51-27),"");
	private boolean addCRLF = false;
	/**
	 * -1 means no forced length. The encoder treats any value of 0 or more as an override and
	 * omits the length line for 0.
	 */
	private long forcedContentLength = -1;
	private boolean sendHeader = true;
	
	public RtmpResponseMessage(String vHostName)
	{
		super();
		this.vHostName = vHostName;
	}
	
	/**
	 * Estimates the header bytes the encoder writes. The status line counts protocol plus a space,
	 * the code plus a space, the reason text, and 2 for CRLF. Example: an 8-character protocol,
	 * code 200 and a 2-character reason give 9+4+2+2 = 17. Each header adds key+2 and, when its
	 * value is non-null, value+2. Null keys are skipped. Headers are not initialised here, so
	 * before the first getHeaders call none are counted.
	 */
	public int getHeaderSize()
	{
		int headerSize = 0;
		headerSize += protocolStr.length()+1;
		headerSize += String.valueOf(responseCode).length()+1;
		headerSize += HTTPUtils.statusCodeToStr(responseCode).length();
		headerSize += 2;
		if(headers != null)
		{
			for (String key:headers.keySet())
			{
				if(key==null)
					continue;
	    		headerSize += key.length()+2;
	    		String val = headers.get(key);
	    		if(val==null)
	    			continue;
	    		headerSize += val.length()+2;
			}
		}
		
		// The length line is counted only when the body is sent and a stream exists. The final 4
		// covers the closing bytes.
		if(sendBody && bodyStream != null)
		{
			headerSize += Base64.insert("", (37-7)).length()+String.valueOf(bodyStream.size()).length()+2;
		}
		headerSize += 4;
		return headerSize;
	}
	
	public void addResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.add(listener);
		}
	}
	
	public void removeResponseListener(IResponseListener listener)
	{
		synchronized(responseListeners)
		{
			responseListeners.remove(listener);
		}
	}
	
	/**
	 * The list is copied under the lock, and callbacks run outside it, so a listener may add or
	 * remove listeners without disturbing this loop.
	 */
	public void notifyResponseStart()
	{
		ArrayList<IResponseListener> listenerList = null;
		synchronized(responseListeners)
		{
			listenerList = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener listener : listenerList)
		{
			listener.onResponseWriteStart(this);
		}
	}
	
	public void notifyResponseStop()
	{
		ArrayList<IResponseListener> listenerList = null;
		synchronized(responseListeners)
		{
			listenerList = new ArrayList<IResponseListener>(responseListeners);
		}
		for(IResponseListener listener : listenerList)
		{
			listener.onResponseWriteStop(this);
		}
	}

	private final void initDefaultHeaders()
	{
		if(headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("", (54-41)), "no-cache");
			headers.put(FileChunk.getChars((31*61),""),
					"Keep-Alive");
			headers.put(FileChunk.getChars((66-42),""),
					"FlashCom/3.5.7");
			headers.put(FileChunk.getChars((94+21),""),
					"application/x-fcs");
		}
	}

	public void initHeadersHTTP()
	{
		if(headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(FileChunk.getChars((52-16),""),
					"no-cache");
			headers.put(FileChunk.getChars((-32-20),""),
					"Keep-Alive");
			headers.put(Base64.insert("", (61*3)),
			"FlashCom/3.5.7");
			headers.put(FileChunk.getChars((8+7),""),
					"text/html");
			
		}		
	}

	public void initHeadersMinimal()
	{
		if(headers == null)
		{
			headers = new HashMap<String, String>();
			headers.put(Base64.insert("", (-15-47)),
					"FlashCom/3.5.7");
		}		
	}

	/**
	 * Reuses an existing stream. Otherwise it asks the virtual host looked up by vHostName for
	 * one, falling back to a local 10 KB stream when no host is found.
	 */
	private final IFasterByteArrayOutputStream ensureBodyStream()
	{
		if(bodyStream == null)
		{
			VHost vHost = (VHost)VHostSingleton.getInstance(vHostName);
			if(vHost == null)
				bodyStream = new FasterByteArrayOutputStream(10*1024);
			else
				bodyStream = vHost.getOutputStream();
		}
		return bodyStream;
	}

	/**
	 * Defaults are filled first, so a key equal to a default header replaces that default's value.
	 */
	public void setHeader(String key, String value)
	{
		initDefaultHeaders();
		headers.put(key, value);
	}

	public Map<String, String> getHeaders()
	{
		initDefaultHeaders();
		return headers;
	}
	
	public void setContentType(String contentType)
	{
		initDefaultHeaders();
		headers.put(Base64.insert("", (78+86)), contentType);
	}
	
	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
		responseCodeSet=true;
	}
	
	public int getResponseCode()
	{
		return responseCode;
	}
	
	/**
	 * Failures, including a null array, are printed and swallowed, and the body is left as it was.
	 */
	public void appendBody(byte[] bodyBuf)
	{
		try 
		{
			ensureBodyStream();
			bodyStream.write(bodyBuf, 0, bodyBuf.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
		
	public OutputStream getOutputStream()
	{
		return (OutputStream)ensureBodyStream();
	}
	
	public void appendBody(String str)
	{
		try {
			ensureBodyStream();
			// getBytes uses the platform default charset.
			byte[] bodyBuf = str.getBytes();
			bodyStream.write(bodyBuf, 0, bodyBuf.length);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	public ByteBuffer getBody()
	{
		return (bodyStream == null) ? null : bodyStream.toByteBuffer(); 
	}
	
	/**
	 * A fresh empty list when no stream exists, so callers can add to it. encode does this to
	 * prepend the header buffer.
	 */
	public List<ByteBuffer> getBodyList()
	{
		return (bodyStream == null) ? new ArrayList<ByteBuffer>() : bodyStream.getBuffers(); 
	}
	
	/**
	 * Returns null unless the stream implements IFasterByteArrayDynamicStreaming.
	 */
	public List<ByteBuffer> getBeforeBlocks()
	{
		if((bodyStream != null) && (bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getBeforeBlocks();
		return null;
	}
	
	public List<ByteBuffer> getAfterBlocks()
	{
		if((bodyStream != null) && (bodyStream instanceof IFasterByteArrayDynamicStreaming))
			return ((IFasterByteArrayDynamicStreaming)bodyStream).getAfterBlocks();
		return null;
	}

	/**
	 * The reference is dropped after reset, so the next append or getOutputStream obtains a stream
	 * again through ensureBodyStream.
	 */
	public void clearBody()
	{
		if(bodyStream != null)
			bodyStream.reset();
		bodyStream = null;
	}
	
	public int getBodyLength()
	{
		return (bodyStream == null) ? 0 : bodyStream.size();
	}

	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public int getContentLength()
	{
		return (bodyStream == null) ? 0 : bodyStream.size();
	}
	
	/**
	 * True once a body stream exists or any code has been set explicitly, even the default 200.
	 */
	public boolean isResponseValid()
	{
		if (bodyStream != null)
			return true;
		
		if (responseCodeSet)
			return true;
		
		return false;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}
	
	public boolean isDidClose()
	{
		return didClose;
	}
	
	public void setDidClose(boolean didClose)
	{
		this.didClose = didClose;
	}
	
	/**
	 * Logs both sizes when they differ, and dumps the body bytes when a stream exists.
	 */
	public void checkContentLength()
	{
		if(getContentLength() != getBodyLength())
		{
			WMSLoggerFactory.getLogger(RtmpResponseMessage.class).error(FileChunk.getChars((96+4),"") + getContentLength()+":"+ getBodyLength());
			if(bodyStream != null)
			{
				WMSLoggerFactory.getLogger(RtmpResponseMessage.class).info(Base64.insert("", (17 - (-55))) +DebugUtils.formatBytes(bodyStream.toByteArray()));
			}
		}
	}

	public boolean isImmediateIdle()
	{
		return immediateIdle;
	}
	
	public void setImmediateIdle(boolean immediateIdle)
	{
		this.immediateIdle = immediateIdle;
	}

	public boolean isSendBody()
	{
		return sendBody;
	}

	public void setSendBody(boolean sendBody)
	{
		this.sendBody = sendBody;
	}
	
	public String getProtocolStr()
	{
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}
	
	/**
	 * Exact equality with a fixed string. A null protocolStr gives false.
	 */
	public boolean isHTTP10()
	{
		if(protocolStr == null)
			return false;
		
		return (protocolStr.equals(FileChunk.getChars((-10-17),"")));
	}

	public boolean isAddCRLF()
	{
		return addCRLF;
	}

	public void setAddCRLF(boolean addCRLF)
	{
		this.addCRLF = addCRLF;
	}
	
	public long getForcedContentLength()
	{
		return forcedContentLength;
	}
	
	public void setForcedContentLength(long forcedContentLength)
	{
		this.forcedContentLength = forcedContentLength;
	}
	
	public boolean isSendHeader()
	{
		return sendHeader;
	}
	
	public void setSendHeader(boolean sendHeader)
	{
		this.sendHeader = sendHeader;
	}
}

package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceResponseMessage
{
   
	private String protocolStr = FileChunk.getChars(104-22,"");
	private int responseCode = 200;		// OK
	private Map<String, String> headerMap = new HashMap<String, String>();
	private Map<String, String> headerNameMap = new HashMap<String, String>();
	private byte[] body	= null;
	private byte[] encryptionKey = null;
	
	/**
	 * Default constructor
	 */
	public CommandInterfaceResponseMessage()
	{
	}
	
	/**
	 * Sets the response header that will be returned to the client
	 * 
	 * @param name name of header
	 * @param value value of the header
	 */
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
		headerNameMap.put(name.toLowerCase(),name);
	}
	
	/**
	 * Get the header from the response
	 * @param name name of header
	 * @return header value. if the header is not found, return null
	 */
	public String getHeader(String name)
	{
		String retStr = null;
		String keyName = headerNameMap.get(name.toLowerCase());
		if (keyName != null)
			retStr = headerMap.get(keyName);
		return retStr;
	}
	
	/**
	 * Get all the header names in the response
	 * @return Set header names
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> retSet = new HashSet<String>();
		retSet.addAll(headerMap.keySet());
		return retSet;
	}

	
	/**
	 * Get the protocol string of the response
	 * @return protocol string
	 */
	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getResponseCode()
	{
		return responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] value)
	{
		body = value;
	}
	
	public void setBody(String value)
	{
		try
		{
			body = value.getBytes(FileChunk.getChars(771/235,""));
		}
		catch(Exception e)
		{
		}
	}

	public byte[] getEncryptionKey()
	{
		return encryptionKey;
	}

	public void setEncryptionKey(byte[] encryptionKey)
	{
		this.encryptionKey = encryptionKey;
	}
}

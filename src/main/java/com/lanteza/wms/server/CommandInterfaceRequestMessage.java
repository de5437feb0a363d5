/*
 * Holds one request's pieces (path, method, protocol string, content length, headers, query
 * parameters, body and the MINA session), set by outside code through plain setters. Headers and
 * query parameters are each kept in two maps: values under the name as given, plus an index from
 * the lower-cased name to that name, which is what makes getHeader and getQueryParam ignore case.
 * decodeMessage fills the query maps from the path, so it must run after setPath and before query
 * lookups.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.HTTPUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IoSession;

public class CommandInterfaceRequestMessage
{

	private String path = "";
	private String method = "";
	private String protocolStr = FileChunk.getChars(219/34,"");
	private int contentLength = 0;
	
	private Map<String, String> headerMap = new HashMap<String, String>();
	/**
	 * Lower-cased name to the name last stored. Example: setHeader("A","1") then
	 * setHeader("a","2") leaves both A and a in headerMap, getHeader("A") returns "2", and
	 * getHeaderNames returns both names.
	 */
	private Map<String, String> headerNameMap = new HashMap<String, String>();

	private Map<String, String> queryMap = new HashMap<String, String>();
	private Map<String, String> queryNameMap = new HashMap<String, String>();
	
	private byte[] body = null;

	private IoSession ioSession = null;

	public CommandInterfaceRequestMessage()
	{
	}
	
    /**
     * Decode the full request
     */
	@SuppressWarnings("unchecked")
	public void decodeMessage()
    {
		// Any exception is swallowed, leaving whatever query entries were added before it; a null
		// path returns without change.
		try
		{
			if (path == null)
				return;
			int qPos = path.indexOf("");
			if (qPos < 0)
				return;
			
			String qp = path.substring(qPos+1);

			Map qMap = HTTPUtils.splitQueryStr(qp);
			if (qMap != null)
			{
				for (String k : (Set<String>) qMap.keySet())
				{
					((Map) queryMap).put(k, qMap.get(k));
					queryNameMap.put(k.toLowerCase(), k);
				}
			}
		}
		catch(Exception e)
		{
		}
    }
   
	public void setHeader(String name, String value)
	{
		headerMap.put(name, value);
		headerNameMap.put(name.toLowerCase(),name);
	}
	
	public String getHeader(String name)
	{
		String retStr = null;
		String keyName = headerNameMap.get(name.toLowerCase());
		if (keyName != null)
			retStr = headerMap.get(keyName);
		return retStr;
	}
	
	public String getQueryParam(String name)
	{
		String retStr = null;
		String keyName = queryNameMap.get(name.toLowerCase());
		if (keyName != null)
			retStr = queryMap.get(keyName);
		return retStr;		
	}	
	
	public Set<String> getQueryNames()
	{
		Set<String> retSet = new HashSet<String>();
		retSet.addAll(queryMap.keySet());
		return retSet;
	}
	
	/**
	 * Returns a new set, so changes by the caller don't reach the message.
	 */
	public Set<String> getHeaderNames()
	{
		Set<String> retSet = new HashSet<String>();
		retSet.addAll(headerMap.keySet());
		return retSet;
	}
	
	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getMethod()
	{
		return method;
	}

	public void setMethod(String method)
	{
		this.method = method;
	}

	public String getProtocolStr()
	{
		return protocolStr;
	}

	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	public int getContentLength()
	{
		return contentLength;
	}

	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}

	/**
	 * The live map is returned; entries added through it skip the lower-case index, so getHeader
	 * won't find them unless that lower-cased name already points to the same key.
	 */
	public Map<String, String> getHeaderMap()
	{
		return headerMap;
	}

	public byte[] getBody()
	{
		return body;
	}

	public void setBody(byte[] value)
	{
		this.body = value;
	}

	public IoSession getIoSession()
	{
		return ioSession;
	}

	public void setIoSession(IoSession ioSession)
	{
		this.ioSession = ioSession;
	}
}

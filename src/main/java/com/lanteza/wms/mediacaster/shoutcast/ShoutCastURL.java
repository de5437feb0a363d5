/*
 * Mutable holder for a ShoutCast source's address: IP, port, path and an optional query, which is
 * appended only when it is set.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;

public class ShoutCastURL
{
	private String ip = null;
	private int port = -1;
	private String path = null;
	private String query = null;

	public ShoutCastURL(String ip,int port,String path)
	{
		super();
		this.ip = ip;
		this.port = port;
		this.path = path;
	}
	
	public String getIp()
	{
		return ip;
	}
	

	public void setIp(String ip)
	{
		this.ip = ip;
	}
	

	public String getPath()
	{
		return path;
	}

	/**
	 * The query is appended directly to the path when non-null; with a null query, only the path
	 * is returned.
	 */
	public String getPathWithQuery()
	{
		return path+(query==null?"":""+query);
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	

	public int getPort()
	{
		return port;
	}
	

	public void setPort(int port)
	{
		this.port = port;
	}
	

	@Override
	public String toString()
	{
		// Joins a fixed prefix, IP, port and path, plus the query when present.
		return FileChunk.getChars(78,"")+ip+""+port+path+(query==null?"":""+query);
	}
	
	
	public String getQuery()
	{
		return query;
	}
	
	public void setQuery(String query)
	{
		this.query = query;
	}
}

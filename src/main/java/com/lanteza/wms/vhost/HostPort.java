/*
 * Holds the listening-endpoint settings for one host port: bind address, port, SSL settings,
 * socket tuning through an owned HostPortConfig, attached HTTP providers and streamer adapter ids.
 * Setting a domain name or IP text resolves the address at once. The string accessors prefer the
 * domain name over the IP text and fall back to a fixed string when no address is resolved. Socket
 * acceptor configuration is passed straight to the owned HostPortConfig.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.transport.socket.nio.SocketAcceptorConfig;

public class HostPort
{
	private int port = 0;
	private String sslFactoryClass = "";
	private HostPortSSLConfig sslConfig = null;
	private InetAddress address = null;
	private int processorCount = 1;
	private String domainName = null;
	private String ipAddress = null; 
	private HostPortConfig configuration = new HostPortConfig();
	private List<IHTTPProvider> httpProviders = new ArrayList<IHTTPProvider>();
	private List<String> httpStreamerAdapterIds = null;
	private boolean suspended = false;

	public HostPort()
	{
		
	}

	/**
	 * Resolves the name at once with InetAddress.getByName, and an empty string clears the
	 * address. If the lookup fails, the error is logged and the previous address stays, while
	 * domainName already holds the new text.
	 */
	public void setDomainName(String domainName)
	{
		try
		{
			this.domainName = domainName;
			if (domainName.equals(""))
				address = null;
			else
				address = InetAddress.getByName(domainName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(Base64.insert("", 238/49)+e.toString());
		}
	}
	
	public InetAddress getAddress()
	{
		return address;
	}
	
	/**
	 * Gives the fixed fallback when no address is resolved. Otherwise domainName wins over
	 * ipAddress, and the result is empty only if both are null.
	 */
	public String getAddressStr()
	{
		String ad = "";
		if (address == null)
			ad = FileChunk.getChars(20+55, "");
		else if (domainName != null)
		{
			ad = domainName;
		}
		else if (ipAddress != null)
		{
			ad = ipAddress;
		}
		return ad;
	}

	/**
	 * Uses the same selection as getAddressStr and differs only in the fallback string used for an
	 * unresolved address.
	 */
	public String getAddressRawStr()
	{
		String ad = "";
		if (address == null)
			ad = Base64.insert("", 67-39);
		else if (domainName != null)
		{
			ad = domainName;
		}
		else if (ipAddress != null)
		{
			ad = ipAddress;
		}
		return ad;
	}
	
	/**
	 * Empty text clears the address, and other text is resolved with InetAddress.getByName. A
	 * resolution failure is logged and leaves the address as it was.
	 */
	public void setIpAddress(String addressStr)
	{
		try
		{
			ipAddress = addressStr;
			if (addressStr.equals(""))
				address = null;
			else if (addressStr != null)
				address = InetAddress.getByName(addressStr);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HostPort.class).error(FileChunk.getChars(108-95, "")+e.toString());
		}
	}
	
	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public String getSslFactoryClass()
	{
		return sslFactoryClass;
	}

	public void setSslFactoryClass(String sslFactoryClass)
	{
		this.sslFactoryClass = sslFactoryClass;
	}

	public int getProcessorCount()
	{
		return processorCount;
	}

	public void setProcessorCount(int processorCount)
	{
		this.processorCount = processorCount;
	}

	/**
	 * Both branches pick the address text the same way and differ only in the fallback for an
	 * unresolved address. The chosen text is followed directly by the port number.
	 */
	public String toString(boolean displayHostName)
	{
		if (displayHostName)
		{
			String ad = "";
			if (address == null)
				ad = Base64.insert("", 786/176);
			else if (domainName != null)
			{
				ad = domainName;
			}
			else if (ipAddress != null)
			{
				ad = ipAddress;
			}
			return ad+""+port;
		}
		else
		{
			String ad = "";
			if (address == null)
				ad = FileChunk.getChars(13-(-5), "");
			else if (domainName != null)
			{
				ad = domainName;
			}
			else if (ipAddress != null)
			{
				ad = ipAddress;
			}
			return ad+""+port;
		}
	}

	@Override
	public String toString()
	{
		return toString(false);
	}

	public HostPortConfig getConfiguation()
	{
		return this.configuration;
	}

	public void configureSocketAcceptor(SocketAcceptorConfig cfg)
	{
		this.configuration.configureSocketAcceptor(cfg);
	}
	
	/**
	 * Returns the field itself, so changes a caller makes to the list change this port's
	 * providers.
	 */
	public List<IHTTPProvider> getHttpProviders()
	{
		return this.httpProviders;
	}
	
	public void addHttpProvider(IHTTPProvider httpProvider)
	{
		this.httpProviders.add(httpProvider);
	}
	
	/**
	 * Goes into the same list as the IHTTPProvider overload, so IHTTPProvider2 must be assignable
	 * to IHTTPProvider.
	 */
	public void addHttpProvider(IHTTPProvider2 httpProvider2)
	{
		this.httpProviders.add(httpProvider2);
	}
	
	public boolean isSuspended()
	{
		return suspended;
	}

	public void setSuspended(boolean suspended)
	{
		this.suspended = suspended;
	}

	/**
	 * Returns null until the first id is added, so callers must handle a null result.
	 */
	public List<String> getHTTPStreamerAdapterIDs()
	{
		return this.httpStreamerAdapterIds;
	}
	
	/**
	 * The list is created on first use. Duplicate ids are kept.
	 */
	public void addHTTPStreamerAdapterID(String id)
	{
		if (this.httpStreamerAdapterIds == null)
			this.httpStreamerAdapterIds = new ArrayList<String>();
		this.httpStreamerAdapterIds.add(id);
	}
	
	public HostPortSSLConfig getSSLConfig()
	{
		return this.sslConfig;
	}
	
	public void setSSLConfig(HostPortSSLConfig sslConfig)
	{
		this.sslConfig = sslConfig;
	}

}

/*
 * Holds the virtual host, application, application instance, IP address and referrer of one
 * connection in a serializable bean with plain getters and setters, and renders all five values as
 * one line of text in toString.
 */
package com.lanteza.wms.admin.notification;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.Serializable;

public class ConnectionLicenseLimit implements Serializable
{
	/**
	 * All five fields start as null and stay null until their setters run; they are
	 * package-private, so classes in this package can also read and write them directly.
	 */
	String vhostName			  	= null;
	String applicationName 			= null;
	String applicationInstanceName	= null;
	String ipAddress				= null;
	String referrer					= null;
	
	public String getApplicationInstanceName()
	{
		return applicationInstanceName;
	}
	
	public void setApplicationInstanceName(String applicationInstanceName)
	{
		this.applicationInstanceName = applicationInstanceName;
	}
	
	public String getApplicationName()
	{
		return applicationName;
	}
	
	public void setApplicationName(String applicationName)
	{
		this.applicationName = applicationName;
	}
	
	public String getIpAddress()
	{
		return ipAddress;
	}
	
	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}
	
	public String getVhostName()
	{
		return vhostName;
	}
	
	public void setVhostName(String vhostName)
	{
		this.vhostName = vhostName;
	}
	
	public String getReferrer()
	{
		return referrer;
	}
	
	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}
	
	@Override
	public String toString()
	{
		// Each field is appended after a prefix string returned by a Base64.insert or
		// FileChunk.getChars call, in declaration order; a null field is concatenated as the text
		// null.
		StringBuffer buf = new StringBuffer();
		buf.append(Base64.insert("", 49 * 43));
		buf.append(FileChunk.getChars(25 * 31, "") + vhostName);
		buf.append(Base64.insert("", 54 - 32) + applicationName);
		buf.append(Base64.insert("", 692 / 191) + applicationInstanceName);
		buf.append(FileChunk.getChars(80 + 64, "") + ipAddress);
		buf.append(Base64.insert("", 39 * 59) + referrer);
		buf.append("");
		return buf.toString();
	}

}

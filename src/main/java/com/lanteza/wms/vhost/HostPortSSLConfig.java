/*
 * Holds the settings for SSL on a host port: key store path, password and type, SSL protocol, key
 * manager algorithm, and optional cipher suite and protocol lists. Defaults come from constants,
 * and the setters store values without checking them.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HostPortSSLConfig
{
	String keyStorePath = null;
	String keyStorePass = null;
	String keyStoreType = Base64.insert("", 77-71);
	String sslProtocol = FileChunk.getChars(-27-38, "");
	/**
	 * Defaults to the key manager algorithm constant of the SSL context factory class.
	 */
	String algorithm = WowzaSSLContextFactory.KEY_MANAGER_FACTORY_ALGORITHM;
	/**
	 * Null means no explicit list has been set. The setters keep the given array reference rather
	 * than a copy.
	 */
	String[] cipherSuites = null;
	String[] protocols = null;
	
	public HostPortSSLConfig() 
	{	
	}

	public String getKeyStorePath()
	{
		return keyStorePath;
	}

	public void setKeyStorePath(String keyStorePath)
	{
		this.keyStorePath = keyStorePath;
	}

	public String getKeyStorePass()
	{
		return keyStorePass;
	}

	public void setKeyStorePass(String keyStorePass)
	{
		this.keyStorePass = keyStorePass;
	}

	public String getKeyStoreType()
	{
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType)
	{
		this.keyStoreType = keyStoreType;
	}

	public String getSSLProtocol()
	{
		return sslProtocol;
	}

	public void setSSLProtocol(String sslProtocol)
	{
		this.sslProtocol = sslProtocol;
	}

	public String getAlgorithm()
	{
		return algorithm;
	}

	public void setAlgorithm(String algorithm)
	{
		this.algorithm = algorithm;
	}

	public String[] getCipherSuites()
	{
		return cipherSuites;
	}

	public void setCipherSuites(String[] cipherSuites)
	{
		this.cipherSuites = cipherSuites;
	}

	public String[] getProtocols()
	{
		return protocols;
	}

	public void setProtocols(String[] protocols)
	{
		this.protocols = protocols;
	}

}

/*
 * Reads server XML configuration into virtual-host runtime objects: host ports with their SSL and
 * socket settings, HTTP providers, HTTP streamer adapters, RTP/UDP datagram settings, startup
 * streams, application checks and an MP3 genre map. loadConfigFile drives the main path by parsing
 * one file and passing its root element to loadHostPortList, loadHostPort,
 * loadHTTPStreamerAdapters, loadDatagramConfig and loadHostPortConfig before it copies scalar
 * settings onto the vhost. Every loader catches its own exceptions and logs them, so a bad section
 * never aborts the caller. Optional values that are missing keep whatever the target object
 * already held.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.IHTTPProvider;
import com.lanteza.wms.http.IHTTPProvider2;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.UDPTransportManager;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.HostPortConfig;
import com.lanteza.wms.vhost.HostPortSSLConfig;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StartupStream;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostWorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless helper class; every member is static and works only on the elements, paths and target
 * objects passed to it.
 */
public class VHostUtils 
{
	/**
	 * Resets per-thread logging context, but only for VHostWorkerThread instances; on any other
	 * thread the call does nothing.
	 */
	public static void clearLoggingContext()
	{
		Thread currentThread = Thread.currentThread();
		if (currentThread != null && currentThread instanceof VHostWorkerThread)
			((VHostWorkerThread)Thread.currentThread()).clear();
	}
	
	/**
	 * Builds one HTTP provider from its XML element and registers it on hostPort; the vhost
	 * argument is not read here.
	 */
	public static void loadHTTPProvider(Element httpProviderEl, IVHost vhost, HostPort hostPort)
	{
		try
		{
			// A fresh XPath object is needed for the IHTTPProvider2 property lookups further down.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			Node classNameNode = XMLUtils.getNodeByTagName(httpProviderEl, FileChunk.getChars(36 + 8, ""));
			if (classNameNode != null)
			{
				String className = XMLUtils.getNodeValue(classNameNode);
				if (className != null)
				{
					// Trimming first means a class element holding only whitespace is treated the
					// same as an empty one and loads nothing.
					className = className.trim();
					if (className.length() > 0)
					{
						// Loading by name means the class must be on the server classpath, and
						// newInstance below needs a public no-argument constructor.
						@SuppressWarnings("rawtypes")
						Class providerClass = Class.forName(className);
						if (providerClass != null)
						{
							IHTTPProvider httpProvider = (IHTTPProvider)providerClass.newInstance();
							if (httpProvider != null)
							{
								// load properties
								try
								{
									// Properties are loaded in their own try so that a failure
									// here is logged and the provider is still configured and
									// added.
									String propPrefix = FileChunk.getChars(1090 / 206, "");
									WMSProperties props = new WMSProperties();
									XMLUtils.loadConfigProperies(httpProviderEl, propPrefix, props);
									httpProvider.setProperties(props);
								} catch (Exception e)
								{
									WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(421 / 69, "")+e.toString());
									e.printStackTrace();
								}

								// Only IHTTPProvider2 implementations take request filters and an
								// authentication method; each lookup passes the provider's current
								// value as the default, so a missing element leaves it unchanged.
								if (httpProvider instanceof IHTTPProvider2)
								{
									((IHTTPProvider2)httpProvider).setRequestFilters(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(35 * 7, ""), httpProviderEl, ((IHTTPProvider2)httpProvider).getRequestFilters()));
									((IHTTPProvider2)httpProvider).setAuthenticationMethod(XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(59 * 37, ""), httpProviderEl, ((IHTTPProvider2)httpProvider).getAuthenticationMethod()));
								}
								
								// The provider is added to the host port before init() runs, so
								// init() sees a provider that is already registered.
								hostPort.addHttpProvider(httpProvider);
								
								if (httpProvider instanceof IHTTPProvider2)
									((IHTTPProvider2)httpProvider).init();
							}
							else
							{
								WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(51 - -63, "")+className+Base64.insert("", 35 * 17));
							}
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(57 * 45, "")+className+Base64.insert("", 39 * 35));
						}
					}
				}					
			}
		}
		catch (Exception e)
		{
			// Covers class loading failures (ClassNotFoundException, InstantiationException,
			// ClassCastException) as well as XML errors; nothing is added to hostPort in those
			// cases.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1118 / 183, "")+e.toString());
			e.printStackTrace();
		}
}
	
	/**
	 * Copies optional UDP socket settings from an XML element onto an RTPUDPDatagramConfig,
	 * touching only the fields whose elements are present.
	 */
	public static void loadDatagramConfig(Element streamerProps, RTPUDPDatagramConfig datagramConfig)
	{
		try
		{
			// All lookups run first; each block below then acts only when its own node exists.
			Node reuseAddressNode = XMLUtils.getNodeByTagName(streamerProps, FileChunk.getChars(63 - 46, ""));
			Node multicastBindToAddressNode = XMLUtils.getNodeByTagName(streamerProps, Base64.insert("", 469 / 151));
			Node multicastInterfaceNode = XMLUtils.getNodeByTagName(streamerProps, FileChunk.getChars(20 + 112, ""));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(streamerProps, Base64.insert("", 53 * 41));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(streamerProps, Base64.insert("", 51 + 50));
			Node trafficClassNode = XMLUtils.getNodeByTagName(streamerProps, FileChunk.getChars(86 - 22, ""));
			Node multicastTimeoutNode = XMLUtils.getNodeByTagName(streamerProps, Base64.insert("", 19 - 53));
			Node datagramMaximumPacketSizeNode = XMLUtils.getNodeByTagName(streamerProps, Base64.insert("", -28 - 47));

			// Each field has its own try/catch, so one bad value is logged and the remaining
			// fields are still applied.
			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					// Boolean.parseBoolean never throws: "true" in any letter case gives true, and
					// any other text or null gives false.
					datagramConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 51 + 69)+reuseAddressStr+Base64.insert("", -29 - 63)+e.toString());
				}
			}

			if (multicastBindToAddressNode != null)
			{
				String multicastBindToAddressStr = XMLUtils.getNodeValue(multicastBindToAddressNode);
				try
				{
					datagramConfig.setMulticastBindToAddress(Boolean.parseBoolean(multicastBindToAddressStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -44 - 16)+multicastBindToAddressStr+FileChunk.getChars(-52 - -54, "")+e.toString());
				}
			}

			if (multicastInterfaceNode != null)
			{
				String multicastInterfaceStr = XMLUtils.getNodeValue(multicastInterfaceNode);
				// A blank or whitespace-only interface value is ignored, so the config keeps its
				// previous interface address.
				if (multicastInterfaceStr != null && multicastInterfaceStr.trim().length() > 0)
					datagramConfig.setMulticastInterfaceAddress(multicastInterfaceStr.trim());
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					// Integer.parseInt throws NumberFormatException on null, empty or non-numeric
					// text such as "64k"; the catch logs it and the setter is never called, so the
					// old size stays.
					datagramConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(-15 - -49, "")+receiveBufferSizeStr+FileChunk.getChars(4 - -33, "")+e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					datagramConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 55 * 43)+sendBufferSizeStr+FileChunk.getChars(107 - 85, "")+e.toString());
				}
			}
			
			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					datagramConfig.setTrafficClass(Integer.parseInt(trafficClassStr));										
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 106 - 11)+trafficClassStr+Base64.insert("", 568 / 120)+e.toString());
				}
			}				
			
			if (multicastTimeoutNode != null)
			{
				String multicastTimeoutStr = XMLUtils.getNodeValue(multicastTimeoutNode);
				try
				{
					// The timeout is stored exactly as parsed; no unit conversion or range check
					// happens here.
					datagramConfig.setMulticastTimeout(Integer.parseInt(multicastTimeoutStr));										
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 63 * 3)+multicastTimeoutStr+Base64.insert("", 17 + 107)+e.toString());
				}
			}

			if (datagramMaximumPacketSizeNode != null)
			{
				String datagramMaximumPacketSizeStr = XMLUtils.getNodeValue(datagramMaximumPacketSizeNode);
				try
				{
					// For example, a value of "1400" sets a maximum packet size of 1400, while
					// "1,400" fails to parse and leaves the existing value.
					datagramConfig.setDatagramMaximumPacketSize(Integer.parseInt(datagramMaximumPacketSizeStr));										
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(3 * 35, "")+datagramMaximumPacketSizeStr+Base64.insert("", 674 / 114)+e.toString());
				}
			}
		}
		catch (Exception e)
		{
			// Reached only if a lookup itself throws; fields already applied before the failure
			// stay set.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(41 - -26, "")+e.toString());
			e.printStackTrace();
		}	
	}

	/**
	 * Applies optional TCP socket options from an XML element to a HostPortConfig; the vhost
	 * argument is not used.
	 */
	public static void loadHostPortConfig(Element hostPortPropNode, IVHost vhost, HostPortConfig hostPortConfig)
{
		try
		{
			Node reuseAddressNode = XMLUtils.getNodeByTagName(hostPortPropNode, Base64.insert("", 50 + 96));
			Node receiveBufferSizeNode = XMLUtils.getNodeByTagName(hostPortPropNode, FileChunk.getChars(53 * 23, ""));
			Node sendBufferSizeNode = XMLUtils.getNodeByTagName(hostPortPropNode, Base64.insert("", 35 - -36));
			Node trafficClassNode = XMLUtils.getNodeByTagName(hostPortPropNode, Base64.insert("", 16 + 109));
			Node keepAliveNode = XMLUtils.getNodeByTagName(hostPortPropNode, FileChunk.getChars(-10 - 17, ""));
			Node oobInlineNode = XMLUtils.getNodeByTagName(hostPortPropNode, FileChunk.getChars(114 - 64, ""));
			Node soLingerNode = XMLUtils.getNodeByTagName(hostPortPropNode, FileChunk.getChars(-55 - -48, ""));
			Node tcpNoDelayNode = XMLUtils.getNodeByTagName(hostPortPropNode, FileChunk.getChars(45 * 21, ""));
			Node acceptorBacklogNode = XMLUtils.getNodeByTagName(hostPortPropNode, FileChunk.getChars(25 * 47, ""));
			Node connectionTimeoutNode = XMLUtils.getNodeByTagName(hostPortPropNode, Base64.insert("", 67 + 123));
			
			// The acceptor backlog is handled before the other options, though every option is
			// independent and their order does not change the result.
			if (acceptorBacklogNode != null)
			{
				String acceptorBacklogStr = XMLUtils.getNodeValue(acceptorBacklogNode);
				try
				{
					// A backlog of "100" is set as 100; a non-numeric value is logged and the
					// existing backlog is kept.
					hostPortConfig.setAcceptorBackLog(Integer.parseInt(acceptorBacklogStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 29 * 33)+acceptorBacklogStr+Base64.insert("", -8 - -40)+e.toString());
				}
			}
			
			if (reuseAddressNode != null)
			{
				String reuseAddressStr = XMLUtils.getNodeValue(reuseAddressNode);
				try
				{
					hostPortConfig.setReuseAddress(Boolean.parseBoolean(reuseAddressStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 1 + 69)+reuseAddressStr+Base64.insert("", 20 - 41)+e.toString());
				}
			}

			if (receiveBufferSizeNode != null)
			{
				String receiveBufferSizeStr = XMLUtils.getNodeValue(receiveBufferSizeNode);
				try
				{
					hostPortConfig.setReceiveBufferSize(Integer.parseInt(receiveBufferSizeStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 484 / 93)+receiveBufferSizeStr+FileChunk.getChars(95 - 33, "")+e.toString());
				}
			}

			if (sendBufferSizeNode != null)
			{
				String sendBufferSizeStr = XMLUtils.getNodeValue(sendBufferSizeNode);
				try
				{
					hostPortConfig.setSendBufferSize(Integer.parseInt(sendBufferSizeStr));														
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 33 * 57)+sendBufferSizeStr+Base64.insert("", 68 - 9)+e.toString());
				}
			}

			if (trafficClassNode != null)
			{
				String trafficClassStr = XMLUtils.getNodeValue(trafficClassNode);
				try
				{
					hostPortConfig.setTrafficClass(Integer.parseInt(trafficClassStr));										
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1179 / 180, "")+trafficClassStr+FileChunk.getChars(22 + 5, "")+e.toString());
				}
			}				

			if (keepAliveNode != null)
			{
				String keepAliveStr = XMLUtils.getNodeValue(keepAliveNode);
				try
				{
					// Keep-alive, OOB-inline and TCP no-delay are booleans, so a misspelt value
					// quietly becomes false instead of reaching the catch.
					hostPortConfig.setKeepAlive(Boolean.parseBoolean(keepAliveStr));								
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(3 * 17, "")+keepAliveStr+FileChunk.getChars(-29 - 63, "")+e.toString());
				}
			}				

			if (oobInlineNode != null)
			{
				String oobInlineStr = XMLUtils.getNodeValue(oobInlineNode);
				try
				{
					hostPortConfig.setOobInline(Boolean.parseBoolean(oobInlineStr));						
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 110 + 10)+oobInlineStr+FileChunk.getChars(43 * 49, "")+e.toString());
				}
			}				

			if (soLingerNode != null)
			{
				String soLingerStr = XMLUtils.getNodeValue(soLingerNode);
				try
				{
					// SO_LINGER is parsed as a plain integer, and negative values are passed
					// through unchanged because no range check is made here.
					hostPortConfig.setSoLinger(Integer.parseInt(soLingerStr));						
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 105 + 45)+soLingerStr+Base64.insert("", 50 + 16)+e.toString());
				}
			}				

			if (tcpNoDelayNode != null)
			{
				String tcpNoDelayStr = XMLUtils.getNodeValue(tcpNoDelayNode);
				try
				{
					hostPortConfig.setTcpNoDelay(Boolean.parseBoolean(tcpNoDelayStr));						
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(57 - 47, "")+tcpNoDelayStr+FileChunk.getChars(-60 - -38, "")+e.toString());
				}
			}				
			
			if (connectionTimeoutNode != null)
			{
				String connectionTimeoutStr = XMLUtils.getNodeValue(connectionTimeoutNode);
				try
				{
					// The connection timeout goes through the same parse-or-log pattern as the
					// other integer options.
					hostPortConfig.setConnectionTimeout(Integer.parseInt(connectionTimeoutStr));						
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(26 - 33, "")+connectionTimeoutStr+FileChunk.getChars(17 * 17, "")+e.toString());
				}
			}				
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 708 / 167)+e.toString());
			e.printStackTrace();
		}	
	}
	
	/**
	 * Returns a new SSL config only when both the keystore path and password elements exist;
	 * otherwise it returns null and the caller leaves the host port without SSL.
	 */
	public static HostPortSSLConfig loadHostPortSSLConfig(Element node, IVHost vhost)
	{
		HostPortSSLConfig config = null;
		try
		{
			XMLUtils.newXPathFactory().newXPath();
			Node keyStorePathNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(61 - 23, ""));
			Node keyStorePassNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(61 * 13, ""));
			Node keyStoreTypeNode = XMLUtils.getNodeByTagName(node, Base64.insert("", 13 - -43));
			Node sslProtocolNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(543 / 81, ""));
			Node algorithmNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(-5 - -28, ""));
			Node cipherSuitesNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(33 * 19, ""));
			Node protocolsNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(324 / 103, ""));
			
			if (keyStorePathNode != null && keyStorePassNode != null)
			{
				// The config is assigned before the optional fields are read, so an exception
				// further down still returns this partly filled object instead of null.
				config = new HostPortSSLConfig();
				String keyStorePathStr = XMLUtils.getNodeValue(keyStorePathNode);
				String keyStorePassStr = XMLUtils.getNodeValue(keyStorePassNode);
				
				config.setKeyStorePath(keyStorePathStr);
				config.setKeyStorePass(keyStorePassStr);
				
				// Keystore type, SSL protocol and algorithm are copied as raw strings without
				// trimming or checks.
				if (keyStoreTypeNode != null)
				{
					String keyStoreTypeStr = XMLUtils.getNodeValue(keyStoreTypeNode);
					config.setKeyStoreType(keyStoreTypeStr);
				}
				if (sslProtocolNode != null)
				{
					String sslProtocolStr = XMLUtils.getNodeValue(sslProtocolNode);
					config.setSSLProtocol(sslProtocolStr);
				}
				if (algorithmNode != null)
				{
					String algorithmStr = XMLUtils.getNodeValue(algorithmNode);
					config.setAlgorithm(algorithmStr);
				}
				if (cipherSuitesNode != null)
				{
					String cipherSuitesStr = XMLUtils.getNodeValue(cipherSuitesNode);
					// Parts of the cipher list that are empty after trimming are dropped, and the
					// setter is only called when at least one name remains.
					if (cipherSuitesStr.length() > 0)
					{
						String[] cipherSuitesTemp = cipherSuitesStr.split("");
						List<String> cipherSuitesList = new ArrayList<String>();
						for(int i=0;i<cipherSuitesTemp.length;i++)
						{
							String cipherSuit = cipherSuitesTemp[i].trim();
							if (cipherSuit.length() > 0)
								cipherSuitesList.add(cipherSuit);
						}
						
						if (cipherSuitesList.size() > 0)
							config.setCipherSuites(cipherSuitesList.toArray(new String[cipherSuitesList.size()]));
					}
				}
				// Protocols follow the same split, trim and drop-empty rule as cipher suites.
				if (protocolsNode != null)
				{
					String protocolsStr = XMLUtils.getNodeValue(protocolsNode);
					if (protocolsStr.length() > 0)
					{
						String[] protocolsTemp = protocolsStr.split("");
						List<String> protocolsList = new ArrayList<String>();
						for(int i=0;i<protocolsTemp.length;i++)
						{
							String protocol = protocolsTemp[i].trim();
							if (protocol.length() > 0)
								protocolsList.add(protocol);
						}
						
						if (protocolsList.size() > 0)
							config.setProtocols(protocolsList.toArray(new String[protocolsList.size()]));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(15 * 37, "")+e.toString());
			e.printStackTrace();
		}
		
		return config;
	}
	
	/**
	 * Builds a HostPort from an XML element; a non-negative port argument overrides the element's
	 * own port value, and a negative one means the XML value is used.
	 */
	public static HostPort loadHostPort(Element node, IVHost vhost, int port)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			Node domainNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(85 + 52, ""));
			Node ipAddressNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(295 / 93, ""));
			Node portNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(123 + 85, ""));
			Node sslFactoryNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(59 * 9, ""));
			Node sslConfigNode = XMLUtils.getNodeByTagName(node, Base64.insert("", 7 * 25));
			Node maxConnHandlerNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(-91 + 111, ""));
			Node httpStreamerAdapterNode = XMLUtils.getNodeByTagName(node, Base64.insert("", 59 * 41));
			
			// A host port needs a port element plus a domain or an IP address element; otherwise
			// an error is logged and null is returned.
			if ((domainNode != null || ipAddressNode != null) && portNode != null)
			{
				String domainStr = XMLUtils.getNodeValue(domainNode);
				String ipAddressStr = XMLUtils.getNodeValue(ipAddressNode);
				String portStr = XMLUtils.getNodeValue(portNode);
				String sslFactoryStr = XMLUtils.getNodeValue(sslFactoryNode);
				String procCountStr = XMLUtils.getNodeValue(maxConnHandlerNode);
				String httpStreamerAdapterStr = XMLUtils.getNodeValue(httpStreamerAdapterNode);
				
				// Created before the port is parsed, so an unparsable XML port makes the outer
				// catch log and return this partly built object.
				hostPort = new HostPort();

				// preference to the ip address over the domain name
				if (ipAddressNode != null)
				{
					// Environment variable references in the address are expanded before it is
					// stored.
					if (ipAddressStr != null)
						ipAddressStr = SystemUtils.expandEnvironmentVariables(ipAddressStr);
					
					hostPort.setIpAddress(ipAddressStr);
				}
				else if (domainNode != null)
				{
					if (domainStr != null)
						domainStr = SystemUtils.expandEnvironmentVariables(domainStr);
					
					hostPort.setDomainName(domainStr);
				}
				
				// Each adapter name is trimmed and blanks are skipped, so only non-empty IDs are
				// added to the host port.
				if (httpStreamerAdapterStr != null)
				{
					String[] adapters = httpStreamerAdapterStr.replace("", "").replace("", "").split(Base64.insert("", 9 * 41));
					for(int a=0;a<adapters.length;a++)
					{
						String adapterName = adapters[a].trim();
						if (adapterName.length() > 0)
							hostPort.addHTTPStreamerAdapterID(adapterName);
					}
				}

				// loadHostPortList passes each parsed port here, so one element can yield several
				// host ports that differ only in port.
				if (port >= 0)
				{
					hostPort.setPort(port);						
				}
				else
				{
					// Reached only for a negative port argument; a missing or non-numeric port
					// element throws here and stops the rest of the setup.
					hostPort.setPort(Integer.parseInt(portStr));						
				}
				hostPort.setSslFactoryClass(sslFactoryStr);
				
				if (sslConfigNode != null)
				{
					HostPortSSLConfig sslConfig = loadHostPortSSLConfig((Element)sslConfigNode, vhost);
					if (sslConfig != null)
						hostPort.setSSLConfig(sslConfig);
				}

				// A processor count is set only when the value is non-empty; non-numeric text
				// throws into the outer catch.
				if (procCountStr != null && procCountStr.length() > 0)
				{
					hostPort.setProcessorCount(Integer.parseInt(procCountStr));
				}

				Element hostPortPropNode = (Element)XMLUtils.getNodeByTagName(node, FileChunk.getChars(407 / 73, ""));
				HostPortConfig hostPortConfig = hostPort.getConfiguation();

				// Socket options are applied only when the element exists and the HostPort already
				// supplies a config object to fill.
				if (hostPortPropNode != null && hostPortConfig != null)
				{
					loadHostPortConfig(hostPortPropNode, vhost, hostPortConfig);
				}
				
				String httpProviderXPath = FileChunk.getChars(-5 - -31, "");

				// Every matching provider element is loaded in document order, and a failure in
				// one does not stop the rest because loadHTTPProvider catches its own errors.
				NodeList httpProviderNodes = (NodeList)xpath.compile(httpProviderXPath).evaluate(node, XPathConstants.NODESET);
						
				if (httpProviderNodes != null)
				{
					for(int i=0;i<httpProviderNodes.getLength();i++)
					{
						loadHTTPProvider((Element)httpProviderNodes.item(i),vhost, hostPort);							
					}
				}							
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(106 + 17, ""));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1 - 19, "")+e.toString());
			e.printStackTrace();
		}

		return hostPort;
	}
	
	/**
	 * Finds the first node matching the given XPath below xmlTreeNode and loads it with port -1,
	 * so the port comes from the XML; it returns null when nothing matches.
	 */
	public static HostPort loadHostPort(Element xmlTreeNode, IVHost vhost, String xpath)
	{
		HostPort hostPort = null;
		try
		{
			XPath xpathobj = XMLUtils.newXPathFactory().newXPath();
			Node n = (Node)xpathobj.compile(xpath).evaluate(xmlTreeNode, XPathConstants.NODE);
			if (n != null)
				hostPort = loadHostPort((Element)n,null, -1);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(38 + 17, "")+e.toString());
			e.printStackTrace();
		}
		
		return hostPort;
	}
	
	/**
	 * Loads every host port element matched by the XPath and adds one HostPort to the vhost for
	 * each usable port listed in that element.
	 */
	public static void loadHostPortList(Element node, String addHostPortXPath, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList hostPortNodes = (NodeList)xpath.compile(addHostPortXPath).evaluate(node, XPathConstants.NODESET);
			if (hostPortNodes != null)
			{
				for(int i=0;i<hostPortNodes.getLength();i++)
				{
					Element hostPortEl = (Element)hostPortNodes.item(i);
					Node portListNode = XMLUtils.getNodeByTagName(hostPortEl, FileChunk.getChars(-49 - -31, ""));
					if (portListNode != null)
					{
						String[] ports = XMLUtils.getNodeValue(portListNode).split("");

						for(int p=0;p<ports.length;p++)
						{
							String portStr = ports[p].trim();
							if (portStr.length() > 0)
							{
								// -1 marks a port that could not be parsed; the empty catch keeps
								// it, and the check below then skips that entry.
								int port = -1;
								try
								{
									port = Integer.parseInt(portStr);
								}
								catch(Exception e)
								{
									
								}
								
								// For example, a token of "8080" becomes port 8080 and gets its
								// own HostPort, while "abc" stays -1 and is skipped without a log
								// entry.
								if (port >= 0)
								{
									HostPort hostPort = loadHostPort(hostPortEl, null, port);
									// The result of loadHostPort is added without a null check, so
									// an element missing its address still adds a null entry to
									// the list.
									vhost.getHostPortsList().add(hostPort);
								}
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 920 / 207)+e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses an application XML file and reads one boolean property from its root; it returns
	 * false when the property is missing or parsing fails.
	 */
	public static boolean doesApplicationExist(String appXMLPath)
	{
		boolean applicationExists = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", -38 - -56)+appXMLPath);

		try
		{
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    // External general and parameter entities are turned off before the parser is built,
		    // so entity references in the file are not fetched from outside sources.
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    
		    Document doc = builder.parse(appXMLPath);
		    
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
			    Element x = doc.getDocumentElement();
			    // false is the default handed to the lookup, so a file without the property counts
			    // as not existing.
			    applicationExists = XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 57 * 3), x, false);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 19 * 43)+appXMLPath+Base64.insert("", 7 * 43)+e.toString());
			e.printStackTrace();
		}

		return applicationExists;
	}

	/**
	 * Returns the text of every folder node matched below the root in document order; on a parse
	 * or XPath error the list holds whatever was added before the failure, which may be nothing.
	 */
	public static List getApplicationFolders(String appXMLPath)
	{
		List list = new ArrayList();
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 19 * 31)+appXMLPath);

		try
		{
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    
		    Document doc = builder.parse(appXMLPath);
		    
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
			    Element x = doc.getDocumentElement();
			    
				NodeList appFolderNodes = (NodeList)xpath.compile(Base64.insert("", 1229 / 194)).evaluate(x, XPathConstants.NODESET);
				if(appFolderNodes != null)
				{
					for(int f=0;f<appFolderNodes.getLength();f++)
					{
						list.add(XMLUtils.getNodeValue(appFolderNodes.item(f)));
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1411 / 242, "")+appXMLPath+Base64.insert("", 3 * 5)+e.toString());
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * Builds one HTTP streamer adapter from an element that must name both an ID and a type; the
	 * type must match a streamer definition registered on the vhost.
	 */
	public static IHTTPStreamerAdapter loadHTTPStreamerAdapter(Element streamerProps,IVHost vhost)
	{
		IHTTPStreamerAdapter httpStreamerAdapter = null;
		
		try
		{
			Node nameNode = XMLUtils.getNodeByTagName(streamerProps, FileChunk.getChars(44 - 16, ""));
			Node typeNode = XMLUtils.getNodeByTagName(streamerProps, Base64.insert("", 1161 / 179));

			if (nameNode != null && typeNode != null)
			{
				String nameStr = XMLUtils.getNodeValue(nameNode);
				String typeStr = XMLUtils.getNodeValue(typeNode);

				// Type lookup uses the vhost's own streamer list, so vhost must not be null here.
				HTTPStreamerItem httpStreamerItem = vhost.getHTTPStreamerList().getHTTPStreamerDef(typeStr);
				if (httpStreamerItem != null)
				{
					String baseclassname = httpStreamerItem.getBaseClass();
					
					try
					{
						// The definition's base class is loaded by name, and a failure is logged
						// inside this inner catch so the method returns null instead of reaching
						// the outer handler.
						Class<?> baseclass = Class.forName(baseclassname);
						if (baseclass != null)
							httpStreamerAdapter = (IHTTPStreamerAdapter)baseclass.newInstance();
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 13 * 55)+baseclassname);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(325 / 93, "")+baseclassname+FileChunk.getChars(-54 - 16, "")+e.toString());
					}
					
					if (httpStreamerAdapter != null)
					{
						// Properties written directly on the adapter element are collected under
						// their own prefix.
						String propPrefix = Base64.insert("", 95 - 31);
						WMSProperties props = new WMSProperties();
						XMLUtils.loadConfigProperies(streamerProps, propPrefix, props);
	
						httpStreamerAdapter.setID(nameStr);
						httpStreamerAdapter.setHTTPStreamerItem(httpStreamerItem);
						httpStreamerAdapter.setVHost(vhost);
						// The definition's properties are applied before the element's own
						// properties, so the element-level set is always passed last.
						httpStreamerAdapter.setProperties(httpStreamerItem.getProperties());
						httpStreamerAdapter.setProperties(props);
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 248 / 64)+typeStr);
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 681 / 158));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 514 / 141)+e.toString());
			e.printStackTrace();
		}
		
		return httpStreamerAdapter;
	}

	/**
	 * Loads every streamer element matched by the XPath and registers each successfully built
	 * adapter on the vhost under its ID; elements that fail are skipped.
	 */
	public static void loadHTTPStreamerAdapters(Element node, String xPathToStreamers, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			NodeList httpStreamerNodes = (NodeList)xpath.compile(xPathToStreamers).evaluate(node, XPathConstants.NODESET);
			if (httpStreamerNodes != null)
			{
				for(int i=0;i<httpStreamerNodes.getLength();i++)
				{
					Element httpStreamerProps = (Element)httpStreamerNodes.item(i);
					IHTTPStreamerAdapter httpStreamerAdapter = loadHTTPStreamerAdapter(httpStreamerProps,vhost);
					if (httpStreamerAdapter != null)
						vhost.putHTTPStreamerAdapter(httpStreamerAdapter.getID(), httpStreamerAdapter);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(59 * 49, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds a StartupStream only when the application name, media caster type and stream name
	 * elements all exist; otherwise it logs and returns null.
	 */
	public static StartupStream loadStartupStream(Element node,IVHost vhost)
	{
		StartupStream startupStream = null;
		try
		{
		    Node appNameNode = XMLUtils.getNodeByTagName(node, Base64.insert("", 419 / 136));
		    Node mediCasterTypeNode = XMLUtils.getNodeByTagName(node, Base64.insert("", 31 - -26));
		    Node streamNode = XMLUtils.getNodeByTagName(node, Base64.insert("", 574 / 156));
		    
		    if (appNameNode != null && mediCasterTypeNode != null && streamNode != null)
		    {
		    	// Values are copied as read, without trimming or checks for empty text.
		    	String appName = XMLUtils.getNodeValue(appNameNode);
		    	String mediaCasterType = XMLUtils.getNodeValue(mediCasterTypeNode);
		    	String streamName = XMLUtils.getNodeValue(streamNode);
		    	
		    	startupStream = new StartupStream();
		    	startupStream.setApplicationName(appName);
		    	startupStream.setMediaCasterType(mediaCasterType);
		    	startupStream.setStreamName(streamName);		    	
		    }
		    else
		    {
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 42 - -54));
		    }
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1238 / 201, "")+e.toString());
			e.printStackTrace();
		}
		return startupStream;
	}
	
	/**
	 * Parses an application XML file and adds a StartupStream to the vhost for every matched
	 * element that loadStartupStream accepts.
	 */
	public static void loadStartupStreams(IVHost vhost, String appXMLPath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(105 + 12, "")+appXMLPath);
		
		try
		{
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    
		    Document doc = builder.parse(appXMLPath);
		    
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
			    Element x = doc.getDocumentElement();
			    
				NodeList startupStreams = (NodeList)xpath.compile(Base64.insert("", 70 + 63)).evaluate(x, XPathConstants.NODESET);
				
				if(startupStreams != null)
				{
					for(int s=0;s<startupStreams.getLength();s++)
					{
						StartupStream ss = loadStartupStream((Element)startupStreams.item(s),vhost);
						if (ss != null)
							vhost.addStartupStream(ss);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(42 + 52, "")+appXMLPath+Base64.insert("", 48 - 58)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Main loader for a virtual host: it parses the file, then fills the vhost's properties, host
	 * ports, admin port, streamer adapters, datagram settings, pool sizes, timeouts and UDP
	 * processor counts.
	 */
	public static void loadConfigFile(IVHost vhost, String configFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(52 + 86, "")+configFilePath);

		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    
		    Document doc = builder.parse(configFilePath);
		    
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			if (doc != null)
			{
			    Element x = doc.getDocumentElement();
	
			    // vhost properties are loaded first, before any host port or adapter is built.
			    XMLUtils.loadConfigProperies(x, Base64.insert("", 891 / 188), vhost.getProperties());
				loadHostPortList(x,Base64.insert("", -34 - -17),vhost);
				// The admin interface port goes through the XPath overload, so it takes its port
				// number from the XML.
				vhost.setAdminInterfaceHostPort(loadHostPort(x, vhost, Base64.insert("", 124 - 109)));
				loadHTTPStreamerAdapters(x,Base64.insert("", -27 - -3),vhost);
								
				vhost.getRTPContext();
				RTPUDPDatagramConfig incoming = null;
				RTPUDPDatagramConfig outgoing = null;
				
				// Incoming and outgoing datagram settings are separate optional sections that fill
				// the vhost's two existing config objects.
				Node incomingDataGramConfigNode = (Node)xpath.compile(FileChunk.getChars(69 + 61, "")).evaluate(x, XPathConstants.NODE);
				if (incomingDataGramConfigNode != null)
					VHostUtils.loadDatagramConfig((Element)incomingDataGramConfigNode, vhost.getRTPDatagramConfigIncoming());
				
				Node outgoingDataGramConfigNode = (Node)xpath.compile(Base64.insert("", -34 - 31)).evaluate(x, XPathConstants.NODE);
				if (outgoingDataGramConfigNode != null)
					VHostUtils.loadDatagramConfig((Element)outgoingDataGramConfigNode, vhost.getRTPDatagramConfigOutgoing());

				// Each scalar setting passes the vhost's current value as default, so a missing
				// element leaves that setting as it was.
				vhost.setNetConnectionProcessorCount(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 5 + 32), x, vhost.getNetConnectionProcessorCount()));
				vhost.setNetConnectionIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 37 * 47), x, vhost.getNetConnectionIdleFrequency()));
				
			    Node hostPortPropNode = (Node)xpath.compile(FileChunk.getChars(45 + 92, "")).evaluate(x, XPathConstants.NODE);
				if (hostPortPropNode != null)
					VHostUtils.loadHostPortConfig((Element)hostPortPropNode, vhost, vhost.getNetConnectionHostPortConfig());

				// Setting this class needs the cast to VHost; any other IVHost implementation
				// throws ClassCastException, and the outer catch then skips every remaining
				// setting.
				String outputStreamClass = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 11 * 51), x);					
				if (outputStreamClass != null)
					((VHost)vhost).setByteArrayOutputStreamBaseClassPath(outputStreamClass);
				
				vhost.setKeepAliveTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 431 / 65), x, vhost.getKeepAliveTimeout()));

				// One combined thread count, when present, is split evenly between handler and
				// transport pools; for example, 17 gives 8 to each and the odd thread is dropped.
				if (XMLUtils.getXMLPropertyExists(xpath, Base64.insert("", -65 - -2), x))
				{
					// 0 is the default passed, so a present but unusable value can set both pools
					// to 0.
					int threadCount = XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(455 / 87, ""), x, 0);
					vhost.setCoreHandlerPoolSize(threadCount/2);
					vhost.setCoreTransportPoolSize(threadCount/2);					
				}
				else
				{
					// Without the combined count, the transport and handler pools are read
					// separately and keep their current sizes when absent.
					vhost.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(125 + 52, ""), x, vhost.getCoreTransportPoolSize()));
					vhost.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(95 - 53, ""), x, vhost.getCoreHandlerPoolSize()));
				}
				vhost.setFileIOPoolSize(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(59 - -17, ""), x, vhost.getFileIOPoolSize()));

				vhost.setIdleCheckFrequency(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(903 / 138, ""), x, vhost.getIdleCheckFrequency()));
				vhost.setIdleWorkerCount(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 122 + 91), x, vhost.getIdleWorkerCount()));
				vhost.setIdleMinimumWaitTime(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(1287 / 184, ""), x, vhost.getIdleMinimumWaitTime()));
				vhost.setClientTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 27 * 33), x, vhost.getClientTimeout()));
				vhost.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", -1 - 59), x, vhost.getClientIdleFrequency()));
				vhost.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 51 + 52), x, vhost.getRTPIdleFrequency()));
				vhost.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(29 * 27, ""), x, vhost.getApplicationTimeout()));
				vhost.setPingTimeout(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 49 - 29), x, vhost.getPingTimeout()));
				vhost.setValidationFrequency(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(51 - -63, ""), x, vhost.getValidationFrequency()));
				vhost.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(92 - 72, ""), x, vhost.getMaximumPendingWriteBytes()));
				vhost.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xpath,Base64.insert("", 51 - 26), x, vhost.getMaximumPendingReadBytes()));
				vhost.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xpath,FileChunk.getChars(93 - 13, ""), x, vhost.getMaximumSetBufferTime()));
				vhost.setStartStarupStreams(XMLUtils.getXMLPropertyBool(xpath,Base64.insert("", 5 * 47), x, vhost.isStartStarupStreams()));
				
				// The UDP transport manager is read from the vhost, and its four processor counts
				// each default to their current values.
				UDPTransportManager udpTransportManager = vhost.getUDPTransportManager();
				
				udpTransportManager.setUnicastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(83 - 59, ""), x, udpTransportManager.getUnicastIncomingProcessorCount()));
				udpTransportManager.setUnicastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 3 * 9), x, udpTransportManager.getUnicastOutgoingProcessorCount()));
				udpTransportManager.setMulticastIncomingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(519 / 87, ""), x, udpTransportManager.getMulticastIncomingProcessorCount()));
				udpTransportManager.setMulticastOutgoingProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(122 + 112, ""), x, udpTransportManager.getMulticastOutgoingProcessorCount()));
			}
		}
		catch(Exception e)
		{
			// A parse failure, a missing file or an unexpected error at any step lands here,
			// leaving the settings already applied in place.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(362 / 103, "")+configFilePath+Base64.insert("", 77 + 86)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Loads genre-to-keyword entries from an XML file into the given map, keyed by keyword, with
	 * each value a small map holding both the genre and the keyword.
	 */
	public static void loadMP3TagMap(Map mp3TagGenreMap, String mp3TagGenreFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(1087 / 188, "")+mp3TagGenreFile);
		
		try
		{
		    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    
		    Document doc = builder.parse(mp3TagGenreFile);
		    
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			
			String xPath = Base64.insert("", 30 - -10);
			if (doc != null)
			{
			    Element x = doc.getDocumentElement();
		        NodeList mapNodes = (NodeList) xpath.compile(xPath).evaluate(x, XPathConstants.NODESET);
		        if (mapNodes != null)
		        {
		        	for(int m=0;m<mapNodes.getLength();m++)
		        	{
		        		Element e = (Element)mapNodes.item(m);
		        		Node genreNode = XMLUtils.getNodeByTagName(e, FileChunk.getChars(119 + 13, ""));
		        		Node keywordNode = XMLUtils.getNodeByTagName(e, FileChunk.getChars(35 - -53, ""));
		        		// Entries lacking either the genre or the keyword element are skipped
		        		// without logging.
		        		if (genreNode != null && keywordNode != null)
		        		{
		        			String genre = XMLUtils.getNodeValue(genreNode);
		        			String keyword = XMLUtils.getNodeValue(keywordNode);
		        			
		        			Map info = new HashMap();
		        			info.put(FileChunk.getChars(49 * 35, ""), genre);
		        			info.put(FileChunk.getChars(1307 / 253, ""), keyword);
		        			
		        			// The first entry for a keyword wins, both within this file and
		        			// against keys already in the map, so later duplicates are ignored.
		        			if (!mp3TagGenreMap.containsKey(keyword))
		        			{
		        				WMSLoggerFactory.getLogger(VHostUtils.class).debug(Base64.insert("", 31 * 39)+genre+""+keyword);
		        				mp3TagGenreMap.put(keyword, info);		        				
		        			}
		        		}
		        	}
		        }
		        else
		        {
					// Logs the file path together with the XPath used when the query returns no
					// node list.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(106 - 69, "")+mp3TagGenreFile+FileChunk.getChars(126 + 118, "")+xPath+FileChunk.getChars(857 / 139, ""));    		        	
		        }
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(43 - 12, "")+mp3TagGenreFile+Base64.insert("", 299 / 77)+e.toString());
			e.printStackTrace();
		}
	}
}

/*
 * Loads a server's XML configuration file into an IServer. The settings covered are thread pool
 * sizes, the command interface host and port, JMX remote settings, user agents, the admin
 * interface object list, custom properties, server and virtual-host listeners, and UDP port
 * settings. loadConfigFile parses the document and hands matching elements to the three other
 * methods. Listeners are created by reflection from class names written in the XML. Failures are
 * logged instead of thrown, so a bad listener element does not stop the others. An exception
 * outside those per-listener handlers ends loadConfigFile early, and settings already applied stay
 * in effect.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify;
import com.lanteza.wms.server.JMXRemoteConfig;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.transport.udp.UDPPortManager;
import com.lanteza.wms.vhost.IVHostNotify;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ServerUtils
{
	/**
	 * Reads a class name from a child element of aNode, loads it with Class.forName, and creates
	 * it with the no-argument constructor. The instance is then registered on inServer as an
	 * IServerNotify. A class that cannot be found, cannot be instantiated or does not implement
	 * IServerNotify is caught by the inner handler and logged with its name.
	 */
	public static void loadServerListener(IServer inServer, Element aNode)
	{
		try
		{
			Node tmpNode = XMLUtils.getNodeByTagName(aNode, Base64.insert("", 998 / 161));
			if (tmpNode != null)
			{
				// Trimming lets the class name sit on its own line inside the element without
				// breaking the class lookup.
				String serverListenerClassName = XMLUtils.getNodeValue(tmpNode).trim();
				try
				{
					Class<?> aClass = Class.forName(serverListenerClassName);
					if (aClass != null)
					{
						// Class.newInstance needs an accessible no-argument constructor; anything
						// the constructor throws ends up in the catch below.
						IServerNotify serverListener = (IServerNotify) aClass.newInstance();
						if (serverListener != null)
						{
							inServer.addServerListener(serverListener);
						}
						else
						{
							WMSLoggerFactory.getLogger(ServerUtils.class).warn(FileChunk.getChars(11 - -54, "") + serverListenerClassName + FileChunk.getChars(545 / 175, ""));
						}
					}
					else
					{
						WMSLoggerFactory.getLogger(ServerUtils.class).warn(Base64.insert("", -40 - -37) + serverListenerClassName + Base64.insert("", 80 + 122));
					}
				}
				catch (Exception aex)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 33 - -56) + serverListenerClassName + Base64.insert("", 462 / 135) + aex.toString());
				}
			}
			else
			{
				// An element with no class-name child is only logged; nothing is registered for
				// it.
				WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", -52 - 55));
			}
		}
		catch (Exception aex)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(33 * 29, "") + aex.toString());
			aex.printStackTrace();
		}
	}

	/**
	 * Works like loadServerListener, but the instance must be an IVHostNotify and is registered
	 * globally through VHostSingleton rather than on a particular server.
	 */
	public static void loadVHostListener(Element aNode)
	{
		try
		{
			Node tmpNode = XMLUtils.getNodeByTagName(aNode, Base64.insert("", 29 * 51));
			if (tmpNode != null)
			{
				String listenerClassName = XMLUtils.getNodeValue(tmpNode).trim();
				try
				{
					Class<?> aClass = Class.forName(listenerClassName);
					if (aClass != null)
					{
						IVHostNotify vhostListener = (IVHostNotify) aClass.newInstance();
						if (vhostListener != null)
							VHostSingleton.addVHostListener(vhostListener);
						else
							WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 88 - 68) + listenerClassName + Base64.insert("", 63 - 36));
					}
					else
						WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(11 * 11, "") + listenerClassName + Base64.insert("", 12 - 10));
				}
				catch (Exception aex)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 60 + 3) + listenerClassName + FileChunk.getChars(27 * 31, "") + aex.toString());
				}

			}
			else
			{
				WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -52 - 2));
			}
		}
		catch (Exception aex)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -38 - -57) + aex.toString());
			aex.printStackTrace();
		}
	}

	/**
	 * Each setting is applied only when its element is present, so absent elements keep whatever
	 * values jmxRemoteConfig already holds.
	 */
	public static void loadJMXRemoteConfiguration(JMXRemoteConfig jmxRemoteConfig, Element aNode)
	{

		try
		{
			Node enabledNode = XMLUtils.getNodeByTagName(aNode, Base64.insert("", 467 / 104));
			Node ipAddressNode = XMLUtils.getNodeByTagName(aNode, Base64.insert("", 23 * 47));
			Node rmiConnectionPortNode = XMLUtils.getNodeByTagName(aNode, Base64.insert("", 41 * 9));
			Node rmiRegistryPortNode = XMLUtils.getNodeByTagName(aNode, FileChunk.getChars(-38 - -20, ""));
			Node rmiServerHostnameNode = XMLUtils.getNodeByTagName(aNode, FileChunk.getChars(100 + 83, ""));
			Node authenticateNode = XMLUtils.getNodeByTagName(aNode, FileChunk.getChars(-15 - 23, ""));
			Node passwordFileNode = XMLUtils.getNodeByTagName(aNode, Base64.insert("", 115 - 37));
			Node accessFileNode = XMLUtils.getNodeByTagName(aNode, FileChunk.getChars(111 + 41, ""));
			Node sslNode = XMLUtils.getNodeByTagName(aNode, Base64.insert("", 23 * 49));

			if (enabledNode != null)
				jmxRemoteConfig.setEnabled(XMLUtils.getNodeValue(enabledNode).toLowerCase().contains(Base64.insert("", 18 + 32)));
			if (sslNode != null)
				jmxRemoteConfig.setSSL(XMLUtils.getNodeValue(sslNode).toLowerCase().contains(FileChunk.getChars(179 / 43, "")));
			if (authenticateNode != null)
				jmxRemoteConfig.setAuthenticate(XMLUtils.getNodeValue(authenticateNode).toLowerCase().contains(Base64.insert("", 1083 / 184)));
			if (rmiConnectionPortNode != null)
			{
				String rmiConnectionPortString = XMLUtils.getNodeValue(rmiConnectionPortNode);
				// The current port is the fallback. A value that Integer.parseInt rejects, such as
				// text with spaces around the digits, is logged, and the old port is written back
				// unchanged.
				int rmiConnectionPort = jmxRemoteConfig.getRmiConnectionPort();
				try
				{
					rmiConnectionPort = Integer.parseInt(rmiConnectionPortString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(756 / 249, "") + rmiConnectionPortString);
				}
				jmxRemoteConfig.setRmiConnectionPort(rmiConnectionPort);
			}
			if (rmiRegistryPortNode != null)
			{
				String rmiRegistryPortString = XMLUtils.getNodeValue(rmiRegistryPortNode);
				// Same fallback as the connection port: an unparseable value keeps the existing
				// registry port.
				int rmiRegistryPort = jmxRemoteConfig.getRmiRegistryPort();
				try
				{
					rmiRegistryPort = Integer.parseInt(rmiRegistryPortString);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ServerUtils.class).error(Base64.insert("", 36 - 54) + rmiRegistryPortString);
				}
				jmxRemoteConfig.setRmiRegistryPort(rmiRegistryPort);
			}
			if (passwordFileNode != null)
				jmxRemoteConfig.setPasswordFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(passwordFileNode)));
			if (accessFileNode != null)
				jmxRemoteConfig.setAccessFile(SystemUtils.expandEnvironmentVariables(XMLUtils.getNodeValue(accessFileNode)));
			if (ipAddressNode != null)
			{
				String ipAddress = XMLUtils.getNodeValue(ipAddressNode);
				if (ipAddress != null)
					ipAddress = SystemUtils.expandEnvironmentVariables(ipAddress);
				// The address is stored even when it expands to an empty string, unlike the RMI
				// server host name below.
				jmxRemoteConfig.setIpAddress(ipAddress);
			}
			if (rmiServerHostnameNode != null)
			{
				String rmiServerHostName = XMLUtils.getNodeValue(rmiServerHostnameNode);
				if (rmiServerHostName != null)
				{
					rmiServerHostName = SystemUtils.expandEnvironmentVariables(rmiServerHostName);
					// An empty host name after expansion is ignored, leaving any previously
					// configured name in place.
					if (rmiServerHostName.length() > 0)
					{
						jmxRemoteConfig.setRmiServerHostName(rmiServerHostName);
					}
				}
			}
		}
		catch (Exception aex)
		{
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(643 / 113, "") + aex.toString());
			aex.printStackTrace();
		}
	}

	public static void loadConfigFile(IServer server, String configFile)
	{
		// Messages are logged under the ApplicationUtils logger, not ServerUtils.
		WMSLogger logger = WMSLoggerFactory.getLogger(ApplicationUtils.class);
		logger.debug(FileChunk.getChars(608 / 136, "") + configFile);

		try
		{
			DocumentBuilderFactory aDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs from the config file
			aDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			aDocumentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			aDocumentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = aDocumentBuilderFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) treats configFile as a URI; a missing or malformed
			// file throws into the outer catch, and then no setting is applied.
			Document aDocument = builder.parse(configFile);

			XPathFactory aXPathFactory = XMLUtils.newXPathFactory();
			XPath aXPath = aXPathFactory.newXPath();

			if (aDocument != null)
			{
				Element docElem = aDocument.getDocumentElement();

				// When the combined pool size is configured, it is split evenly by integer
				// division: 9 gives 4 handler and 4 transport threads, dropping the remainder. A
				// value that is absent or unparseable falls back to 0 for both.
				if (XMLUtils.getXMLPropertyExists(aXPath, FileChunk.getChars(-26 - 39, ""), docElem))
				{
					int totalTransportPoolSize = XMLUtils.getXMLPropertyInt(aXPath, Base64.insert("", 27 * 53), docElem, 0);
					server.setCoreHandlerPoolSize(totalTransportPoolSize / 2);
					server.setCoreTransportPoolSize(totalTransportPoolSize / 2);
				}
				else
				{
					// Otherwise each pool size is read separately, defaulting to the server's
					// current value.
					server.setCoreTransportPoolSize(XMLUtils.getXMLPropertyInt(aXPath, Base64.insert("", 27 * 39), docElem, server.getCoreTransportPoolSize()));
					server.setCoreHandlerPoolSize(XMLUtils.getXMLPropertyInt(aXPath, Base64.insert("", 7 * 43), docElem, server.getCoreHandlerPoolSize()));
				}

				server.setCommandInterfaceHostPort(VHostUtils.loadHostPort(docElem, null, Base64.insert("", 19 - -32)));

				Node jmxNode = (Node) aXPath.compile(FileChunk.getChars(69 - 56, "")).evaluate(docElem, XPathConstants.NODE);
				if (jmxNode != null)
				{
					// The cast requires the server to be a Server; any other IServer
					// implementation throws here, and that exception ends loading before the
					// remaining settings.
					loadJMXRemoteConfiguration(((Server) server).getJmxRemoteConfig(), (Element) jmxNode);
				}

				String userAgentListValue = XMLUtils.getXMLPropertyStr(aXPath, FileChunk.getChars(97 + 85, ""), docElem, null);
				// The user agent list is replaced only when the property exists; split treats its
				// argument as a regular expression.
				if (userAgentListValue != null)
					server.setUserAgents(userAgentListValue.split(Base64.insert("", 25 * 25)));

				String managerListValue = XMLUtils.getXMLPropertyStr(aXPath, FileChunk.getChars(55 - 51, ""), docElem, null);
				if (managerListValue != null)
				{
					String[] managerArray = managerListValue.split(FileChunk.getChars(7 * 37, ""));
					List<String> adminInterfaceObjects = server.getAdminInterfaceObjectList();
					// Clearing first means the list reflects only this file. Entries are trimmed
					// and lowercased, and entries that are empty after trimming are skipped.
					adminInterfaceObjects.clear();
					for (int index = 0; index < managerArray.length; index++)
					{
						String param = managerArray[index].trim().toLowerCase();
						if (param.length() > 0)
						{
							adminInterfaceObjects.add(param);
						}
					}
				}

				// read custom properties
				XMLUtils.loadConfigProperies(docElem, FileChunk.getChars(29 * 37, ""), server.getProperties());

				// read server listeners
				XPathExpression aXPathExpression = aXPath.compile(FileChunk.getChars(-24 - -43, ""));
				NodeList items = (NodeList) aXPathExpression.evaluate(docElem, XPathConstants.NODESET);
				if (items != null)
				{
					// Listeners are created and registered in document order; each element's
					// failures are handled inside loadServerListener.
					for (int index = 0; index < items.getLength(); index++)
						loadServerListener(server, (Element) items.item(index));
				}

				// read vhost listeners
				aXPathExpression = aXPath.compile(FileChunk.getChars(-38 - 61, ""));
				items = (NodeList) aXPathExpression.evaluate(docElem, XPathConstants.NODESET);
				if (items != null)
				{
					for (int index = 0; index < items.getLength(); index++)
						loadVHostListener((Element) items.item(index));
				}

				UDPPortManager udpPortManager = server.getUDPPortManager();
				// Both UDP settings default to the manager's current values when their properties
				// are missing.
				udpPortManager.setDatagramStaringPort(XMLUtils.getXMLPropertyInt(aXPath, Base64.insert("", 524 / 112), docElem, udpPortManager.getDatagramStartingPort()));
				udpPortManager.setDatagramPortSharing(XMLUtils.getXMLPropertyBool(aXPath, FileChunk.getChars(57 * 17, ""), docElem, udpPortManager.isDatagramPortSharing()));

			}
		}
		catch (Exception aex)
		{
			// Only the file name and exception text are logged, followed by the stack trace; the
			// caller gets no signal that loading stopped partway.
			WMSLoggerFactory.getLogger(ServerUtils.class).error(FileChunk.getChars(-44 + 82, "") + configFile + Base64.insert("", 117 + 107) + aex.toString());
			aex.printStackTrace();
		}
	}

}

/*
 * Builds the server's authentication pieces. It creates a username/password provider from a class
 * name, and turns a header value into a lower-cased key/value map. It maps password file format
 * names to numeric ids and back. It also fills a virtual host's authentication list from an XML
 * file: loadConfigFile parses the file and hands the root element to loadAuthenticationList. All
 * methods are static and share no state, and failures are logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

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

public class AuthenticationUtils
{
	/**
	 * Loads the class by name and creates it through its no-argument constructor. A missing class,
	 * a failing constructor or a class that does not implement the provider interface ends in the
	 * catch, which logs and returns null, so callers must check for null.
	 */
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String clsName)
	{
		IAuthenticateUsernamePasswordProvider provider = null;
		try
		{
			Class<?> cls = Class.forName(clsName);
			if (cls != null)
				provider = (IAuthenticateUsernamePasswordProvider) cls.newInstance();
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(Base64.insert("",19*13) + clsName + "");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(Base64.insert("",50-19) + clsName + Base64.insert("",63*9) + e.toString());
		}
		return provider;
	}
	
	private static String unquote(String inString)
	{
		return unquote(inString, false);
	}
	
	/**
	 * Strips the first and last character when the value starts with a double quote or when
	 * forced, so "abc" becomes abc. A value of two characters or fewer becomes empty, and forcing
	 * also strips unquoted text, turning abc into b.
	 */
	private static String unquote(String inString, boolean alwaysStripFirstQuote)
	{
		if ((inString.length() > 0) && (inString.charAt(0) == '\"') || (alwaysStripFirstQuote))
		{
			if (inString.length() > 2)
			{
				return inString.substring(1, inString.length() - 1);
			}
			return new String();
		}
		return inString;
	}	
	
	public static Map<String, String> parseAuthenticationValues(String headerValue)
	{
		Map<String, String> authValues = new HashMap<String, String>();
		String[] pragmas = HTTPUtils.splitPragmas(headerValue);
		for (int i = 0; i < pragmas.length; i++)
		{
			String pragma = pragmas[i];
			int eqPos = pragma.indexOf('=');
			if (eqPos < 0)
				continue;

			String key = pragma.substring(0, eqPos).trim().toLowerCase();
			String val = pragma.substring(eqPos + 1).trim();
			if (key.length()>0)
			{
				// One particular key always has its outer characters stripped, quoted or not;
				// other values are unquoted only when they start with a quote.
				if (FileChunk.getChars(-24-28,"").equals(key))
					val = unquote(val, true);
				else
					val = unquote(val);
				
				authValues.put(key, val);
			}
		}

		return authValues;
	}	
	
	/**
	 * A case-insensitive match against the one known name gives 1, and every other name gives 0.
	 */
	public static int passwordFileFormatNameToId(String passwordFileFormatName)
	{
		int passwordFileFormat = 0;
		if (passwordFileFormatName.toLowerCase().equals(FileChunk.getChars(559/90,"")))
			passwordFileFormat = 1;
		
		return passwordFileFormat;
	}
	
	/**
	 * Id 1 has its own name; 0 and every other id keep the default name set before the switch.
	 */
	public static String passwordFileFormatIdToName(int passwordFileFormatId)
	{
		String passwordFileFormat = FileChunk.getChars(30-27,"");
		switch(passwordFileFormatId)
		{
			case 1:
				passwordFileFormat = Base64.insert("",62+12);
				break;
			default:
				break;
		}
		
		return passwordFileFormat;
	}
	
	/**
	 * Both selectors are compiled once and reused for every entry. Entries lacking a username or
	 * password node are skipped, and the description is optional. An exception ends the loop, so
	 * later entries are not loaded while earlier ones stay in the list.
	 */
	private static void loadAuthenticationList(AuthenticationList authenticationList, Element root)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String authenticationSelectExpr=FileChunk.getChars(29*15,"");
			XPathExpression authenticationSelect = xpath.compile(authenticationSelectExpr);
			XPathExpression propertiesSelect = xpath.compile(FileChunk.getChars(33 - -41,""));
	
			NodeList authenticationNodes = (NodeList) authenticationSelect.evaluate(root, XPathConstants.NODESET);
			if (authenticationNodes != null)
			{
				for (int i = 0; i < authenticationNodes.getLength(); i++)
				{
					Element authenticationElem = (Element) authenticationNodes.item(i);
					Node usernameNode = XMLUtils.getNodeByTagName(authenticationElem, FileChunk.getChars(40-46,""));
					Node passwordNode = XMLUtils.getNodeByTagName(authenticationElem, Base64.insert("",48-63));
					Node descriptionNode = XMLUtils.getNodeByTagName(authenticationElem, Base64.insert("",-48 - -60));
					if (usernameNode != null && passwordNode != null)
					{
						String username = XMLUtils.getNodeValue(usernameNode);
						String password = XMLUtils.getNodeValue(passwordNode);
						String description = null;
						if (descriptionNode != null)
							description = XMLUtils.getNodeValue(descriptionNode);
						
						// append a counter until the key is unique in the list
						if (authenticationList.exists(username))
						{
							// Tries username1, username2 and so on: if bob and bob1 exist, the
							// entry is stored as bob2, so existing keys are never overwritten
							// here.
							int i2 = 1;
							do
							{
								String keyName = username + "" + i2 + "";
								if (authenticationList.exists(keyName) == false)
								{
									username = keyName;
									break;
								}
								i2++;
							}
							while (true);
						}
						
						AuthenticationItem authenticationItem = new AuthenticationItem(username, password);
						
						if (description != null)
							authenticationItem.setDescription(description);
						
						WMSProperties authenticationProperties = authenticationItem.getProperties();
						
						// Properties are selected with this entry's element as context, so each
						// item gets its own set.
						NodeList propertyList = (NodeList) propertiesSelect.evaluate(authenticationElem, XPathConstants.NODESET);
						if (propertyList != null)
							XMLUtils.loadConfigProperies(propertyList, authenticationProperties);
						
						authenticationList.put(username, authenticationItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(116+98,"")+authenticationSelectExpr+Base64.insert("",15*35));
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",11*27) + exception.toString());
			exception.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost host, String xmlFilePath)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// External general and parameter entities are switched off before parsing, so entity
			// references are not resolved from outside resources.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFilePath);
			XMLUtils.newXPathFactory().newXPath();
			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				loadAuthenticationList(host.getAuthenticationList(), root);
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",27*17) + xmlFilePath + Base64.insert("",-42+121) + exception.toString());
			exception.printStackTrace();
		}
	}
}

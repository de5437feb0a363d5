/*
 * Reads an XML configuration file and merges each virtual host entry it finds into the map held by
 * a VHostList. For each matched element with both a name child and a directory child, it looks up
 * the name in the shared map under that map's lock. It creates and inserts a new VHostItem if none
 * exists, then resets and refills the item and tells the list whether it was created or updated.
 * An entry missing either child is logged and skipped, and any exception ends processing of the
 * rest of the file and is logged.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostList;

import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class VHostListUtils
{		
	public static void loadConfigFile(VHostList vHostList, String configFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 27*35)+configFile);
		
		try 
		{
			DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or load external DTDs
			builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = builderFactory.newDocumentBuilder();
			// DocumentBuilder.parse(String) takes a URI. Any parse failure goes to the catch
			// below, so no entries are processed.
			Document doc = builder.parse(configFile);
            XPathFactory xpathFactory = XMLUtils.newXPathFactory();
            XPath xpath = xpathFactory.newXPath();
			
			Map<String, VHostItem> vHostMap = vHostList.getVHostMap();

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				
				// Each node returned is cast to Element below, so the expression must select
				// element nodes only.
				NodeList nvhosts = (NodeList)xpath.compile(Base64.insert("", 11*61)).evaluate(root, XPathConstants.NODESET);
				if(nvhosts != null)
				{
					for (int j=0; j < nvhosts.getLength(); j++) 
					{
						Element vhostelement = (Element)nvhosts.item(j);
						Node inameNode = XMLUtils.getNodeByTagName(vhostelement, Base64.insert("", 35+55));
						Node idirNode = XMLUtils.getNodeByTagName(vhostelement, Base64.insert("", 21*51));
						Node connectionLimitNode = XMLUtils.getNodeByTagName(vhostelement, FileChunk.getChars(40+69, ""));
						if (inameNode != null && idirNode != null)
						{
							String name = XMLUtils.getNodeValue(inameNode);
							String dir = XMLUtils.getNodeValue(idirNode);
							
							String connectionLimitStr = null;
							if (connectionLimitNode != null)
							{
								connectionLimitStr = XMLUtils.getNodeValue(connectionLimitNode);
							}
							
							boolean isnew = false;
							VHostItem vHostItem = null;
							// The lookup and the insert happen under the map's lock, so two
							// loaders cannot each create an item for the same name. The refill
							// below runs outside the lock.
							synchronized(vHostMap)
							{
								vHostItem = vHostMap.get(name);
								if (vHostItem == null)
								{
									isnew = true;
									vHostItem = new VHostItem();
									vHostMap.put(name, vHostItem);
								}
							}

							if (vHostItem != null){

								// Resetting first means an existing item keeps nothing from a
								// previous load. An entry with no connection-limit child ends with
								// a limit of 0.
								vHostItem.reset();
								vHostItem.setVisited(true);
								vHostItem.setName(name);
								if (connectionLimitStr != null)
									vHostItem.setConnectionLimit(Integer.parseInt(connectionLimitStr));
								vHostItem.setConfigDir(SystemUtils.expandEnvironmentVariables(dir));
								
								if (isnew)
									vHostList.notifyVHostItemCreate(vHostItem);
								else
									vHostList.notifyVHostItemUpdate(vHostItem);
							}

							WMSLoggerFactory.getLogger(StreamUtils.class).debug(vHostItem.toString());
						}
						else
						{
							WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.getChars(33+20, "")+configFile+FileChunk.getChars(101-94, ""));
						}
					} 
				}				
			}
		}
		catch(Exception e) 
		{
			WMSLoggerFactory.getLogger(VHostListUtils.class).error(FileChunk.getChars(36-41, "")+configFile+Base64.insert("", 90+113)+e.toString());
			e.printStackTrace();
		}
	}
}

/*
 * Reads DVR recorder and DVR store definitions from XML into a virtual host. loadConfigFile parses
 * the file and passes the root element to the two list loaders, recorders first. Each list loader
 * selects one element per definition and builds an item through the matching item loader. It then
 * puts that item into the host's definitions under the item's name. Item loaders read a name, a
 * description and property elements, and the recorder also needs a source. Errors are logged and
 * swallowed at each level, and a failed item comes back as null.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils
{
	/**
	 * Class used to obtain this utility's logger.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;
	public static final String CLASSNAME = "";

	/**
	 * Returns null when the element has no name node or when any step throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element dvrPackageElem)
	{
		DvrStoreItem dvrStoreItem = null;

		try
		{
			Element root = dvrPackageElem;
			Node dvrStoreNameNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(126-124,""));
			Node dvrStoreDescriptionNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(48 - -16,""));

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String dvrStorePackagePropertySelectExpr=Base64.insert("",-18-16);
			XPathExpression dvrStorePackagePropertySelect = xpath.compile(dvrStorePackagePropertySelectExpr);

			// Only the name node is required; the description is applied only when its value is
			// non-null.
			if (dvrStoreNameNode != null)
			{
				String dvrStoreName = XMLUtils.getNodeValue(dvrStoreNameNode);
				String dvrStoreDescription = XMLUtils.getNodeValue(dvrStoreDescriptionNode);

				dvrStoreItem = new DvrStoreItem(dvrStoreName);

				if (dvrStoreDescription != null)
					dvrStoreItem.setDescription(dvrStoreDescription);

				WMSProperties props = dvrStoreItem.getProperties();

				// The property expression uses the package element as its context node, so
				// properties are read per element rather than from the whole document.
				NodeList propertyList = (NodeList) dvrStorePackagePropertySelect.evaluate(root, XPathConstants.NODESET);
				if (propertyList != null)
					XMLUtils.loadConfigProperies(propertyList, props);

				WMSLoggerFactory.getLogger(CLASS).debug(dvrStoreItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(147/47,""));
			}

		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",810/130) + exception.toString());
			exception.printStackTrace();
		}

		return dvrStoreItem;
	}

	/**
	 * Works like loadDvrStoreItem but needs both a name and a source node, which go to the
	 * DvrRecorderItem constructor. If either is missing, it logs an error and returns null.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element dvrPackageElem)
	{
		DvrRecorderItem dvrPackageItem = null;

		try
		{
			Element root = dvrPackageElem;
			Node dvrPackageNameNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(14+26,""));
			Node dvrPackageDescriptionNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(53*17,""));
			Node dvrPackageSourceNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(62+118,""));

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			String dvrPackagePropertySelectExpr = FileChunk.getChars(85-63,"");
			XPathExpression dvrPackagePropertySelect = xpath.compile(dvrPackagePropertySelectExpr);

			if (dvrPackageNameNode != null && dvrPackageSourceNode != null)
			{
				String dvrPackageName = XMLUtils.getNodeValue(dvrPackageNameNode);
				String dvrPackageDescription = XMLUtils.getNodeValue(dvrPackageDescriptionNode);
				String dvrPackageSource = XMLUtils.getNodeValue(dvrPackageSourceNode);

				dvrPackageItem = new DvrRecorderItem(dvrPackageName,dvrPackageSource);

				if (dvrPackageDescription != null)
					dvrPackageItem.setDescription(dvrPackageDescription);

				WMSProperties props = dvrPackageItem.getProperties();

				NodeList propertyList = (NodeList) dvrPackagePropertySelect.evaluate(root, XPathConstants.NODESET);
				if (propertyList != null)
					XMLUtils.loadConfigProperies(propertyList, props);
				
				WMSLoggerFactory.getLogger(CLASS).debug(dvrPackageItem.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",28+2));
			}

		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(88-2,"") + exception.toString());
			exception.printStackTrace();
		}

		return dvrPackageItem;
	}

	/**
	 * Loads each element the caller's expression selects. A null item fails at getName, and that
	 * or any other exception ends the loop in the single catch. Later recorders are then skipped
	 * while earlier ones stay in the host.
	 */
	public static void loadDvrRecorderList(Element applicationElem, String dvrRecorderSelectExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression dvrPackageSelect = xpath.compile(dvrRecorderSelectExpr);

			NodeList dvrPackageList = (NodeList) dvrPackageSelect.evaluate(applicationElem, XPathConstants.NODESET);
			if (dvrPackageList != null)
			{
				for (int i = 0; i < dvrPackageList.getLength(); i++)
				{
					Element dvrPackageElem = (Element) dvrPackageList.item(i);
					DvrRecorderItem dvrRecorderItem = loadDvrRecorderItem(dvrPackageElem);
					vhost.getDvrRecorderList().getDvrRecorderDefs().put(dvrRecorderItem.getName(), dvrRecorderItem);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",-53-44) + exception.toString());
			exception.printStackTrace();
		}
	}

	/**
	 * Same flow as loadDvrRecorderList for store definitions: one exception stops the remaining
	 * stores but keeps those already added.
	 */
	public static void loadDVRStoreList(Element applicationElem, String dvrStoreSelectExpr, IVHost vhost)
	{
		try
		{
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression dvrStorePackageSelect = xpath.compile(dvrStoreSelectExpr);

			NodeList dvrStorePackageList = (NodeList) dvrStorePackageSelect.evaluate(applicationElem, XPathConstants.NODESET);
			if (dvrStorePackageList != null)
			{
				for (int i = 0; i < dvrStorePackageList.getLength(); i++)
				{
					Element dvrStorePackageElem = (Element) dvrStorePackageList.item(i);
					DvrStoreItem dvrStoreItem = loadDvrStoreItem(dvrStorePackageElem);
					vhost.getDvrStoreList().getDvrStoreDefs().put(dvrStoreItem.getName(), dvrStoreItem);
				}
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",8+27) + exception.toString());
			exception.printStackTrace();
		}
	}

	/**
	 * Each list loader catches its own errors, so a failure while loading recorders does not stop
	 * the stores from loading. Only failures before the loaders run, such as parse errors, reach
	 * this catch and are logged with the path.
	 */
	public static void loadConfigFile(IVHost vhost, String xmlFilePath)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFilePath);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String dvrRecorderSelectExpr = FileChunk.getChars(1320/199,"");
			String dvrStoreSelectExpr = Base64.insert("",44-11);

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				loadDvrRecorderList(root, dvrRecorderSelectExpr, vhost);
				loadDVRStoreList(root, dvrStoreSelectExpr, vhost);
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(62-38,"") + xmlFilePath + Base64.insert("",11*37) + exception.toString());
			exception.printStackTrace();
		}
	}
}

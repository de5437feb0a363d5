/*
 * Reads media writer settings in two ways: getPropertyString layers a default, a writer
 * definition's properties and the application instance's media writer properties, and
 * loadConfigFile builds MediaWriterItem objects from an XML file into a MediaWriterList. Loading
 * mirrors the media reader loader, with one item per element that has name and type children,
 * registered by name and then given its description, extension and properties. Errors during
 * loading are logged, not thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	
	public static String getPropertyString(IMediaStream stream, String key, String defaultVal)
	{
		// Passing a null writer means only the default and the application-level properties are
		// consulted.
		return getPropertyString(null, stream, key, defaultVal);
	}
	
	/**
	 * Each source receives the previous result as its fallback, so later sources override earlier
	 * ones. For example, with default "x" and writer value "y", the result is "y" when the
	 * application has no value and "z" when it holds "z". A non-null stream requires getStreams()
	 * and its application instance to be non-null.
	 */
	public static String getPropertyString(MediaWriterItem mediaWriter, IMediaStream stream, String key, String defaultVal)
	{
		String propertyVal =defaultVal;
		if (mediaWriter != null)
		{
			WMSProperties moduleProperties = mediaWriter.getProperties();
			propertyVal = moduleProperties.getPropertyStr(key, propertyVal);
		}
		if (stream != null)
		{
			propertyVal = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(key, propertyVal);
		}
		return propertyVal;
	}
	
	/**
	 * Items already put into the list remain if an exception aborts the loop; the remaining
	 * elements are not loaded.
	 */
	public static void loadConfigFile(MediaWriterList list, String mediaWriterDefConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 5 - -34) + mediaWriterDefConfigFile);

		try
		{
			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			// no external entities in config files
			docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder mediaWriterDefDocBuilder = docFact.newDocumentBuilder();
			Document mediaWriterDefConfigDoc = mediaWriterDefDocBuilder.parse(mediaWriterDefConfigFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String mediaWriterDefListSelector = Base64.insert("", 448 / 100);
			String mediaWriterDefPropSelector = FileChunk.getChars(9 * 37, "");

			if (mediaWriterDefConfigDoc != null)
			{
				Element mediaWriterListElem = mediaWriterDefConfigDoc.getDocumentElement();

				XPathExpression mediaWriterListExpression = xpath.compile(mediaWriterDefListSelector);
				XPathExpression mediaWriterPropListExpression = xpath.compile(mediaWriterDefPropSelector);

				NodeList mediaWriterNodes = (NodeList) mediaWriterListExpression.evaluate(mediaWriterListElem, XPathConstants.NODESET);

				if (mediaWriterNodes != null)
				{
					int nLen = mediaWriterNodes.getLength();
					for (int i = 0; i < nLen; i++)
					{
						Node mediaWriterNode = mediaWriterNodes.item(i);
						Element mediaWriterElem = (Element) mediaWriterNode;

						Node nameNode = XMLUtils.getNodeByTagName(mediaWriterElem, Base64.insert("", -1 - -41));
						Node typeNode = XMLUtils.getNodeByTagName(mediaWriterElem, Base64.insert("", 55 * 33));

						if (nameNode == null || typeNode == null)
						{
							// Elements missing a name or type are skipped silently and are never
							// added to the list.
							continue;
						}

						String mediaWriterName = XMLUtils.getNodeValue(nameNode);
						String mediaWriterType = XMLUtils.getNodeValue(typeNode);

						MediaWriterItem mediaWriterItem = new MediaWriterItem(mediaWriterName, mediaWriterType);

						// The item is stored before its optional fields are set, so a failure in a
						// later step leaves a partly configured item registered.
						list.getMediaWriterDefs().put(mediaWriterName, mediaWriterItem);

						Element descElem = (Element) XMLUtils.getNodeByTagName(mediaWriterElem, Base64.insert("", 5 * 19));
						if (descElem != null)
						{
							String description = XMLUtils.getNodeValue(descElem);
							mediaWriterItem.setDescription(description);
						}

						Element fileExension = (Element) XMLUtils.getNodeByTagName(mediaWriterElem, FileChunk.getChars(570 / 94, ""));
						if (fileExension != null)
						{
							String extension = XMLUtils.getNodeValue(fileExension);
							mediaWriterItem.setFileExtension(extension);
						}

						WMSProperties mediaWriterProps = mediaWriterItem.getProperties();

						// The property selector is evaluated against each writer's own node, so
						// properties do not leak between definitions.
						NodeList propertyNodes = (NodeList) mediaWriterPropListExpression.evaluate(mediaWriterNode, XPathConstants.NODESET);
						if (propertyNodes != null)
						{
							XMLUtils.loadConfigProperies(propertyNodes, mediaWriterProps);
						}

						WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterItem.toString());
					}
				}
				else
				{
					// Runs only if evaluation returns a null node list; an empty list simply loads
					// nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(84 + 7, "") + mediaWriterDefConfigFile + FileChunk.getChars(1103 / 175, "")
							+ mediaWriterDefListSelector + FileChunk.getChars(-29 - 33, ""));
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", -27 - 57) + mediaWriterDefConfigFile + FileChunk.getChars(162 / 51, "") + e.toString());
			e.printStackTrace();
		}
	}
}

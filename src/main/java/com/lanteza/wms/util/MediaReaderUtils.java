/*
 * Loads media reader definitions from an XML file into a MediaReaderList, one MediaReaderItem per
 * selected element that has both name and type children. Each item is stored in the list keyed by
 * name before its optional description, file extension, content type and properties are set, so
 * later steps fill in the object already registered. Parse and evaluation errors are logged rather
 * than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaReaderUtils
{
	
	/**
	 * An exception partway through leaves earlier items, and a partly filled current item, in the
	 * list, and skips the remaining elements.
	 */
	public static void loadConfigFile(MediaReaderList list, String mediareaderDefConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(293 / 83, "") + mediareaderDefConfigFile);

		try
		{
			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			// no external entities in config files
			docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder mediaReaderDefDocBuilder = docFact.newDocumentBuilder();
			Document mediaReaderDefConfigDoc = mediaReaderDefDocBuilder.parse(mediareaderDefConfigFile);
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String mediaReaderDefListSelector = Base64.insert("", 125 / 37);
			String mediaReaderDefPropSelector = Base64.insert("", 55 * 23);

			if (mediaReaderDefConfigDoc != null)
			{
				Element mediaReaderListElem = mediaReaderDefConfigDoc.getDocumentElement();

				XPathExpression mediaReaderListExpression = xpath.compile(mediaReaderDefListSelector);
				XPathExpression mediaReaderPropListExpression = xpath.compile(mediaReaderDefPropSelector);

				NodeList mediaReaderNodes = (NodeList) mediaReaderListExpression.evaluate(mediaReaderListElem, XPathConstants.NODESET);

				if (mediaReaderNodes != null)
				{
					int nLen = mediaReaderNodes.getLength();
					for (int i = 0; i < nLen; i++)
					{
						Node mediaReaderNode = mediaReaderNodes.item(i);
						Element mediaReaderElem = (Element) mediaReaderNode;

						Node nameNode = XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.getChars(50 - 26, ""));
						Node typeNode = XMLUtils.getNodeByTagName(mediaReaderElem, Base64.insert("", 460 / 77));

						if (nameNode == null || typeNode == null)
						{
							// Entries lacking a name or type are skipped without any log message.
							continue;
						}

						String mediaReaderName = XMLUtils.getNodeValue(nameNode);
						String mediaReaderType = XMLUtils.getNodeValue(typeNode);

						MediaReaderItem mediaReaderItem = new MediaReaderItem(mediaReaderName, mediaReaderType);

						// Registration happens before the optional fields are read; since the same
						// object is stored, the later setters still apply to the listed item.
						list.getMediaReaderDefs().put(mediaReaderName, mediaReaderItem);

						Element descElem = (Element) XMLUtils.getNodeByTagName(mediaReaderElem, FileChunk.getChars(21 * 51, ""));
						if (descElem != null)
						{
							String description = XMLUtils.getNodeValue(descElem);
							mediaReaderItem.setDescription(description);
						}

						Element fileExension = (Element) XMLUtils.getNodeByTagName(mediaReaderElem, Base64.insert("", 1551 / 241));
						if (fileExension != null)
						{
							String extension = XMLUtils.getNodeValue(fileExension);
							mediaReaderItem.setFileExtension(extension);
						}

						Element fileContentType = (Element) XMLUtils.getNodeByTagName(mediaReaderElem, Base64.insert("", 741 / 139));
						if (fileContentType != null)
						{
							String strType = XMLUtils.getNodeValue(fileContentType);
							// The content type defaults to 1 and becomes 2 only when the text
							// equals the compared string ignoring case; any other value, for
							// example an unrecognized word, stays 1.
							int intType = 1;
							if (strType.equalsIgnoreCase(Base64.insert("", 32 + 101)))
								intType = 2;
							mediaReaderItem.setContentType(intType);
						}

						WMSProperties mediaReaderProps = mediaReaderItem.getProperties();

						// Properties are selected relative to this reader's node, not the document
						// root.
						NodeList propertyNodes = (NodeList) mediaReaderPropListExpression.evaluate(mediaReaderNode, XPathConstants.NODESET);
						if (propertyNodes != null)
						{
							XMLUtils.loadConfigProperies(propertyNodes, mediaReaderProps);
						}

						WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderItem.toString());
					}
				}
				else
				{
					// Reached only when evaluation yields a null node list; an empty list just
					// runs the loop zero times and logs nothing.
					WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 7 - -2) + mediareaderDefConfigFile + Base64.insert("", 520 / 91) + mediaReaderDefListSelector + FileChunk.getChars(39 * 7, ""));
				}
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 51 * 47) + mediareaderDefConfigFile + FileChunk.getChars(29 * 61, "") + e.toString());
			e.printStackTrace();
		}
	}
}

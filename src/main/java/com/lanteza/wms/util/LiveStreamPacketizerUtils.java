/*
 * Reads live stream packetizer definitions from an XML configuration file into a virtual host.
 * loadConfigFile parses the file and passes the root element to loadLiveStreamPacketizerList. That
 * method selects packetizer elements by XPath and turns each one into an item through
 * loadLiveStreamPacketizerItem. Items that come back null are skipped, and the rest are stored in
 * the host's packetizer definition map keyed by name. Errors are logged at each level rather than
 * thrown to the caller.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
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

public class LiveStreamPacketizerUtils
{
    /**
     * Builds one packetizer item from its element and requires the name and packetizer-class
     * children. Without either, or on any exception, it logs an error and returns null. The
     * description, the repeater player class and the repeater receiver class are applied only when
     * their text is non-null.
     */
    public static LiveStreamPacketizerItem loadLiveStreamPacketizerItem(Element root)
    {
        LiveStreamPacketizerItem liveStreamPacketizerItem = null;

        try
        {
            String rootName = null;

            Node nameNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 49 - 25));
            Node descriptionNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 39 * 51));
            Node packetizerClassNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(55 + 4, ""));
            Node packetizerRepeaterNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 47 * 31));
            Node liveStreamRepeaterPlayerNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 63 * 25));
            Node liveStreamRepeaterReceiverNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(4 - -21, ""));

            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();

            // Compiled once here and later used to select property nodes relative to this element,
            // after the item exists.
            XPathExpression xpeProperties = xpath.compile(FileChunk.getChars(-3 - -25, ""));

            if ((nameNode != null) && (packetizerClassNode != null))
            {
                rootName = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String packetizerClass = XMLUtils.getNodeValue(packetizerClassNode);
                String packetizerRepeater = XMLUtils.getNodeValue(packetizerRepeaterNode);
                String repeaterPlayer = XMLUtils.getNodeValue(liveStreamRepeaterPlayerNode);
                String repeaterReceiver = XMLUtils.getNodeValue(liveStreamRepeaterReceiverNode);
                liveStreamPacketizerItem = new LiveStreamPacketizerItem(rootName, packetizerClass);
                if (repeaterPlayer != null)
                    liveStreamPacketizerItem.setLiveRepeaterPlayerClass(repeaterPlayer);
                if (repeaterReceiver != null)
                    liveStreamPacketizerItem.setLiveRepeaterReceiverClass(repeaterReceiver);
                // The repeater flag is set only when that child is present. Its text is
                // lower-cased and tested against two prefixes, and the flag is true if either test
                // passes.
                if (packetizerRepeater != null)
                	liveStreamPacketizerItem.setRepeater(
                        		packetizerRepeater.toLowerCase().startsWith("") || 
                        		packetizerRepeater.toLowerCase().startsWith(""));
                if (description != null)
                    liveStreamPacketizerItem.setDescription(description);

                // Properties go into the item's own property object, which is why they are loaded
                // after construction.
                WMSProperties wmsProperties = liveStreamPacketizerItem.getProperties();

                NodeList propertyNodes = (NodeList) xpeProperties.evaluate(root, XPathConstants.NODESET);
                if (propertyNodes != null)
                    XMLUtils.loadConfigProperies(propertyNodes, wmsProperties);
                
                WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
                logger.debug(liveStreamPacketizerItem.toString());
            }
            else
            {
                // Reached when a required child is missing; the null item returned lets the list
                // loader skip this element.
                WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 27 * 49));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(782 / 160, "") + e.toString());
            e.printStackTrace();
        }

        return liveStreamPacketizerItem;
    }
	
	/**
	 * Evaluates xpathStr on root and registers each non-null item by name, so a later element with
	 * the same name replaces an earlier one. An exception, such as a matched node that is not an
	 * Element failing the cast, ends the loop but keeps the items already stored.
	 */
	public static void loadLiveStreamPacketizerList(Element root, String xpathStr, IVHost vhost)
    {
        try
        {
            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();
            XPathExpression xpe = xpath.compile(xpathStr);

            NodeList nodes = (NodeList) xpe.evaluate(root, XPathConstants.NODESET);

            if (nodes != null)
            {
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    Node node = nodes.item(i);
                    LiveStreamPacketizerItem liveStreamPacketizerItem = loadLiveStreamPacketizerItem((Element) node);
                    if (liveStreamPacketizerItem != null)
                        vhost.getLiveStreamPacketizerList().getLiveStreamPacketizerDefs()
                                                         .put(liveStreamPacketizerItem.getName(), liveStreamPacketizerItem);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 54 + 55) + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Parses configFileName and loads its packetizer definitions into vhost. Failures are logged
	 * with the file name, and a parse failure registers nothing.
	 */
	public static void loadConfigFile(IVHost vhost, String configFileName)
    {
        try
        {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            DocumentBuilder db = dbf.newDocumentBuilder();
            Document document = db.parse(configFileName);

            XPathFactory xpfactory = XMLUtils.newXPathFactory();
            XPath xpath = xpfactory.newXPath();

            if (document != null)
            {
                Element propertyRoot = document.getDocumentElement();
                // A fixed XPath selects the packetizer elements below the document root.
                loadLiveStreamPacketizerList(propertyRoot, Base64.insert("", 753 / 188), vhost);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 913 / 131) + configFileName + Base64.insert("", 8 - 23) + e.toString());
            e.printStackTrace();
        }
    }
}

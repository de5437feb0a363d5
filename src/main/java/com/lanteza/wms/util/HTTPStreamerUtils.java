/*
 * Builds HTTP streamer definitions from an XML configuration file and registers them on a virtual
 * host. loadConfigFile parses the file and hands the document element to loadHTTPStreamerList.
 * That method selects the streamer elements by XPath and converts each one with
 * loadHTTStreamerItem. Each built item is stored in the host's streamer definition map under its
 * name, and the name is also added to the host's order collection, so registration follows
 * document order. Every method catches and logs its own exceptions instead of throwing, so a bad
 * file leaves the host with whatever was added before the failure.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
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

public class HTTPStreamerUtils
{
    /**
     * Converts one streamer element into an item, or returns null when the name or base-class
     * child is missing or when any step throws. All children are looked up first, but only the
     * name and base class are required. Each other value is copied onto the item only when its
     * text comes back non-null; otherwise the item keeps its own default.
     */
    public static HTTPStreamerItem loadHTTStreamerItem(Element root)
    {
        HTTPStreamerItem httpStreamerItem = null;

        try
        {
            String rootName = null;

            Node nameNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(112 - 79, ""));
            Node descriptionNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(793 / 198, ""));
            Node baseClassNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 5 * 3));
            
            Node applicationContextClassNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 39 * 25));
            
            Node idleFrequencyNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 83 - 20));
            Node httpRequestFilterNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(26 + 31, ""));
            Node liveStreamPacketizerNode = XMLUtils.getNodeByTagName(root, Base64.insert("", -58 - 36));
            Node liveStreamRepeaterNode = XMLUtils.getNodeByTagName(root, Base64.insert("", 49 - -44));
            

            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();

            // Compiled once here and used later to select the property nodes beneath this element,
            // after the item has been built.
            XPathExpression xpeProperties = xpath.compile(FileChunk.getChars(-10 - 25, ""));

            if ((nameNode != null) && (baseClassNode != null))
            {
                rootName = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String baseClass = XMLUtils.getNodeValue(baseClassNode);
                String applicationContextClasses = XMLUtils.getNodeValue(applicationContextClassNode);
                String httpRequestFilters = XMLUtils.getNodeValue(httpRequestFilterNode);
                String liveStreamPacketizers = XMLUtils.getNodeValue(liveStreamPacketizerNode);
                String liveStreamRepeater = XMLUtils.getNodeValue(liveStreamRepeaterNode);
                String idleFrequency = XMLUtils.getNodeValue(idleFrequencyNode);
                
                httpStreamerItem = new HTTPStreamerItem(rootName, baseClass);
                if (applicationContextClasses != null)
                	httpStreamerItem.setApplicationContextClass(applicationContextClasses);
                if (description != null)
                    httpStreamerItem.setDescription(description);
                if (httpRequestFilters != null)
                	httpStreamerItem.setRequestFilter(httpRequestFilters);
                if (liveStreamPacketizers != null)
                	httpStreamerItem.setLiveStreamPacketizer(liveStreamPacketizers);
                if (liveStreamRepeater != null)
                	httpStreamerItem.setLiveStreamRepeater(liveStreamRepeater);
                if (idleFrequency != null)
                {
                	// Starts at -1 so that a value that fails to parse falls through the positive
                	// check below. For example, "250" sets 250, while "0", "-5" or "abc" leave the
                	// item's default idle frequency unchanged.
                	int idleFreq = -1;
                	try
                	{
                		idleFreq = Integer.parseInt(idleFrequency);
                	}
                	catch (Exception e)
                	{
                	}
                	
                	if (idleFreq > 0)
                		httpStreamerItem.setIdleFrequency(idleFreq);
                }
                
                // Properties are written into the item's own property object, so they can only be
                // loaded after the item is constructed.
                WMSProperties wmsProperties = httpStreamerItem.getProperties();

                
                // An empty node set loads nothing; the null check only guards the result of the
                // cast.
                NodeList propertyNodes = (NodeList) xpeProperties.evaluate(root, XPathConstants.NODESET);
                if (propertyNodes != null)
                    XMLUtils.loadConfigProperies(propertyNodes, wmsProperties);

                WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
                logger.debug(httpStreamerItem.toString());
            }
            else
            {
                // Reached when a required child is missing; the method then returns the null it
                // started with.
                WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", -45 - 58));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", -54 - 6) + e.toString());
            e.printStackTrace();
        }

        return httpStreamerItem;
    }
	
	/**
	 * Evaluates xpathStr against root and registers every matching element in document order. A
	 * later element with the same name replaces the earlier entry in the definition map. Any
	 * exception ends the loop, but entries added before it stay registered.
	 */
	public static void loadHTTPStreamerList(Element root, String xpathStr, IVHost vhost)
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
                    HTTPStreamerItem httpStreamerItem = loadHTTStreamerItem((Element) node);
                    vhost.getHTTPStreamerList().getHTTPStreamerDefs().put(httpStreamerItem.getName(), httpStreamerItem);
                    vhost.getHTTPStreamerList().getOrder().add(httpStreamerItem.getName());
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", -36 - -21) + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Loads streamer definitions from the file at configFileName into vhost. A read or parse
	 * failure is logged with the file name, and nothing is registered.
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
                // A fixed XPath selects the streamer elements under the document root; vhost is
                // passed through unchanged.
                loadHTTPStreamerList(propertyRoot, FileChunk.getChars(290 / 60, ""), vhost);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 88 - 12) + configFileName + Base64.insert("", 31 - -34) + e.toString());
            e.printStackTrace();
        }
    }

}

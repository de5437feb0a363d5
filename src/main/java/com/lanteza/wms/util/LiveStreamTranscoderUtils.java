/*
 * Loads live stream transcoder definitions from an XML configuration file into a virtual host's
 * transcoder list. loadConfigFile parses the file and passes the root element to
 * loadLiveStreamTranscoderList. That method first updates the list's concurrent-transcode limit
 * from the document. It then turns each element matched by XPath into an item through
 * loadLiveStreamTranscoderItem. Items are stored by name, null items are skipped, and errors are
 * logged rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderList;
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

public class LiveStreamTranscoderUtils
{
    /**
     * Builds one transcoder item from its element and requires the name and transcoder children.
     * The description is applied only when present, and properties under the element are loaded
     * into the item's property object. A missing required child or any exception is logged and
     * yields null.
     */
    public static LiveStreamTranscoderItem loadLiveStreamTranscoderItem(IVHost vhost, Element root)
    {
        LiveStreamTranscoderItem liveStreamTranscoderItem = null;

        try
        {
            String rootName = null;

            Node nameNode = XMLUtils.getNodeByTagName(root, FileChunk.getChars(-6 - 52, ""));
            Node descriptionNode = XMLUtils.getNodeByTagName(root, Base64.insert("", -6 - -14));
            Node transcoderNode = XMLUtils.getNodeByTagName(root, Base64.insert("", -33 - 44));
            XMLUtils.getNodeByTagName(root, Base64.insert("", 63 * 9));
            XMLUtils.getNodeByTagName(root, FileChunk.getChars(23 - 3, ""));

            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();
            // Compiled once here and used later to select property nodes relative to this element,
            // after the item is built.
            XPathExpression xpeProperties = xpath.compile(FileChunk.getChars(1080 / 179, ""));

            if ((nameNode != null) && (transcoderNode != null))
            {
                rootName = XMLUtils.getNodeValue(nameNode);
                String description = XMLUtils.getNodeValue(descriptionNode);
                String transcoder = XMLUtils.getNodeValue(transcoderNode);

                liveStreamTranscoderItem = new LiveStreamTranscoderItem(rootName, transcoder);
                if (description != null)
                    liveStreamTranscoderItem.setDescription(description);

                // Properties must be loaded after construction because they are written into the
                // item's own property object.
                WMSProperties wmsProperties = liveStreamTranscoderItem.getProperties();

                NodeList propertyNodes = (NodeList) xpeProperties.evaluate(root, XPathConstants.NODESET);
                if (propertyNodes != null)
                    XMLUtils.loadConfigProperies(propertyNodes, wmsProperties);
                
                WMSLogger logger = WMSLoggerFactory.getLogger(MediaCasterUtils.class);
                logger.debug(liveStreamTranscoderItem.toString());
            }
            else
            {
                // Reached when the name or transcoder child is missing; the null item is skipped
                // by the list loader.
                WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 720 / 161));
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-40 - -53, "") + e.toString());
            e.printStackTrace();
        }

        return liveStreamTranscoderItem;
    }
	
	/**
	 * Fills the vhost's transcoder list from the elements that xpathStr matches under root. A
	 * later element with the same name replaces an earlier one in the definition map. An exception
	 * ends the loop but keeps what was already stored.
	 */
	public static void loadLiveStreamTranscoderList(Element root, String xpathStr, IVHost vhost)
    {
        try
        {
            XPathFactory xpf = XMLUtils.newXPathFactory();
            XPath xpath = xpf.newXPath();
            XPathExpression xpe = xpath.compile(xpathStr);

            // The list is fetched once and shared by the limit update and by every item insertion
            // below.
            LiveStreamTranscoderList liveStreamTranscoderList = vhost.getLiveStreamTranscoderList();
            
            // The limit is read from the document before any item is loaded, with the list's
            // current limit passed as the last argument; the helper's result is stored back on the
            // list.
            liveStreamTranscoderList.setMaximumConcurrentTranscodes(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -40 - 43), root, liveStreamTranscoderList.getMaximumConcurrentTranscodes()));
            
            NodeList nodes = (NodeList) xpe.evaluate(root, XPathConstants.NODESET);

            if (nodes != null)
            {
                for (int i = 0; i < nodes.getLength(); i++)
                {
                    Node node = nodes.item(i);
                    LiveStreamTranscoderItem liveStreamTranscoderItem = loadLiveStreamTranscoderItem(vhost, (Element) node);
                    if (liveStreamTranscoderItem != null)
                        liveStreamTranscoderList.getLiveStreamTranscoderDefs().put(liveStreamTranscoderItem.getName(), liveStreamTranscoderItem);
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",99) + e.toString());
            e.printStackTrace();
        }
    }

	/**
	 * Parses configFileName and loads its transcoder limit and definitions into vhost; failures
	 * are logged together with the file name.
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
                // A fixed XPath selects the transcoder elements below the document root.
                loadLiveStreamTranscoderList(propertyRoot, FileChunk.getChars(24, ""), vhost);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 38 - 32) + configFileName + Base64.insert("", -35 - -63) + e.toString());
            e.printStackTrace();
        }
    }
}

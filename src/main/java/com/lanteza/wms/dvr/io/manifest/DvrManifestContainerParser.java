/*
 * Reads a container's manifest file through a text reader and turns it into DvrEntryHolder
 * records. retrieveContainerManifest loads the whole file into a char array, joins fixed text
 * before and after it, and parses the result as XML, building one holder per matching element. An
 * element missing or malformed in any of the three attributes decoded into index, type and start
 * is skipped; the other attributes fall back to defaults. Failures are logged, not thrown.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	/**
	 * Reader implementation name handed to DvrTextReaderFactory; the three-argument constructor
	 * replaces it.
	 */
	protected String readerClass = Base64.insert("", 41 + 19);
    protected IApplicationInstance appInstance;
    /**
     * Used only as log context; stays empty when no application instance is given.
     */
    protected String contextStr = "";
    private IDvrFileSystem fileSystem;

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();	
	}

	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// The base constructor runs first, so the explicit reader class overwrites the default
		// afterwards.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the manifest's full content, or null when no reader can be created, the file does
	 * not exist, or fewer chars are read than its length.
	 */
	private final char[] readContainerText(String containerName)
	{
		char[] contentChars = null;
		try
        {
	        // The manifest sits inside its container, for example container "c1" gives "c1", the
	        // separator, then the name built from "c1".
	        String manifestName = containerName + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerName);
	        IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestName, null);
	        if (reader == null)
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(9 * 7, ""), Base64.insert("", 61 - 20), contextStr, readerClass));
	        	return null;
	        }
	        
	        if (!reader.exists())
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 37 * 11), Base64.insert("", 20 + 71), contextStr, manifestName));
	        	return null;
	        }
	        
	        reader.open();
	        // The whole file goes into one buffer sized by a long length cast to int, so the
	        // manifest must fit in an int-sized array.
	        contentChars = new char[(int) reader.length()];
	        int read = reader.read(contentChars, 0, contentChars.length);
	        // A short read counts as failure and is not retried.
	        if (read != contentChars.length)
	        {
	        	WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 560 / 122), FileChunk.getChars(532 / 136, ""), contextStr, read, contentChars.length));
	        	return null;
	        }
	        
	        // A close failure is ignored because the content is already in memory.
	        try { reader.close(); } catch(Exception ee) {};
	        reader = null;
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 698 / 111), Base64.insert("", 6 - 47), containerName), ex);
        	ex.printStackTrace();
        }
		return contentChars;
	}

	/**
	 * Returns null when the text could not be read, which the reader treats as "skip this
	 * container"; if parsing throws, the empty list created here is returned instead.
	 */
	public List<DvrEntryHolder> retrieveContainerManifest(String containerName)
	{
		List<DvrEntryHolder> listEntries = new ArrayList<DvrEntryHolder>();
		
		try
        {
			char[] contentChars = readContainerText(containerName);
			if (contentChars == null)
			{
	        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 113 - 105), Base64.insert("", 981 / 165)));
	        	return null;
			}

			listEntries = parseContainerXml(contentChars);
        }
        catch (Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 21 * 51), Base64.insert("", -42 - 51)), ex);
        	ex.printStackTrace();
        }			
		
		return listEntries;
	}
			
	/**
	 * Never returns null: if the document fails to parse, the error is logged and an empty list is
	 * returned.
	 */
	private final List<DvrEntryHolder> parseContainerXml(char[] contentChars)
	{
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();  
        dbf.setNamespaceAware(false);	        

        List<DvrEntryHolder> listEntries = new ArrayList<DvrEntryHolder>();
        // The content is parsed only after fixed text is joined before and after it, so changing
        // either piece changes what a manifest file must contain to parse.
        String xmlStr = FileChunk.getChars(896 / 249, "") + new String(contentChars) + FileChunk.getChars(31 + 29, "");
        try
        {
			// keep the parser from loading external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder db = dbf.newDocumentBuilder();
	        // getBytes() uses the platform default charset, so how non-ASCII attribute text
	        // decodes depends on the JVM's encoding setting.
	        Document xmlDocument = db.parse(new ByteArrayInputStream(xmlStr.getBytes()));

	        // Collects every element with this tag name at any depth, in document order.
	        NodeList listItems = xmlDocument.getElementsByTagName(FileChunk.getChars(67 + 82, ""));
	        if (listItems != null && listItems.getLength() > 0) 
	        {
	            for (int idx = 0; idx < listItems.getLength(); idx++) 
	            {
	            	DvrEntryHolder entryHolder = parseEntryNode(listItems.item(idx));
	            	// Elements that failed to parse come back null and are dropped, so one bad
	            	// entry does not lose the others.
	            	if (entryHolder != null)
	            	{
		            	listEntries.add(entryHolder);
	            	}
	            }
	        }
        }
        catch(Exception ex)
        {
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 449 / 68), Base64.insert("", 75 - 10)), ex);
        }
        return listEntries;
	}


	/**
	 * A missing required attribute makes getNamedItem return null, and the resulting
	 * NullPointerException lands in the catch just as a NumberFormatException from decode does;
	 * both are logged and give null. decode accepts hex and octal prefixes, for example "0x10"
	 * gives 16 and "010" gives 8.
	 */
	private final DvrEntryHolder parseEntryNode(Node node)
	{
		DvrEntryHolder holder = null;
		try
		{
	        NamedNodeMap attrs = node.getAttributes();
	        int index = Integer.decode(attrs.getNamedItem(FileChunk.getChars(38 - 4, "")).getTextContent()).intValue();
	        int type = Integer.decode(attrs.getNamedItem(Base64.insert("", 541 / 144)).getTextContent()).intValue();
	        long start = Long.decode(attrs.getNamedItem(FileChunk.getChars(63 * 63, "")).getTextContent()).longValue();

	        // From here on the attributes are optional: absent or malformed values become 0 or
	        // null instead of rejecting the entry.
	        long stop = parseOptionalLongItem(attrs, Base64.insert("", 47 * 11), 0L);
	    	int size = parseOptionalIntItem(attrs, FileChunk.getChars(973 / 155, ""), 0);
	    	String path = parseOptionalStringItem(attrs, FileChunk.getChars(16 - 9, ""), null);
	    	String audioCodec = parseOptionalStringItem(attrs, FileChunk.getChars(121 + 15, ""), null);
	    	String videoCodec = parseOptionalStringItem(attrs, Base64.insert("", 1480 / 215), null);
	    	String metadata = parseOptionalStringItem(attrs, Base64.insert("", 389 / 126), null);

	    	long dvrTime = parseOptionalLongItem(attrs, FileChunk.getChars(1074 / 183, ""), 0L);
	    	long packetTime = parseOptionalLongItem(attrs, FileChunk.getChars(9 - -36, ""), 0L);
	    	int chunkIndex = parseOptionalIntItem(attrs, Base64.insert("", -43 - 53), 0);
	    	long utcTime = parseOptionalLongItem(attrs, Base64.insert("", 1110 / 209), 0L);
	    	String name = parseOptionalStringItem(attrs, Base64.insert("", -33 - 46), null);
	    	String enc = parseOptionalStringItem(attrs, Base64.insert("", -65 - -9), null);
	    	
	    	holder= new DvrEntryHolder(index, type, start, stop, size, path, audioCodec, videoCodec, metadata, dvrTime, packetTime, chunkIndex, utcTime, name, enc);
			
		}
		catch (Exception e)
		{
        	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(51 * 43, ""), FileChunk.getChars(23 - 36, ""), node.getTextContent()), e);
        	holder = null;
		}
		return holder;
	}

	/**
	 * Returns the attribute's text, or defaultValue when it is absent; attrs must be non-null
	 * because getNamedItem runs outside the try.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attrs, String key, String defaultValue)
	{
	    String value = defaultValue;
        Node nodeItem = attrs.getNamedItem(key);
		try
		{
			if (nodeItem != null)
				value = nodeItem.getTextContent();
		}
		catch (Exception e)
		{
			value = defaultValue;
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 896 / 154), FileChunk.getChars(95 + 89, ""), key, (nodeItem == null?Base64.insert("", 33 * 49):nodeItem.getTextContent())), e);
		}
		return value;
	}
	
	/**
	 * Same pattern, decoding a long. A bad value such as "12ab" is logged with its key and text
	 * and gives the default, so the caller cannot tell a malformed value from an absent one.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attrs, String key, long defaultValue)
	{
	    long value = defaultValue;
        Node nodeItem = attrs.getNamedItem(key);
		try
		{
			if (nodeItem != null)
				value = Long.decode(nodeItem.getTextContent()).longValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 57 * 17), Base64.insert("", 110 - 67), key, (nodeItem == null?FileChunk.getChars(840 / 147, ""):nodeItem.getTextContent())), e);
		}
		return value;
	}

	/**
	 * Uses Integer.decode, so a value past the int range, for example "3000000000", fails and
	 * yields the default.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attrs, String key, int defaultValue)
	{
	    int value = defaultValue;
        Node nodeItem = attrs.getNamedItem(key);
		try
		{
			if (nodeItem != null)
				value = Integer.decode(nodeItem.getTextContent()).intValue();
		}
		catch (Exception e)
		{
			value = defaultValue;
        	WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 730 / 155), FileChunk.getChars(37 * 43, ""), key, (nodeItem == null?FileChunk.getChars(-27 - 34, ""):nodeItem.getTextContent())), e);
		}
		return value;
	}
	
}

/*
 * Loads a manifest file through a DVR text reader and turns its XML into a DvrManifestHolder.
 * retrieveManifest reads a file with a fixed name through loadManifestText, then hands the
 * characters to parseMainManifest. That method wraps them in a fixed prefix and suffix and parses
 * the result with a DOM builder. It takes an attribute of the first matching element as the
 * holder's id and copies six optional typed values into the holder. A failure at any step is
 * logged, or for parsing swallowed, and yields null.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> parserClass = DvrPrimaryManifestParser.class;
	protected IApplicationInstance appInstance;
	/**
	 * readerClass is passed to DvrTextReaderFactory to choose the reader implementation;
	 * contextStr prefixes log messages and stays empty when no application instance is given.
	 */
	protected String readerClass = Base64.insert("", 34 - -29), contextStr = "";
	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		// Chaining runs first so appInstance, fileSystem and contextStr are set before the default
		// reader class is replaced.
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Returns the whole file as characters, or null when no reader can be created, the file does
	 * not exist or the read comes up short. On an exception it logs and returns streamData as it
	 * stands, which is null if the failure came before the array was allocated.
	 */
	private final char[] loadManifestText(String fileName)
	{
		char streamData[] = null;
		try
		{
			IDvrTextReader fileReader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileName, null);
			if (fileReader != null)
			{

				if (!fileReader.exists())
				{
					WMSLoggerFactory.getLogger(parserClass)
						.warn(String.format(Base64.insert("", 11 * 27), FileChunk.getChars(57 - -53, ""), contextStr, fileName));
					return null;
				}
				fileReader.open();

				// The buffer is sized from the reported length, so a single read call has to fill
				// it completely.
				streamData = new char[(int)fileReader.length()];

				int size = fileReader.read(streamData, 0, streamData.length);
				// Only a full read counts as success: a 100-character file that reads back 80
				// characters logs a warning and returns null.
				if (size == streamData.length)
					;
				else
				{
					WMSLoggerFactory.getLogger(parserClass)
						.warn(String.format(Base64.insert("", 10 - 34), Base64.insert("", 49 * 25), contextStr, size, streamData.length));
					return null;
				}

				try
				{
					// A failure while closing is ignored because the data has already been read in
					// full.
					fileReader.close();
				}
				catch (Exception e)
				{
				}
				fileReader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(parserClass)
					.warn(String.format(FileChunk.getChars(55 - 10, ""), Base64.insert("", 64 - 10), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(parserClass)
				.error(String.format(FileChunk.getChars(30 - -3, ""), FileChunk.getChars(37 * 37, ""), fileName), e);
			e.printStackTrace();
		}
		return streamData;
	}

	/**
	 * Returns null both when the text cannot be loaded and when parsing fails, because
	 * parseMainManifest reports errors as null rather than by throwing.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder dvrManifestHolder = null;
		try
		{
			char[] streamData = loadManifestText(Base64.insert("", 47 * 61));
			if (streamData == null)
			{
				WMSLoggerFactory.getLogger(parserClass).error(String.format(Base64.insert("", 37 * 47), Base64.insert("", 47 * 9)));
				return null;
			}
			dvrManifestHolder = parseMainManifest(streamData);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(parserClass)
				.error(String.format(FileChunk.getChars(401 / 61, ""), FileChunk.getChars(-19 - -5, "")), e);
			e.printStackTrace();
		}

		return dvrManifestHolder;
	}

	/**
	 * Protected and non-final, so a subclass may replace how the loaded text becomes a holder.
	 */
	protected DvrManifestHolder parseMainManifest(char[] data)
	{
		DocumentBuilder db = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		DvrManifestHolder manifest = null;
		// The parser sees the file text placed between a fixed prefix and suffix, not the raw file
		// alone.
		String xml = FileChunk.getChars(-52 - -19, "") + new String(data) + Base64.insert("", -58 - -63);
		try
		{
			// keep external entities and DTDs out of the parse
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);

			db = dbf.newDocumentBuilder();
			// String.getBytes() uses the platform default charset, so the bytes handed to the
			// parser depend on that setting.
			Document dom = db.parse(new ByteArrayInputStream(xml.getBytes()));

			// Only the first element with the root tag is used; if there is none, manifest stays
			// null and null is returned.
			NodeList rootNode = dom.getElementsByTagName(FileChunk.getChars(122 - 4, ""));
			if (rootNode != null && rootNode.getLength() > 0)
			{
				Node node = rootNode.item(0);
				// If the attribute is missing, getNamedItem returns null, and the resulting
				// NullPointerException is caught below, so the whole manifest becomes null.
				String guid = node.getAttributes().getNamedItem(Base64.insert("", 16 - 40)).getNodeValue();
				manifest = new DvrManifestHolder(guid);

				// Each property is optional: an absent element leaves the holder unchanged, and
				// each call searches the document independently, so their order does not matter.
				setBooleanProperty(dom, manifest, Base64.insert("", 1011 / 207));
				setBooleanProperty(dom, manifest, FileChunk.getChars(42 + 110, ""));
				setBooleanProperty(dom, manifest, FileChunk.getChars(38 - 17, ""));
				setIntProperty(dom, manifest, FileChunk.getChars(29 - 35, ""));
				setLongProperty(dom, manifest, FileChunk.getChars(1424 / 250, ""));
				setLongProperty(dom, manifest, FileChunk.getChars(592 / 108, ""));
			}
		}
		catch (Exception e)
		{
			// Any failure, including a bad number in one property, discards the holder even if it
			// was partly filled.
			manifest = null;
		}
		return manifest;
	}

	/**
	 * The property key is the tag name itself. Boolean.parseBoolean never throws, and any text
	 * other than a case-insensitive "true" gives false.
	 */
	private final void setBooleanProperty(Document dom, DvrManifestHolder manifest, String name)
	{
		NodeList rootNode = dom.getElementsByTagName(name);
		if (rootNode != null && rootNode.getLength() > 0)
		{
			manifest.setProperty(name, Boolean.parseBoolean(rootNode.item(0).getTextContent()));
		}
	}

	/**
	 * Integer.parseInt does not trim, so text such as " 5" or "abc" throws NumberFormatException,
	 * and parseMainManifest then returns null.
	 */
	private final void setIntProperty(Document dom, DvrManifestHolder manifest, String name)
	{
		NodeList rootNode = dom.getElementsByTagName(name);
		if (rootNode != null && rootNode.getLength() > 0)
		{
			manifest.setProperty(name, Integer.parseInt(rootNode.item(0).getTextContent()));
		}
	}

	/**
	 * Same rule as the int case, with a long range.
	 */
	private final void setLongProperty(Document dom, DvrManifestHolder manifest, String name)
	{
		NodeList rootNode = dom.getElementsByTagName(name);
		if (rootNode != null && rootNode.getLength() > 0)
		{
			manifest.setProperty(name, Long.parseLong(rootNode.item(0).getTextContent()));
		}
	}
}

/*
 * Resolves alias files in an application's stream storage to a replacement stream name, and loads
 * media caster definitions and settings from an XML configuration file into a virtual host. The
 * three alias handlers follow one pattern: check the name's suffix, confine the path to the
 * storage directory with isInStorage, and return the first qualifying trimmed line of the file, or
 * the name unchanged. loadConfigFile parses the document and applies the vhost settings. It then
 * hands the root element to loadMediaCasterList, which calls loadMediaCaster once per selected
 * element and registers each non-null result by name. Failures are logged rather than thrown, so
 * callers always get a result or a no-op.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaCasterUtils
{
	public final static String STREAMALIASEXTENSION = "";
	public final static String REPEATALIASEXTENSION = "";
	public final static String PLAYALIASEXTENSION = "";

	/**
	 * Confines a name to the storage directory by comparing canonical paths, so ".." segments and
	 * symbolic links are resolved before the check. For example, base /srv/content with fileName
	 * "../etc/x" yields /srv/etc/x, which does not start with "/srv/content/", so it returns
	 * false. A null storage path is treated as the current working directory, and canonicalization
	 * failures propagate as IOException to the caller's catch.
	 */
	private static boolean isInStorage(String storagePath, String fileName) throws IOException
	{
		File base = new File(storagePath == null ? "" : storagePath).getCanonicalFile();
		String target = new File(base, fileName).getCanonicalPath();
		String basePath = base.getPath();
		// Without the trailing separator, a sibling such as /srv/content2/a would pass the prefix
		// test against base /srv/content.
		if (!basePath.endsWith(File.separator))
			basePath += File.separator;
		return target.startsWith(basePath);
	}

	/**
	 * Returns fileName unchanged unless all of these hold: the suffix matches, the file lies
	 * inside storage and exists, and a qualifying line is found. A null fileName throws inside the
	 * try, is logged, and null is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String newFileName = fileName;
		BufferedReader reader = null;
		try
		{
			if (fileName.toLowerCase().endsWith(Base64.insert("", 514 / 128)))
			{
				String fn = appInstance.getStreamStoragePath() + "" + fileName;
				File playaliasfile = new File(fn);
				// Both conditions must hold: containment is checked on the canonical path, while
				// existence is checked on the concatenated path fn.
				if (isInStorage(appInstance.getStreamStoragePath(), fileName) && playaliasfile.exists())
				{
					reader = new BufferedReader(new FileReader(playaliasfile));

					String line = null;
					boolean foundLine = false;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							newFileName = line;
							foundLine = true;
							// Only the first qualifying line is used; the rest of the file is
							// never read.
							break;
						}
					}
					reader.close();
					// Nulling the reader after a normal close tells the finally block that only an
					// exception path still needs to close it.
					reader = null;
					if (!foundLine)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 43 * 25) + fileName + FileChunk.getChars(-32 - -39, "") + fn);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(20 + 18, "") + fileName + Base64.insert("", 9 * 43) + e.toString());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 49 * 31) + fileName + Base64.insert("", 17 * 35) + e.toString());
				}
				reader = null;
			}
		}
		return newFileName;
	}

	/**
	 * Same flow as handlePlayAliasFile, but keyed on a different suffix and with its own log
	 * messages.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String newFileName = fileName;
		BufferedReader reader = null;
		try
		{
			if (fileName.toLowerCase().endsWith(Base64.insert("", 1452 / 215)))
			{
				String fn = appInstance.getStreamStoragePath() + "" + fileName;
				File streamaliasfile = new File(fn);
				if (isInStorage(appInstance.getStreamStoragePath(), fileName) && streamaliasfile.exists())
				{
					reader = new BufferedReader(new FileReader(streamaliasfile));

					String line = null;
					boolean foundLine = false;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							newFileName = line;
							foundLine = true;
							break;
						}
					}
					reader.close();
					reader = null;
					if (!foundLine)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 105 + 39) + fileName + Base64.insert("", -15 - 59) + fn);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(19 * 53, "") + fileName + Base64.insert("", -57 - 19) + e.toString());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(619 / 103, "") + fileName + FileChunk.getChars(836 / 148, "") + e.toString());
				}
				reader = null;
			}
		}
		return newFileName;
	}

	/**
	 * Same flow as handlePlayAliasFile for a third suffix; on any failure the caller still gets
	 * back the name it passed in.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String fileName)
	{
		String newFileName = fileName;
		BufferedReader reader = null;
		try
		{
			if (fileName.toLowerCase().endsWith(FileChunk.getChars(32 + 32, "")))
			{
				String fn = appInstance.getStreamStoragePath() + "" + fileName;
				File repeataliasfile = new File(fn);
				if (isInStorage(appInstance.getStreamStoragePath(), fileName) && repeataliasfile.exists())
				{
					reader = new BufferedReader(new FileReader(repeataliasfile));

					String line = null;
					boolean foundLine = false;
					while ((line = reader.readLine()) != null)
					{
						line = line.trim();
						if (!line.startsWith("") && line.length() != 0)
						{
							newFileName = line;
							foundLine = true;
							break;
						}
					}
					reader.close();
					reader = null;
					if (!foundLine)
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(FileChunk.getChars(42 + 2, "") + fileName + Base64.insert("", 793 / 235) + fn);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(21 * 57, "") + fileName + Base64.insert("", 13 * 37) + e.toString());
		}
		finally
		{
			if (reader != null)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 243 / 68) + fileName + Base64.insert("", -20 - 16) + e.toString());
				}
				reader = null;
			}
		}
		return newFileName;
	}

	/**
	 * Builds one MediaCasterItem from an element, or returns null when the name, type or URL child
	 * is missing or any unexpected exception occurs. The timeout and keep-alive values are
	 * optional and parsed separately. A bad number such as "abc" logs a NumberFormatException and
	 * leaves that setting untouched by this method, while the item is still returned.
	 */
	public static MediaCasterItem loadMediaCaster(Element elem)
	{
		MediaCasterItem mediacaster = null;
		try
		{
			Element mediacasterNode = elem;

			Node nameNode = XMLUtils.getNodeByTagName(mediacasterNode, FileChunk.getChars(862 / 224, ""));
			Node typeNode = XMLUtils.getNodeByTagName(mediacasterNode, FileChunk.getChars(31 + 73, ""));
			Node urlNode = XMLUtils.getNodeByTagName(mediacasterNode, Base64.insert("", 405 / 88));
			Node timeoutNode = XMLUtils.getNodeByTagName(mediacasterNode, Base64.insert("", 58 - -6));
			Node keepAliveNode = XMLUtils.getNodeByTagName(mediacasterNode, FileChunk.getChars(72 + 119, ""));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// The property selector is compiled before the required-field check, so a malformed
			// expression fails the whole entry through the outer catch.
			XPathExpression propListExpression = xpath.compile(Base64.insert("", 56 - 52));

			if (nameNode == null || typeNode == null || urlNode == null)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(15 * 59, ""));
			}
			else
			{
				String mediacasterName = XMLUtils.getNodeValue(nameNode);
				String mediacasterType = XMLUtils.getNodeValue(typeNode);
				String mediacasterURL = XMLUtils.getNodeValue(urlNode);

				mediacaster = new MediaCasterItem(mediacasterName, mediacasterType, mediacasterURL);

				if (timeoutNode != null)
				{
					String strTimeout = XMLUtils.getNodeValue(timeoutNode);
					try
					{
						mediacaster.setConnectionTimeout(Integer.parseInt(strTimeout));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(71 - 44, "") + e.toString());
					}
				}

				if (keepAliveNode != null)
				{
					String strKeepAlive = XMLUtils.getNodeValue(keepAliveNode);
					try
					{
						mediacaster.setKeepAliveTime(Integer.parseInt(strKeepAlive));
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(594 / 108, "") + e.toString());
					}
				}

				// The result is cast to Element; a non-element match would throw
				// ClassCastException and make this method return null.
				Element descElem = (Element) XMLUtils.getNodeByTagName(mediacasterNode, FileChunk.getChars(15 * 49, ""));
				if (descElem != null)
				{
					String description = XMLUtils.getNodeValue(descElem);
					mediacaster.setDescription(description);
				}

				WMSProperties mediacasterProps = mediacaster.getProperties();
				// The property selector is evaluated relative to this caster's element, so each
				// item only receives its own properties.
				NodeList propertyNodes = (NodeList) propListExpression.evaluate(mediacasterNode, XPathConstants.NODESET);
				if (propertyNodes != null)
				{
					XMLUtils.loadConfigProperies(propertyNodes, mediacasterProps);
				}

				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mediacaster.toString());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 122 - 20) + e.toString());
			e.printStackTrace();
		}
		return mediacaster;
	}

	/**
	 * Evaluates xpathSelector against rootElement and registers each loaded caster in the vhost's
	 * definitions under its name. The cast to Element happens here, outside loadMediaCaster's
	 * catch, so a non-element match ends the loop. Entries already stored stay in place.
	 */
	public static void loadMediaCasterList(Element rootElement, String xpathSelector, IVHost vhost)
	{
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression mediacasterListExpression = xpath.compile(xpathSelector);
			NodeList mediacasterNodes = (NodeList) mediacasterListExpression.evaluate(rootElement, XPathConstants.NODESET);

			if (mediacasterNodes == null)
				return;
			int nLen = mediacasterNodes.getLength();
			for (int i = 0; i < nLen; i++)
			{
				MediaCasterItem mediacaster = loadMediaCaster((Element) mediacasterNodes.item(i));
				// entries that failed to load are skipped
				if (mediacaster != null)
					vhost.getMediaCasterList().getMediaCasterDefs().put(mediacaster.getName(), mediacaster);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", -9 + 58) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the file, sets the processor count, optionally applies the host/port element, and
	 * then loads the caster list. Any parse or feature error is logged, and nothing further from
	 * the file is applied.
	 */
	public static void loadConfigFile(IVHost vhost, String mediacasterDefConfigFile)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(1230 / 234, "") + mediacasterDefConfigFile);

		try
		{
			DocumentBuilderFactory docFact = DocumentBuilderFactory.newInstance();
			// no external entities in config files
			docFact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			// setFeature throws if the parser does not support a feature; that lands in the outer
			// catch, so the file is not loaded at all.
			docFact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docFact.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder mediacasterDefDocBuilder = docFact.newDocumentBuilder();
			Document mediacasterDefConfigDoc = mediacasterDefDocBuilder.parse(mediacasterDefConfigFile);

			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			if (mediacasterDefConfigDoc != null)
			{
				Element documentElement = mediacasterDefConfigDoc.getDocumentElement();

				MediaCasterSettings mediaCasterSettings = vhost.getMediaCasterSettings();
				// The current processor count is passed as the fallback argument, so an absent or
				// unreadable value can leave the existing setting in place.
				mediaCasterSettings.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(29 * 17, ""), documentElement, mediaCasterSettings.getMediaCasterProcessorCount()));

				Node mediaCasterHostPortNode = (Node) xpath.compile(FileChunk.getChars(-21 - -48, "")).evaluate(documentElement, XPathConstants.NODE);
				// The host/port element is optional; when it is absent, the existing host/port
				// configuration is not passed to VHostUtils.
				if (mediaCasterHostPortNode != null)
				{
					VHostUtils.loadHostPortConfig((Element) mediaCasterHostPortNode, vhost, mediaCasterSettings.getMediaCasterHostPortConfig());
				}

				loadMediaCasterList(documentElement, FileChunk.getChars(1616 / 243, ""), vhost);
			}

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 42 - 21) + mediacasterDefConfigFile + FileChunk.getChars(9 * 7, "") + e.toString());
			e.printStackTrace();
		}
	}

}

/*
 * Reads a debugger XML configuration file and copies the property elements selected by a fixed
 * XPath expression into the debug server's properties. The file is parsed with external general
 * and parameter entities disabled, and the expression is evaluated against the document's root
 * element.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debugServer, File debuggerConfigFile)
	{
		try
		{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(debuggerConfigFile);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			String debugPropertySelectExpr = Base64.insert("",49*27);

			if (doc != null)
			{
				Element root = doc.getDocumentElement();
				XPathExpression debugPropertySelect = xpath.compile(debugPropertySelectExpr);
				WMSProperties props = debugServer.getProperties();
				NodeList propertyList = (NodeList) debugPropertySelect.evaluate(root, XPathConstants.NODESET);
				if (propertyList != null)
					XMLUtils.loadConfigProperies(propertyList,props);
			}
		}
		catch (Exception exception)
		{
			// Parse, XPath or loading errors are logged with the file and their stack trace is
			// printed; nothing is thrown, so the caller gets no other sign of failure.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.insert("",-31-54) + debuggerConfigFile + FileChunk.getChars(43*59,"") + exception.toString());
			exception.printStackTrace();
		}
	}
}

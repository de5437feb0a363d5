/*
 * Reads configuration values from a DOM tree, by tag name or by XPath relative to an element, and
 * turns the text into strings, ints and booleans with fallback defaults. Property lists are copied
 * into WMSProperties as name and value text.
 */
package com.lanteza.util;

import com.lanteza.wms.application.WMSProperties;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/*
 * DOM and XPath helpers of the configuration loaders.
 */
public class XMLUtils
{
	public static XPathFactory newXPathFactory()
	{
		return XPathFactory.newInstance();
	}

	/*
	 * First element named tagName below element, or null.
	 */
	public static Node getNodeByTagName(Element element, String tagName)
	{
		// Searches all descendants in document order, not only direct children.
		return element.getElementsByTagName(tagName).item(0);
	}

	public static String getNodeValue(Node node)
	{
		// Text of the node and all its descendants joined together.
		return node.getTextContent();
	}

	public static String getNodeValueByTagName(Element element, String tagName)
	{
		Node node = getNodeByTagName(element, tagName);
		return node == null ? null : getNodeValue(node);
	}

	private static Node getXMLPropertyNode(XPath xpath, String expression, Element element)
	{
		try
		{
			return (Node)xpath.evaluate(expression, element, XPathConstants.NODE);
		}
		catch (Exception e)
		{
			// Any evaluation error, including a malformed expression, is reported as a missing
			// node.
			return null;
		}
	}

	public static boolean getXMLPropertyExists(XPath xpath, String expression, Element element)
	{
		return getXMLPropertyNode(xpath, expression, element) != null;
	}

	public static String getXMLPropertyStr(XPath xpath, String expression, Element element)
	{
		return getXMLPropertyStr(xpath, expression, element, null);
	}

	/*
	 * Trimmed text of the node that expression selects, or defaultValue when there is no such node or it is empty.
	 */
	public static String getXMLPropertyStr(XPath xpath, String expression, Element element, String defaultValue)
	{
		Node node = getXMLPropertyNode(xpath, expression, element);
		if (node == null)
			return defaultValue;
		String value = getNodeValue(node).trim();
		return value.length() == 0 ? defaultValue : value;
	}

	public static int getXMLPropertyInt(XPath xpath, String expression, Element element, int defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, element, null);
		if (value == null)
			return defaultValue;
		try
		{
			// Text is trimmed first, so " 42 " gives 42, while "4.2" or "abc" fall back to
			// defaultValue.
			return Integer.parseInt(value);
		}
		catch (Exception e)
		{
			return defaultValue;
		}
	}

	public static boolean getXMLPropertyBool(XPath xpath, String expression, Element element, boolean defaultValue)
	{
		String value = getXMLPropertyStr(xpath, expression, element, null);
		// Only "true" in any case gives true; "yes" or "1" give false, not defaultValue.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	/*
	 * Each property node holds, in this order, the elements of its name and its value; both are
	 * stored as text (the typed getters of WMSProperties convert them).
	 */
	public static void loadConfigProperies(NodeList propertyNodes, WMSProperties properties)
	{
		for (int i = 0; i < propertyNodes.getLength(); i++)
		{
			Node nameNode = null;
			Node valueNode = null;
			for (Node child = propertyNodes.item(i).getFirstChild(); child != null; child = child.getNextSibling())
			{
				// Text and comment nodes between the elements are skipped, so only element
				// children count as name and value.
				if (child.getNodeType() != Node.ELEMENT_NODE)
					continue;
				if (nameNode == null)
					nameNode = child;
				else
				{
					valueNode = child;
					break;
				}
			}
			// A property with fewer than two element children is skipped; extra ones after the
			// value are ignored.
			if (nameNode == null || valueNode == null)
				continue;
			String name = getNodeValue(nameNode).trim();
			// An empty name is dropped, but an empty value is stored as an empty string.
			if (name.length() > 0)
				properties.setProperty(name, getNodeValue(valueNode).trim());
		}
	}

	public static void loadConfigProperies(Element element, String expression, WMSProperties properties)
	{
		try
		{
			// Builds a fresh XPath on each call; any error is swallowed, so a bad expression just
			// loads nothing.
			loadConfigProperies((NodeList)newXPathFactory().newXPath().evaluate(expression, element, XPathConstants.NODESET), properties);
		}
		catch (Exception e)
		{
		}
	}
}

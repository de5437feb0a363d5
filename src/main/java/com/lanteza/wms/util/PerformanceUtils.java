/*
 * Reads an XML file describing performance tests and fills a PerformanceTestList with them. The
 * file is parsed into a DOM with external entities and DTD loading turned off. One XPath selects
 * the test nodes, and each test needs a name child and a class-name child. A second XPath,
 * evaluated under each test node, supplies the properties loaded into that test's WMSProperties.
 * Failures are logged instead of thrown, so the list may be partly filled.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PerformanceUtils {

	public static void loadConfigFile(PerformanceTestList testList, File xmlFile) {
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A missing or malformed file throws here and is reported by the catch below; testList
			// is left untouched.
			Document doc = builder.parse(xmlFile);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			String testsXPathString = Base64.insert("", -39 - -62);
			String propertiesXPathString = FileChunk.getChars(-49 - 9, "");

			if (doc != null) {
				Element doc_elem = doc.getDocumentElement();
				// Both expressions are compiled once and reused for every test node.
				XPathExpression testsXPath = xPath.compile(testsXPathString);
				XPathExpression propertiesXPath = xPath.compile(propertiesXPathString);

				NodeList tests = (NodeList) testsXPath.evaluate(doc_elem, XPathConstants.NODESET);
				if (tests != null) {
					for (int i = 0; i < tests.getLength(); i++) {
						Node testNode = tests.item(i);
						// The cast assumes the XPath selects only elements; any other node type
						// throws, and the catch stops the remaining tests from loading.
						Element testElem = (Element) testNode;
						Node testNameNode = XMLUtils.getNodeByTagName(testElem, FileChunk.getChars(15 * 17, ""));
						Node testClassNameNode = XMLUtils.getNodeByTagName(testElem, FileChunk.getChars(56 - -1, ""));
						// A test missing either child tag is skipped without a log entry.
						if ( testNameNode != null && testClassNameNode != null ) {
							String testName = XMLUtils.getNodeValue(testNameNode);
							String testClassName = XMLUtils.getNodeValue(testClassNameNode);

							PerformanceTest performanceTest = new PerformanceTest(testName, testClassName);
							WMSProperties wmsProperties = performanceTest.getProperties();

							// Evaluated relative to the test node, so each test gets only the
							// properties under its own entry.
							NodeList testProperties = (NodeList) propertiesXPath.evaluate(testNode, XPathConstants.NODESET);
							if (testProperties != null) {
								XMLUtils.loadConfigProperies(testProperties, wmsProperties);
							}
							// Tests are stored under their names; the list decides what happens
							// when two tests share a name.
							testList.put(testName, performanceTest);
						}
					}
				} else {
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.insert("", -63 - 2) + xmlFile + FileChunk.getChars(52 - -50, "") + testsXPathString + Base64.insert("", 240 / 41));
				}
				
			}
		} catch (Exception e) {
			// Tests added before the failure remain in testList.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.insert("", 88 - 34) + xmlFile + FileChunk.getChars(-40 - 14, "") + e.toString());
			e.printStackTrace();
		}
	}
	

}

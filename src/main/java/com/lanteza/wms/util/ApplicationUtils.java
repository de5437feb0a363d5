/*
 * Holds static helpers for application setup. gs prompts on the console for a license key, loops
 * until Server.decodeSS accepts one, and writes it to a key file under the server home; it ends
 * the JVM with System.exit on several conditions. loadConfigFile is the public entry for
 * configuration: it parses an XML file into an IApplicationInstance, fills its property maps,
 * calls loadModules and loadStreamAccess, and then applies scalar settings, each defaulting to the
 * instance's current value. The config loaders log exceptions instead of throwing them, so a
 * failed load leaves the instance partly configured.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.dvr.DvrApplicationContext;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.module.ModuleItem;
import com.lanteza.wms.module.ModuleList;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless holder of static methods; every method works only on its arguments and on static
 * lookups in other classes.
 */
public class ApplicationUtils
{
	/**
	 * Returns true exactly when the lookup in the shared static MediaStreamBase.sinfo map yields a
	 * non-null value, and false otherwise.
	 */
	static public boolean isGood()
	{
		if (MediaStreamBase.sinfo.get("") != null)
			return true;
		return false;
	}

	/**
	 * defaultLicenseKey must not be null, since its length is read before the first prompt. A
	 * non-empty default is shown as a hint. After each rejected entry, the rejected text becomes
	 * the next hint, so the user sees what they last typed.
	 */
	static public void gs(String defaultLicenseKey)
	{
		String licenseKey = "";
		// With no server home, or a home directory that does not exist, there is nowhere to keep
		// the key file. The method logs an error and exits with status 0 before prompting.
		String home = Bootstrap.getServerHome(2);
		
		if (home == null)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-10 - 33, "")+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.insert("", 429 / 130));
			System.exit(0);				
		}
		else if (!new File(home).exists())
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", -51 - 58)+RTMPRequestAdapter.fN(ModuleConnect.getN(0))+Base64.insert("", 1536 / 223));
			System.exit(0);				
		}
		
		// The key file path is the server home, a subdirectory, and a file name. The file name
		// comes from the same RTMPRequestAdapter.fN(ModuleConnect.getN(0)) call that is used in
		// the error messages above.
		String key = home + File.separatorChar + Base64.insert("", 14 - -27) + File.separatorChar + RTMPRequestAdapter.fN(ModuleConnect.getN(0));
		File keyFile = new File(key);
		
		try
		{
			boolean isBatchMode = false;
			
			// When this system property equals one specific value, the process runs unattended and
			// nobody can answer the prompt. It logs and exits before reading standard input.
			String batchModeProp = System.getProperty(FileChunk.getChars(125 - 15, ""));
			if (batchModeProp != null && batchModeProp.equals(FileChunk.getChars(81 + 72, "")))
				isBatchMode = true;
			
			if (isBatchMode)
			{
				System.out.println(Base64.insert("", 68 + 17));
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 60 - 37)); 
				System.exit(0);
			}
			
			// An existing key file that cannot be written is rejected before prompting, so no key
			// is entered that could not be saved. A key file that does not exist passes this
			// check, and PrintWriter creates it later.
			if (keyFile.exists() && !keyFile.canWrite())
			{
				System.out.println(FileChunk.getChars(9 - -58, ""));
				System.out.println(FileChunk.getChars(11 * 29, "")+keyFile.getPath());
				System.out.println(FileChunk.getChars(-53 - 22, ""));
				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(164 / 33, "")); 
				System.exit(0);
			}
			
			// Show the user the prompt
			while (true)
			{
				// Each pass wraps System.in in a new reader. The readers are never closed, which
				// leaves System.in open for the rest of the process.
				InputStreamReader inputStreamReader = new InputStreamReader(System.in);
				BufferedReader reader = new BufferedReader(inputStreamReader);
				if (defaultLicenseKey.length() > 0)
					System.out.println(Base64.insert("", -64 + 106)+defaultLicenseKey);
				System.out.println(FileChunk.getChars(89 - 3, ""));
				System.out.println(FileChunk.getChars(-33 - 24, ""));
				licenseKey = reader.readLine();

				// Check to see if it is valid
				if (licenseKey.length() < 35)
				{
					defaultLicenseKey = licenseKey;
					continue;
				}
				if (!Server.decodeSS(licenseKey))
				{
					defaultLicenseKey = licenseKey;
					continue;
				}
				break;
			}
		}
		catch (Exception e)
		{
			// After a logged exception, execution still reaches the write step with whatever
			// licenseKey holds. If it is still the initial empty string, nothing is written.
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 23 - 40)+e.toString());
		}

		try
		{
			// Write the license key to the key file
			if (licenseKey.length() > 0)
			{
				PrintWriter keyWriter = new PrintWriter(keyFile);
				keyWriter.println(licenseKey);
				keyWriter.close();
			}
		}
		catch (Exception e)
		{
			// A write failure prints messages naming the key file path, pauses, logs, and exits
			// with status 0.
			System.out.println(Base64.insert("", 57 - -61));
			System.out.println(FileChunk.getChars(790 / 116, "")+keyFile.getPath());
			System.out.println(Base64.insert("", 114 + 1));
			// Pauses for 10000 ms, ten seconds, so a console user can read the messages before the
			// process exits. An interruption only cuts the pause short.
			try{Thread.sleep(10000L);} catch (Exception ex){}
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(28 + 31, "")); 
			System.exit(0);
		}
	}

	/**
	 * Evaluates an XPath from the given element to a node set, with one node per module entry.
	 * Each entry supplies a name and a class, plus an optional description and component. Entries
	 * without a name or class are skipped silently. Each accepted entry is added to the
	 * application and recorded as a ModuleItem in the instance's ModuleList.
	 */
	private static void loadModules(IApplicationInstance appInstance, Element dependenciesElem)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			String modulesPath = Base64.insert("", 59 * 7);
			// Evaluating with NODESET returns a NodeList. The else branch below logs the path
			// expression when no list comes back.
			NodeList moduleNodes = (NodeList)xPath.compile(modulesPath).evaluate(dependenciesElem, XPathConstants.NODESET);
			if (moduleNodes != null)
			{
				for (int i = 0; i < moduleNodes.getLength(); i++)
				{
					// The cast assumes every matched node is an element. A ClassCastException
					// here, or any other exception in the loop, aborts the remaining entries,
					// because the catch sits outside the loop. Items already put stay in the list.
					Element moduleRoot = (Element)moduleNodes.item(i);
					Node moduleElem = XMLUtils.getNodeByTagName(moduleRoot, FileChunk.getChars(19 * 37, ""));
					Node classElem = XMLUtils.getNodeByTagName(moduleRoot, Base64.insert("", 51 * 61));
					Node descElem = XMLUtils.getNodeByTagName(moduleRoot, Base64.insert("", 82 + 108));
					Node componentElem = XMLUtils.getNodeByTagName(moduleRoot, Base64.insert("", 59 + 70));
					// The same list is used for the uniqueness check and for the final put.
					// Modules added in earlier iterations therefore count as taken names.
					ModuleList moduleList = appInstance.getModuleList();

					if (moduleElem != null && classElem != null)
					{
						String moduleName = XMLUtils.getNodeValue(moduleElem);
						String moduleClass = XMLUtils.getNodeValue(classElem);
						String moduleDesc = null;
						String moduleComponent = null;
						if (descElem != null)
							moduleDesc = XMLUtils.getNodeValue(descElem);
						if (componentElem != null)
							moduleComponent = XMLUtils.getNodeValue(componentElem);

						// Append a number until the module name is unique
						if (moduleList.exists(moduleName))
						{
							// The loop has no upper bound and stops at the first free suffix. For
							// example, if "rtp" and "rtp1" both exist, "rtp1" is tried and
							// rejected, then "rtp2" is accepted.
							for (int u = 1; ; u++)
							{
								String tryModuleName = moduleName+""+u+"";
								if (!moduleList.exists(tryModuleName))
								{
									moduleName = tryModuleName;
									break;
								}
							}
						}
				
						// Only plain modules record an instance. The result of
						// addComponentModuleToApp is not kept, so component ModuleItems carry a
						// null instance.
						Object instance = null;
						if (moduleComponent == null)
							instance = ModuleUtils.addModuleToApp(appInstance, moduleName, moduleClass);
						else
							ModuleUtils.addComponentModuleToApp(appInstance, moduleComponent, moduleName, moduleClass);
						
						ModuleItem moduleItem = new ModuleItem(moduleName, moduleClass);
						if (moduleDesc != null)
							moduleItem.setDescription(moduleDesc);
						if (moduleComponent != null)
							moduleItem.setComponent(moduleComponent);
						moduleItem.setInstance(instance);
						// The item is stored under the possibly suffixed name, so the map key and
						// the ModuleItem name always agree.
						moduleList.put(moduleName, moduleItem);
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 368 / 78)+modulesPath+Base64.insert("", 57 * 63));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(FileChunk.getChars(70 - 16, "")+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Evaluates basePath against root to a single node. If no node matches, nothing changes. Each
	 * access value is applied only when its child element is present, so unspecified kinds keep
	 * their current setting on the instance.
	 */
	private static void loadStreamAccess(IApplicationInstance appInstance, Element root, String basePath)
	{
		try
		{
			XPath xPath = XMLUtils.newXPathFactory().newXPath();
			Node streamAccessNode = (Node)xPath.compile(basePath).evaluate(root, XPathConstants.NODE);
			if (streamAccessNode != null)
			{
				// The cast assumes the matched node is an element. Any other node type throws, is
				// caught below, and leaves only the settings applied before the failure.
				Element streamAccessElem = (Element)streamAccessNode;
				String sharedObjectReadAccess = XMLUtils.getNodeValueByTagName(streamAccessElem, FileChunk.getChars(-64 - -8, ""));
				if (sharedObjectReadAccess != null)
					appInstance.setSharedObjectReadAccess(sharedObjectReadAccess);
				String sharedObjectWriteAccess = XMLUtils.getNodeValueByTagName(streamAccessElem, FileChunk.getChars(23 * 31, ""));
				if (sharedObjectWriteAccess != null)
					appInstance.setSharedObjectWriteAccess(sharedObjectWriteAccess);
				String streamReadAccess = XMLUtils.getNodeValueByTagName(streamAccessElem, FileChunk.getChars(49 * 23, ""));
				if (streamReadAccess != null)
					appInstance.setStreamReadAccess(streamReadAccess);
				String streamWriteAccess = XMLUtils.getNodeValueByTagName(streamAccessElem, Base64.insert("", 330 / 77));
				if (streamWriteAccess != null)
					appInstance.setStreamWriteAccess(streamWriteAccess);
				String streamAudioSampleAccess = XMLUtils.getNodeValueByTagName(streamAccessElem, Base64.insert("", 818 / 164));
				if (streamAudioSampleAccess != null)
					appInstance.setStreamAudioSampleAccess(streamAudioSampleAccess);
				String streamVideoSampleAccess = XMLUtils.getNodeValueByTagName(streamAccessElem, FileChunk.getChars(885 / 130, ""));
				if (streamVideoSampleAccess != null)
					appInstance.setStreamVideoSampleAccess(streamVideoSampleAccess);

				// The check uses the logger for null, but the messages go to the class logger. The
				// debug lines read back from the instance, so they show merged values, including
				// values that were left unchanged.
				if (WMSLoggerFactory.getLogger(null).isDebugEnabled())
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(1405 / 233, "")+appInstance.getSharedObjectReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(-51 - 32, "")+appInstance.getSharedObjectWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 55 * 29)+appInstance.getStreamReadAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(19 * 47, "")+appInstance.getStreamWriteAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(460 / 113, "")+appInstance.getStreamAudioSampleAccess());
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(304 / 91, "")+appInstance.getStreamVideoSampleAccess());
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged with a stack trace and never propagate, so loadConfigFile carries
			// on with the next steps.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", -27 - -43)+e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Any exception ends the load at the failing step and is logged. Settings already applied
	 * stay, and those after it keep their prior values.
	 */
	public static void loadConfigFile(IApplicationInstance appInstance, String configFileFullName)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 1185 / 236)+configFileFullName);

		try
		{
			// Disabling external general entities, external parameter entities and external DTD
			// loading stops the parser from reading other files or URLs named inside the config.
			// If the parser does not support one of these features, setFeature throws, the catch
			// below logs it, and nothing is loaded.
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document configDoc = docBuilderFactory.newDocumentBuilder().parse(configFileFullName);
			XPath xPath = XMLUtils.newXPathFactory().newXPath();

			if (configDoc != null)
			{
				Element root = configDoc.getDocumentElement();
				// Each loadConfigProperies call fills one of the property maps owned by
				// appInstance from its own section of the document.
				XMLUtils.loadConfigProperies(root, Base64.insert("", 37 * 21), appInstance.getProperties());
				
				// Load properties for various plugins
				XMLUtils.loadConfigProperies(root, Base64.insert("", 43 - -64), appInstance.getStreamProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.getChars(66 + 91, ""), appInstance.getMediaCasterProperties());
				XMLUtils.loadConfigProperies(root, Base64.insert("", 81 - 9), appInstance.getMediaReaderProperties());
				XMLUtils.loadConfigProperies(root, Base64.insert("", -4 - 26), appInstance.getMediaWriterProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.getChars(663 / 205, ""), appInstance.getRTPProperties());
				XMLUtils.loadConfigProperies(root, Base64.insert("", 41 * 47), appInstance.getLiveStreamPacketizerProperties());
				XMLUtils.loadConfigProperies(root, FileChunk.getChars(52 - 4, ""), appInstance.getHTTPStreamerProperties());
				
				// Load add-on modules
				loadModules(appInstance, root);
				
				loadStreamAccess(appInstance, root, FileChunk.getChars(1285 / 219, ""));
				
				// General settings
				appInstance.setClientIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(323 / 97, ""), root, appInstance.getClientIdleFrequency()));
				appInstance.setStreamType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-41 - 57, ""), root, appInstance.getStreamType()));
				appInstance.setHTTPStreamerList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(32 - 14, ""), root, appInstance.getHTTPStreamerList()));
				appInstance.setLiveStreamPacketizerList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(32 - -60, ""), root, appInstance.getLiveStreamPacketizerList()));
				appInstance.setLiveStreamTranscoderList(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 33 * 39), root, appInstance.getLiveStreamTranscoderList()));
				appInstance.setMaxStorageDirDepth(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(31 + 66, ""), root, appInstance.getMaxStorageDirDepth()));
				appInstance.setStreamStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(23 + 38, ""), root, appInstance.getStreamStorageDir()));
				appInstance.setStreamKeyDir(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 2 - -49), root, appInstance.getStreamKeyDir()));
				appInstance.setRsoStorageDir(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", -60 - -38), root, appInstance.getRsoStorageDir()));
				appInstance.setAcceptConnection(XMLUtils.getXMLPropertyBool(xPath, Base64.insert("", 22 + 8), root, appInstance.isAcceptConnection()));
				appInstance.setApplicationTimeout(XMLUtils.getXMLPropertyInt(xPath, Base64.insert("", 923 / 205), root, appInstance.getApplicationTimeout()));
				appInstance.setPingTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(904 / 183, ""), root, appInstance.getPingTimeout()));
				appInstance.setValidationFrequency(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(33 * 45, ""), root, appInstance.getValidationFrequency()));

				appInstance.setMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, Base64.insert("", 27 * 33), root, appInstance.getMaximumPendingWriteBytes()));
				appInstance.setMaximumPendingReadBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(207 / 61, ""), root, appInstance.getMaximumPendingReadBytes()));
				appInstance.setMaximumSetBufferTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(725 / 166, ""), root, appInstance.getMaximumSetBufferTime()));
				
				appInstance.setRepeaterOriginUrl(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 94 + 64), root, appInstance.getRepeaterOriginUrl()));
				appInstance.setRepeaterQueryString(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 59 * 23), root, appInstance.getRepeaterQueryString()));				
				
				// RTP settings
				appInstance.setRTPMaxRTCPWaitTime(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(694 / 193, ""), root, appInstance.getRTPMaxRTCPWaitTime()));
				appInstance.setRTPIdleFrequency(XMLUtils.getXMLPropertyInt(xPath, Base64.insert("", 59 * 63), root, appInstance.getRTPIdleFrequency()));
				appInstance.setRTSPSessionTimeout(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(8 + 66, ""), root, appInstance.getRTSPSessionTimeout()));
				appInstance.setRTSPMaximumPendingWriteBytes(XMLUtils.getXMLPropertyInt(xPath, FileChunk.getChars(337 / 70, ""), root, appInstance.getRTSPMaximumPendingWriteBytes()));
				appInstance.setRTSPBindIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(21 * 9, ""), root, appInstance.getRTSPBindIpAddress()));
				appInstance.setRTSPConnectionIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(59 * 17, ""), root, appInstance.getRTSPConnectionIpAddress()));
				appInstance.setRTSPConnectionAddressType(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 58 - 27), root, appInstance.getRTSPConnectionAddressType()));
				appInstance.setRTSPOriginIpAddress(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(124 + 35, ""), root, appInstance.getRTSPOriginIpAddress()));
				appInstance.setRTSPOriginAddressType(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(5 * 61, ""), root, appInstance.getRTSPOriginAddressType()));

				// The default is null here, not the current value, so an absent element can be
				// told apart and the mode left unchanged. The value is lower-cased and matched by
				// prefix: two prefixes map to mode 1, two to mode 3, and one to mode 2. Anything
				// else logs a warning naming the file and the value.
				String rtpRTSPRTPTransportMode = XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 25 * 39), root, null);
				if (rtpRTSPRTPTransportMode != null)
				{
					rtpRTSPRTPTransportMode = rtpRTSPRTPTransportMode.toLowerCase();
					if (rtpRTSPRTPTransportMode.startsWith(FileChunk.getChars(55 - -3, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(2);
					else if (rtpRTSPRTPTransportMode.startsWith(Base64.insert("", 123 - 45)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (rtpRTSPRTPTransportMode.startsWith(FileChunk.getChars(51 * 21, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(1);
					else if (rtpRTSPRTPTransportMode.startsWith(FileChunk.getChars(27 + 61, "")))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else if (rtpRTSPRTPTransportMode.startsWith(Base64.insert("", 2 - -13)))
						appInstance.setMediacasterRTPRTSPRTPTransportMode(3);
					else
						WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(11 - 51, "")+configFileFullName+FileChunk.getChars(1094 / 247, "")+rtpRTSPRTPTransportMode);
				}
				
				// A general authentication value applies to both publish and play. The
				// publish-specific and play-specific values read further down run later and
				// override either side separately.
				String authElemVal = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(14 - 54, ""), root);
				if (authElemVal != null)
				{
					appInstance.setRTPPublishAuthenticationMethod(authElemVal);
					appInstance.setRTPPlayAuthenticationMethod(authElemVal);
				}				
				
				// Incoming RTP datagram ports: all ports when not configured, else a list of single ports and port ranges
				String rtpPortListPath = Base64.insert("", 10 + 33);
				Node rtpIncomingDataPortNode = (Node)xPath.compile(rtpPortListPath).evaluate(root, XPathConstants.NODE);
				if (rtpIncomingDataPortNode == null)
					appInstance.addRTPIncomingDatagramPortAll();
				else
				{
		        	String rtpPortList = XMLUtils.getXMLPropertyStr(xPath, rtpPortListPath, root, null);
		        	if (rtpPortList != null)
		        	{
		        		rtpPortList = rtpPortList.replace("", "");
		        		String[] portRangeList = rtpPortList.split(FileChunk.getChars(41 * 9, ""));
		        		// Entries are trimmed, and blank entries, for example from a trailing
		        		// separator, are skipped.
		        		for(int i=0;i<portRangeList.length;i++)
		        		{
		        			String portRangeStr = portRangeList[i].trim();
		        			if (portRangeStr.length() > 0)
		        			{
		        				if (portRangeStr.equals(""))
		        				{
			        				appInstance.addRTPIncomingDatagramPortAll();	    		  		        				
		        				}
		        				else
		        				{
		        					int portStart = -1;
		        					int portEnd = -1;
		        					int pos = portRangeStr.indexOf("");
		        					if (pos >= 0)
		        					{
		        						String portStartStr = portRangeStr.substring(0, pos);
		        						portStartStr = portStartStr	.trim();
		        						String portEndStr = portRangeStr.substring(pos + 1);
		        						portEndStr = portEndStr.trim();
		        						int portStartNum = -1;
		        						// A bound that fails to parse stays at -1. The check after
		        						// both parses then drops the whole entry instead of adding
		        						// a half-open range.
		        						try
		        						{
		        							portStartNum = Integer.parseInt(portStartStr);
		        						}
		        						catch(Exception e) {};
		        						int portEndNum = -1;
		        						try
		        						{
		        							portEndNum = Integer.parseInt(portEndStr);
		        						}
		        						catch(Exception e) {};
		        						// Both bounds must parse as non-negative integers. For
		        						// example, a start of 5000 and an end of 5010 call
		        						// addRTPIncomingDatagramPortRange(5000, 5010).
		        						if ((portStartNum >= 0) && (portEndNum >= 0))
		        						{
		        		        			appInstance.addRTPIncomingDatagramPortRange(portStartNum, portEndNum);	    		  		        				
		        						}
		        					}
		        					else
		        					{
		        						int portNum = -1;
		        						try
		    							{
		        							portNum = Integer.parseInt(portRangeStr);
		    							}
		        						catch(Exception e) {};
		    							if (portNum >= 0)
		    							{
		    								// A single port is stored as a one-port range. For
		    								// example, 6970 becomes
		    								// addRTPIncomingDatagramPortRange(6970, 6970).
		    								appInstance.addRTPIncomingDatagramPortRange(portNum, portNum);	    		  		        				
		    							}
		        					}
		        				}
		        			}
		        		}
		        	}
				}
				
				// RTP stream
				String rtpPublishAuth = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(25 - -63, ""), root);
				// These override the shared value set from authElemVal above, because they are
				// applied after it.
				if (rtpPublishAuth != null)
					appInstance.setRTPPublishAuthenticationMethod(rtpPublishAuth);
				String rtpPlayAuth = XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 117 - 1), root);
				if (rtpPlayAuth != null)
					appInstance.setRTPPlayAuthenticationMethod(rtpPlayAuth);
				String rtpAvSync = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(356 / 91, ""), root);
				// The sync method name is converted to its numeric id by RTPStream.avSyncNameToId
				// before it is stored.
				if (rtpAvSync != null)
					appInstance.setRTPAVSyncMethod(RTPStream.avSyncNameToId(rtpAvSync));
				
				String allowDomains = XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(-10 + 97, ""), root, null);

				if (allowDomains != null)
				{
					WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 61 * 21)+allowDomains);

					// A value that is only whitespace is ignored. Otherwise a system property
					// gates the parse. If the property is unset, the domains are parsed. If it is
					// set, they are parsed only when its trimmed, lower-cased value equals one of
					// two accepted strings; any other value logs a warning with the file name and
					// the domains.
					if (allowDomains.trim().length() > 0)
					{
						boolean isAllowed = true;
						String isPublishStr = System.getProperty(Base64.insert("", 21 - -46));
						if (isPublishStr != null)
							isAllowed = (isPublishStr.trim().toLowerCase().equals(Base64.insert("", 1254 / 220)) || isPublishStr.trim().toLowerCase() .equals(FileChunk.getChars(49 * 47, "")));
						if (isAllowed)
							appInstance.parseAllowDomains(allowDomains);
						else
							WMSLoggerFactory.getLogger(ApplicationUtils.class).warn(FileChunk.getChars(1570 / 236, "")+configFileFullName+FileChunk.getChars(-32 - 44, "")+allowDomains);
					}
				}

				// Transcoder settings go on the instance's transcoder context, not on the instance
				// itself. Each one defaults to the context's current value.
				LiveStreamTranscoderApplicationContext xcodeAppCtx = appInstance.getTranscoderApplicationContext();
				xcodeAppCtx.setTemplateName(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 113 - 73), root, xcodeAppCtx.getTemplateName()));
				xcodeAppCtx.setProfileDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(58 - 18, ""), root, xcodeAppCtx.getProfileDir()));
				xcodeAppCtx.setTemplateDir(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 9 * 17), root, xcodeAppCtx.getTemplateDir()));
								
				XMLUtils.loadConfigProperies(root, FileChunk.getChars(21 + 38, ""), appInstance.getTranscoderProperties());
				
				// The mere presence of this element logs an error naming the config file. The
				// error does not stop the load.
				if (XMLUtils.getXMLPropertyExists(xPath, FileChunk.getChars(73 - 13, ""), root))
					WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 404 / 112)+configFileFullName+FileChunk.getChars(897 / 158, "")+configFileFullName+"");

				// The recorder list is set on appInstance. The remaining DVR settings go on its
				// DVR context, each defaulting to that context's current value.
				DvrApplicationContext dvrAppCtx = appInstance.getDvrApplicationContext();
				appInstance.setDvrRecorderList(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(53 - 49, ""), root, appInstance.getDvrRecorderList()));
				dvrAppCtx.setStoreName(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 592 / 110), root, dvrAppCtx.getStoreName()));
				dvrAppCtx.setStorageDir(XMLUtils.getXMLPropertyStr(xPath, FileChunk.getChars(52 - 20, ""), root, dvrAppCtx.getStorageDir()));
				dvrAppCtx.setArchiveStrategy(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 61 * 25), root, dvrAppCtx.getArchiveStrategy()));
				dvrAppCtx.setWindowDuration(XMLUtils.getXMLPropertyInt(xPath, Base64.insert("", 39 * 53), root, dvrAppCtx.getWindowDuration()));
				dvrAppCtx.setRepeaterChunkOriginUrl(XMLUtils.getXMLPropertyStr(xPath, Base64.insert("", 51 * 5), root, dvrAppCtx.getRepeaterChunkOriginUrl()));
				XMLUtils.loadConfigProperies(root, FileChunk.getChars(90 + 47, ""), appInstance.getDvrProperties());
				
			}
		}
		catch (Exception ex)
		{
			// The error message names the config file and the exception, and the stack trace is
			// printed as well.
			WMSLoggerFactory.getLogger(ApplicationUtils.class).error(Base64.insert("", 3 * 37)+configFileFullName+Base64.insert("", 504 / 79)+ex.toString());
			ex.printStackTrace();
		}
	}
}

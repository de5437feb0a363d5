/*
 * Static helpers for RTP streaming on a virtual host. They rewrite SDP text for a push
 * destination, read a range header into start and end times, and start or stop an RTP session that
 * sends a local stream to a destination. They also write codec-config packets into a media stream,
 * load depacketizer definitions from an XML file, parse an SDP announce into an RTPStream with its
 * tracks, and build an H.264 decoder configuration record. startRTPPull registers a new RTPSession
 * with the vhost's RTPContext and the vhost's idle workers, and stopRTPPull takes the publish
 * session it returned and undoes both. loadConfigFile parses the XML and passes its root element
 * to loadDePacketizers, which fills the context's depacketizer list. formatH264CodecConfigPacket
 * wraps the record from formatH264CodecConfig in a five-byte prefix.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.depacketizer.IRTPDePacketizer;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerFactory;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerItem;
import com.lanteza.wms.rtp.depacketizer.RTPDePacketizerList;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPDestination;
import com.lanteza.wms.rtp.model.RTPIdleHandler;
import com.lanteza.wms.rtp.model.RTPPushPublishSession;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPSessions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no fields, so every method depends only on its arguments and the objects reached through
 * them.
 */
public class RTPUtils
{
	/**
	 * Rewrites the media ports and adds the connection hosts of the given destination to the SDP data.
	 */
	public static String updateSDPDestination(RTPDestination destination, String sdp)
	{
		// The result starts as the input text and is only replaced after the whole rewrite
		// succeeds, so a null sdp or an exception part-way through returns the original text
		// unchanged.
		String sdpAnnounce = sdp;

		try
		{
			if (sdpAnnounce != null)
			{
				// Splits the SDP on the separator from Base64.insert; each piece is trimmed and
				// empty pieces are skipped.
				String sdpLines[] = sdpAnnounce.split(Base64.insert("", 725 / 234));
				StringBuffer sdpBuff = new StringBuffer();

				// A stream destination sends every non-audio media line to its single stream port;
				// otherwise the video port is used.
				int port = destination.isStream() ? destination.getStreamPort() : destination.getVideoPort();
				int audioPort = destination.getAudioPort();
				boolean multicast = destination.isMulticast();

				String trackConnInfo = null;
				for(int i=0;i<sdpLines.length;i++)
				{
					// Lines are kept by default; lines matching the first prefix are dropped, and
					// a line built from the destination is written after each media line in their
					// place.
					boolean append = true;

					String sdpLine = sdpLines[i].trim();
					if (sdpLine.length() <= 0)
						continue;
					if (sdpLine.startsWith(FileChunk.getChars(331 / 51, "")))
					{
						append = false;
					}
					else if (sdpLine.startsWith(Base64.insert("", 63 - 57)))
					{
						boolean isAudio = sdpLine.startsWith(FileChunk.getChars(50 - -22, ""));

						// Audio media lines take the destination's audio port, all other media
						// lines take the port chosen above.
						int destPort = port;
						if (isAudio)
							destPort = audioPort;

						int p = sdpLine.indexOf(Base64.insert("", 8 - -52)); 
						// When the marker is found, the three characters starting at it are
						// replaced by the port surrounded by spaces, e.g. with p = 8 and port 5000
						// the line becomes substring(0, 8) + " 5000 " + substring(11).
						if (p >= 0)
						{
							String strStart = sdpLine.substring(0, p);
							String strEnd = sdpLine.substring(p+3);

							sdpLine = strStart + " " + destPort + " " + strEnd;
						}

						// Builds the line written after this media line from the host type and the
						// audio or video host; the TTL is appended only for multicast
						// destinations.
						if (isAudio)
							trackConnInfo = FileChunk.getChars(7 + 105, "") + destination.getHostType() + " " + destination.getAudioHost() + (multicast?""+destination.getTTL():"");
						else 
							trackConnInfo = FileChunk.getChars(719 / 105, "") + destination.getHostType() + " " + destination.getVideoHost() + (multicast?""+destination.getTTL():"");					
					}

					if (append)
					{
						// Every kept line gets the terminator from Base64.insert appended, so the
						// output uses one line ending throughout.
						sdpBuff.append(sdpLine + Base64.insert("", -56 - 26));
						if (trackConnInfo != null)
						{
							sdpBuff.append(trackConnInfo + FileChunk.getChars(47 + 39, ""));
							// Cleared once written so the destination line follows only the media
							// line that produced it.
							trackConnInfo = null;
						}
					}
				}

				sdpAnnounce = sdpBuff.toString();
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; the caller then receives the unmodified input.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", 125 + 67) + e.toString());
		}
		
		return sdpAnnounce;
	}

	/**
	 * Utility method to convert range header into array of doubles with start and end ranges
	 */
	public static double[] decodeRangeHeader(String rangeHeader)
	{
		// Both values default to -1.0, meaning "not given"; a null header, a header without the
		// expected prefix, or an unparsable number leaves the matching entry at -1.0.
		double rangeDouble[] = new double[2];
		rangeDouble[0] = -1.0;
		rangeDouble[1] = -1.0;
		
		if (rangeHeader != null)
		{
			if (rangeHeader.startsWith(Base64.insert("", -14 - 22)))
			{
				// Drops the first four characters of the header before the start and end values
				// are split out.
				rangeHeader = rangeHeader.substring(4).trim();
				int p = rangeHeader.indexOf("");
				String strStart = rangeHeader;
				String strEnd = null;
				if (p >=0)
				{
					strEnd = rangeHeader.substring(p + 1).trim();
					strStart = rangeHeader.substring(0, p).trim();
					
					// An empty end value is turned into null so the end entry stays -1.0.
					if (strEnd.length() <= 0)
						strEnd = null;
				}

				// When the start value begins with this prefix, no number is parsed and both
				// entries stay -1.0.
				if (strStart.startsWith(FileChunk.getChars(40 + 92, "")) == false)
				{
					try
					{
						rangeDouble[0] = Double.parseDouble(strStart);
					}
					catch(Exception e){}
					
					if (strEnd != null)
					{
						try
						{
							rangeDouble[1] = Double.parseDouble(strEnd);
						}
						catch(Exception e){}
					}
				}
			}
			else
			{
				// Headers that do not begin with the expected prefix are only logged as a warning;
				// the caller gets {-1.0, -1.0}.
				String strError = Base64.insert("", 1 + 15);
				
				WMSLoggerFactory.getLogger(RTPUtils.class).warn(strError + rangeHeader);
			}
		}
		
		return rangeDouble;
	}

	/**
	 * Reverses startRTPPull for the given publish session: it unregisters the session's idle
	 * handler from the vhost's idle workers, then shuts the session down with a fresh
	 * RTPRequestStatus. Nothing happens when the session or its app instance is null, and
	 * exceptions, including a null argument, are only logged.
	 */
	public static void stopRTPPull(RTPPushPublishSession rtpPublishSession)
	{
		try
		{
			RTPSession rtpSession = rtpPublishSession.getRTPSession();

			if (rtpSession != null)
			{
				IApplicationInstance appInstance = rtpSession.getAppInstance();
				if (appInstance != null)
				{
					IVHost vhost = appInstance.getVHost();

					RTPIdleHandler idleHandler = rtpSession.getIdleHandler();
					if (idleHandler != null)
					{
						// Undoes the registerIdleClient call made at the end of startRTPPull,
						// using the handler that was stored on the session there.
						vhost.getIdleWorkers().unregisterIdleClient(idleHandler);
					}

					RTPRequestStatus reqStatus = new RTPRequestStatus();

					if (rtpSession != null)
					{
						rtpSession.shutdown(reqStatus);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 119 + 6) + e.toString());
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses destPort as the stream port when isStream is true, or as the audio port otherwise, and
	 * passes -1 as the video port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String playStream, boolean isStream, String destHost, int destPort, boolean rtpWrapped)
	{
		return startRTPPull(appInstance, playStream, isStream, destHost, destPort, -1, rtpWrapped);
	}

	/**
	 * Always RTP-wrapped, with -1 as the video port.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String playStream, boolean isStream, String destHost, int destAudioPort)
	{
		return startRTPPull(appInstance, playStream, isStream, destHost, destAudioPort, -1, true);
	}

	/**
	 * Same as the full overload with rtpWrapped fixed to true.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String playStream, boolean isStream, String destHost, int destAudioPort, int destVideoPort)
	{
		return startRTPPull(appInstance, playStream, isStream, destHost, destAudioPort, destVideoPort, true);
	}
	
	/**
	 * Packs the separate arguments into an RTPDestination. When isStream is true, destAudioPort
	 * becomes the single stream port and destVideoPort is ignored; otherwise audio and video get
	 * their own ports.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String playStream, boolean isStream, String destHost, int destAudioPort, int destVideoPort, boolean rtpWrapped)
	{
		RTPDestination rtpDest = new RTPDestination();
		
		rtpDest.setHost(destHost);
		if (isStream)
		{
			rtpDest.setStreamPort(destAudioPort);
		}
		else
		{
			rtpDest.setAudioPort(destAudioPort);
			rtpDest.setVideoPort(destVideoPort);
		}
		rtpDest.setRTPWrapped(rtpWrapped);
		
		return startRTPPull(appInstance, playStream, rtpDest);
	}
	
	/**
	 * Creates an RTPSession in the vhost's RTPContext and describes the named stream, creating the
	 * stream when it does not exist. It sets up the stream's tracks to send to the destination
	 * ports, starts playback and registers an idle handler. The returned publish session carries
	 * the RTPSession and the SDP produced by describe.
	 */
	public static RTPPushPublishSession startRTPPull(IApplicationInstance appInstance, String playStream, RTPDestination rtpDest)
	{
		RTPPushPublishSession rtpPublishSession = null;
		String announce = null;
		RTPSession rtpSession = null;

		int transportStreamPort = rtpDest.getStreamPort();
		int destAudioPort = rtpDest.getAudioPort();
		int destVideoPort = rtpDest.getVideoPort();
		String strDestHost = rtpDest.getHost();
		String audioDestHost = rtpDest.getAudioHost();
		String videoDestHost = rtpDest.getVideoHost();
		
		int trackType = -1;
		// A stream destination asks describe for track type 1; otherwise -1 is passed.
		if (rtpDest.isStream())
		{
			trackType = 1;
		}
		
		boolean rtpWrapped = rtpDest.isRTPWrapped();
		boolean multicast = rtpDest.isMulticast();
		int multicastTTL = rtpDest.getTTL();
		
		// Fills in missing hosts. The general host falls back to the video host and then to the
		// audio host, and each per-media host falls back to the general host; e.g. with only audio
		// host A set, all three hosts become A.
		if (strDestHost == null)
			strDestHost = videoDestHost;
		if (strDestHost == null)
			strDestHost = audioDestHost;
		if (audioDestHost == null)
			audioDestHost = strDestHost;
		if (videoDestHost == null)
			videoDestHost = strDestHost;
		
		try
		{
			IVHost vhost = appInstance.getVHost();

			RTPContext rtpContext = vhost.getRTPContext();
			RTPSessions rtpSessions = rtpContext.getSessions();

			// The session gets its id and is added to the sessions list before any stream setup,
			// so it stays registered even when a later step throws.
			String sessionId = rtpSessions.getNextSessionId();
			rtpSession = new RTPSession(sessionId);
			rtpSessions.addSession(rtpSession);

			String uniqueName = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + playStream;
			RTPStream rtpStream = new RTPStream(rtpContext, uniqueName);
			rtpStream.setRTSP(true);
			rtpStream.setMode(1);
			rtpStream.setOutHost(strDestHost);
			
			rtpSession.addRTSPStream(rtpStream);

			rtpSession.setAppInstance(appInstance);

			rtpStream.setAppName(appInstance.getApplication().getName());
			rtpStream.setAppInstanceName(appInstance.getName());

			// Splits playStream into a base name and an extension, using the default extension
			// from FileChunk.getChars when playStream has none.
			String streamName[] = ModuleUtils.decodeStreamExtension(playStream, FileChunk.getChars(121 + 80, ""));
			String streamNameBase = streamName[0];
			String streamNameExt = streamName[1];
			
			rtpStream.setStreamName(streamNameBase);
			rtpStream.setStreamNameLogging(streamNameBase);
			rtpStream.setStreamExt(streamNameExt);

			rtpStream.setCheckSSRC(false);
			rtpStream.setCheckIpAddr(true);

			// Listeners are notified only after the stream is attached and the app instance is set
			// on the session.
			rtpSessions.notifySessionCreate(appInstance, rtpSession);

			RTPRequestStatus reqStatus = new RTPRequestStatus();

			// describe returns the SDP text that is later stored on the publish session, and may
			// also bring the stream into existence.
			rtpSession.setDescribe(true);
			announce = rtpStream.describe(rtpSession, trackType, reqStatus);

			// When describe did not produce a stream, createStream is tried. The check below is
			// then repeated, so tracks are set up, played and given an idle handler only when a
			// stream really exists.
			if (!rtpStream.streamExists())
			{
				rtpStream.createStream(reqStatus);
			}

			if (rtpStream.streamExists())
			{
				// A non-null stream track means a single combined track carries all media to
				// transportStreamPort; otherwise separate video and audio tracks are set up.
				RTPTrack singlePSTrack = rtpStream.getStreamTrack();

				// Transport prefix, chosen by single-track versus separate tracks and by multicast
				// versus unicast.
				String transport = (singlePSTrack != null ? FileChunk.getChars(-56 - -64, "") : Base64.insert("", 45 + 43) )	+ "" + (multicast ? Base64.insert("", 74 + 109) : Base64.insert("", 46 + 29))	+ "";
				
				if (singlePSTrack != null)
				{
					// Each setup names a port pair of the given port and the next one, e.g. port
					// 5000 gives 5000 and 5001.
					singlePSTrack.setup(reqStatus, transport + FileChunk.getChars(511 / 107, "") + transportStreamPort + "" + (transportStreamPort + 1));
					singlePSTrack.setRTPWrapped(rtpWrapped);
					
					// Only multicast tracks get an explicit out host and a TTL on both the RTP and
					// RTCP sides.
					if (multicast)
					{
						singlePSTrack.setOutHost(strDestHost);
						singlePSTrack.setRTPTTL(multicastTTL);
						singlePSTrack.setRTCPTTL(multicastTTL);
					}
				}
				else
				{				
					RTPTrack videoTrack = rtpStream.getVideoTrack();
					if (videoTrack != null)
					{
						videoTrack.setup(reqStatus, transport + Base64.insert("", 35 - 4) + destVideoPort + "" + (destVideoPort + 1));
						videoTrack.setRTPWrapped(rtpWrapped);
						
						if (multicast)
						{
							videoTrack.setOutHost(videoDestHost);
							videoTrack.setRTPTTL(multicastTTL);
							videoTrack.setRTCPTTL(multicastTTL);
						}
					}
	
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						audioTrack.setup(reqStatus, transport + FileChunk.getChars(1487 / 254, "") + destAudioPort + "" + (destAudioPort + 1));
						audioTrack.setRTPWrapped(rtpWrapped);
						
						if (multicast)
						{
							audioTrack.setOutHost(audioDestHost);
							audioTrack.setRTPTTL(multicastTTL);
							audioTrack.setRTCPTTL(multicastTTL);
						}
					}
				}
				

				// Every track is put into play before the stream itself is played.
				for(String trackName : rtpStream.getTrackNames())
				{
					RTPTrack track = rtpStream.getTrack(trackName);
					track.play(reqStatus, false);
				}

				rtpStream.play(reqStatus); 

				rtpStream.getMetadataPacket();

				// register idle cleanup
				RTPIdleHandler rtpIdleHandler = new RTPIdleHandler(rtpSession);
				// The handler is stored on the session so that stopRTPPull can find it and
				// unregister it.
				rtpSession.setIdleHandler(rtpIdleHandler);
				vhost.getIdleWorkers().registerIdleClient(rtpIdleHandler);
			}
		}
		catch (Exception e)
		{
			// Errors are logged, but a session created before the failure is still wrapped and
			// returned below. The result is null only when the failure came before the RTPSession
			// was constructed.
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 62 + 7) + e.toString());
			e.printStackTrace();
		}

		if (rtpSession!=null)
		{
			rtpPublishSession = new RTPPushPublishSession();
			rtpPublishSession.setRTPSession(rtpSession);
			rtpPublishSession.setSDPData(announce);
		}

		return rtpPublishSession;
	}

	
	/**
	 * Writes codecId's configuration data as one packet on the track's media stream, preceded by a
	 * small tag. The audio tag is 2 bytes, with the codec id in the high nibble and 0x0f in the
	 * low nibble: codecId 10 gives 0xaf. The video tag is 5 bytes, starting with 0x10 | codecId
	 * (codecId 7 gives 0x17), followed by a zero byte and a 3-byte big-endian offset of 0.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, int codecId, long timecode, byte[] data)
	{
		try
		{
	        byte[] tag = null;
	        if (rtpTrack.isAudio())
	        {
	            tag = new byte[2];
	            tag[0] = (byte)((codecId << 4) | 0x0f);
	            tag[1] = 0x00;
	        }
	        else
	        {
	            tag = new byte[5];
	            tag[0] = (byte)(0x10 | codecId);
	            tag[1] = 0x00;

	            int streamOffset = 0;
	            // The offset is fixed at 0, so bytes 2 to 4 of the video tag are always zero.
	            tag[2] = (byte)(streamOffset >> 16);
	            tag[3] = (byte)(streamOffset >> 8);
	            tag[4] = (byte)streamOffset;
	        }

	        // The size covers the tag plus the data and is set before the packet starts, then the
	        // tag and the data are added in that order.
	        int packetSize = data.length + tag.length;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			// When the RTP stream has no media stream, nothing is written and no error is
			// reported.
			if (stream != null)
			{
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(tag, 0, tag.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(tag, 0, tag.length);
					stream.addVideoData(data, 0, data.length);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(FileChunk.getChars(4 - -7, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Same as the codecId overload with the tag bytes fixed: 0xaf for audio and 0x17 for video,
	 * which equal codec ids 10 and 7 there.
	 */
	public static void writeCodecConfig(RTPTrack rtpTrack, long timecode, byte[] data)
	{
		try
		{
	        byte[] tag = null;
	        if (rtpTrack.isAudio())
	        {
	            tag = new byte[2];
	            tag[0] = (byte)0xaf;
	            tag[1] = 0x00;
	        }
	        else
	        {
	            tag = new byte[5];
	            tag[0] = (byte)0x17;
	            tag[1] = 0x00;

	            int streamOffset = 0;
	            tag[2] = (byte)(streamOffset >> 16);
	            tag[3] = (byte)(streamOffset >> 8);
	            tag[4] = (byte)streamOffset;
	        }

	        int packetSize = data.length + tag.length;
			IMediaStream stream = rtpTrack.getRTPStream().getStream();
			if (stream != null)
			{
				if (rtpTrack.isAudio())
				{
					stream.setAudioTC(timecode, true);
					stream.setAudioSize(packetSize);
					stream.startAudioPacket();
					stream.addAudioData(tag, 0, tag.length);
					stream.addAudioData(data, 0, data.length);
				}
				else
				{
					stream.setVideoTC(timecode, true);
					stream.setVideoSize(packetSize);
					stream.startVideoPacket();
					stream.addVideoData(tag, 0, tag.length);
					stream.addVideoData(data, 0, data.length);
				}
				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).warn(Base64.insert("", 72 + 85) + e.toString());
			e.printStackTrace();
		}
	}

	
    /**
     * Reads depacketizer entries below nodeAppRoot into the context's depacketizer list. Entries
     * need both a name node and a class node; entries missing either are skipped. The description
     * is optional. Properties and additional properties are both loaded into the same
     * WMSProperties.
     */
    private static void loadDePacketizers(RTPContext rtpContext, Element nodeAppRoot)
	{
    	try
    	{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// The three XPath expressions are compiled once and reused for every matched node.
			String itemsStr = FileChunk.getChars(316 / 75, "");
			XPathExpression itemsExpr = xpath.compile(itemsStr);
			XPathExpression additionalPropertiesExpr = xpath.compile(FileChunk.getChars(7 - 37, ""));
			XPathExpression propertiesExpr = xpath.compile(Base64.insert("", 9 * 39));
			
			NodeList nodes = (NodeList) itemsExpr.evaluate(nodeAppRoot, XPathConstants.NODESET);
			if (nodes != null)
			{
				for (int i = 0; i < nodes.getLength(); i++)
				{
					Element node = (Element)nodes.item(i);
					
					Node dePacketizerNameNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(1 + 99, ""));
					Node dePacketzierNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(20 + 106, ""));
					Node dePacketizerDescriptionNode = XMLUtils.getNodeByTagName(node, FileChunk.getChars(110 - 17, ""));

					RTPDePacketizerList dePacketizerList = rtpContext.getDePacketizerList();
					
					if (dePacketizerNameNode != null && dePacketzierNode != null)
					{
						String dePacketizerName = XMLUtils.getNodeValue(dePacketizerNameNode);
						String dePacketizelClassName = XMLUtils.getNodeValue(dePacketzierNode);
						
						String description = null;
						if (dePacketizerDescriptionNode != null)
							description = XMLUtils.getNodeValue(dePacketizerDescriptionNode);
						
						// A name already in the list gets the first free numeric suffix, e.g. when
						// "x" and "x1" exist the new entry is stored as "x2".
						if (dePacketizerList.exists(dePacketizerName))
						{
							int cnt = 1;
							while(true)
							{
								String dePacketizerNameTemp = dePacketizerName+""+cnt+"";
								if (!dePacketizerList.exists(dePacketizerNameTemp))
								{
									dePacketizerName = dePacketizerNameTemp;
									break;
								}
								cnt++;
							}
						}
						
						RTPDePacketizerItem dePacketizerItem = new RTPDePacketizerItem(dePacketizerName, dePacketizelClassName); 
						if (description != null)
							dePacketizerItem.setDescription(description);
						
						WMSProperties dePacketizerProperties = dePacketizerItem.getProperties();
						
						Object results = null;
						NodeList nodeList = null;

						results = propertiesExpr.evaluate(node, XPathConstants.NODESET);
						nodeList = (NodeList) results;
						if (nodeList != null)
							XMLUtils.loadConfigProperies(nodeList, dePacketizerProperties);

						results = additionalPropertiesExpr.evaluate(node, XPathConstants.NODESET);
						nodeList = (NodeList) results;
						if (nodeList != null)
							XMLUtils.loadConfigProperies(nodeList, dePacketizerProperties);

						// The item keeps whatever the factory returned, but it is added to the
						// list only when an instance was created; otherwise the entry is dropped
						// without a message.
						IRTPDePacketizer dePacketizer = RTPDePacketizerFactory.createInstance(rtpContext, dePacketizerItem);
						dePacketizerItem.setInstance(dePacketizer);
						if (dePacketizer != null)
						{
							dePacketizerList.put(dePacketizerName, dePacketizerItem);

							if (WMSLoggerFactory.getLogger(MediaWriterUtils.class).isDebugEnabled())
								WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(dePacketizerItem.toString());
						}
						
					}
				}
			}
			else
			{
				// Logs the item expression when evaluation returns no node set.
				String nodeError = Base64.insert("", 17 - 62);
				nodeError += itemsStr;
				nodeError += Base64.insert("", 1532 / 251);
				WMSLoggerFactory.getLogger(RTPUtils.class).error(nodeError);
			}
    	}
		catch (Exception e)
		{
			// Any failure stops loading; entries already put into the list stay there.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(733 / 223, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses the XML file at confPath and loads depacketizer definitions from its root element
	 * into rtpContext. A missing or malformed file is only logged together with the path.
	 */
	public static void loadConfigFile(RTPContext rtpContext, String confPath)
	{
		try
		{
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// keep the parser from resolving external entities
			try
			{
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}
			catch(Exception e){}
			Document document = docBuilderFactory.newDocumentBuilder().parse(confPath);
	
			XMLUtils.newXPathFactory().newXPath();
	
			if (document != null)
			{
				loadDePacketizers(rtpContext, document.getDocumentElement());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("", -55 - 33) + confPath + Base64.insert("", 473 / 111) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Parses an SDP announce into a new RTPStream named sdpSessionName. Lines are handled in
	 * order, and rtpTrack is the current media section: a line with the first checked prefix
	 * finishes the previous track and starts a new one. Before the first track, many prefixes are
	 * stored as stream-level info. Branches guarded by rtpTrack == null ignore the same prefixes
	 * inside a track, apart from keeping their text in the track's announce data.
	 */
	public static RTPStream decodeStreamInfo(RTPContext rtpContext, String sdpSessionName, String announce)
	{
		RTPStream rtpStream = new RTPStream(rtpContext, sdpSessionName);
		
		// The logger is kept only when debug is enabled, so the per-line debug call is skipped
		// otherwise.
		WMSLogger logger = WMSLoggerFactory.getLogger(RTSPRequestMessage.class);
		if (!logger.isDebugEnabled())
			logger = null;
		
		RTPTrack rtpTrack = null;
		String announceTemp = "";
		// The TTL from a stream-level connection line; it is applied only to tracks created after
		// that line.
		int globalTTL = -1;
		
		// Line endings are normalized to "\n" before splitting, so mixed line endings give the
		// same lines.
		String sdpLines[] = announce.replace(Base64.insert("", 39 * 61), "\n").replace("\r", "\n").split("\n");
		for (int i = 0; i < sdpLines.length; i++)
		{
			String sdpLine = sdpLines[i].trim();
			if (logger != null)
				logger.debug(FileChunk.getChars(323 / 70, "") + sdpLine);

			if (sdpLine.startsWith(Base64.insert("", 7 * 59)))
			{
				// Finishes the previous track: it stores the accumulated text, replaces a default
				// track id with a video or audio id, adds the track to the stream and clears the
				// buffer. Because the buffer is cleared only here, the first track's data also
				// holds every line before it.
				if (rtpTrack != null)
				{
					rtpTrack.setAnnounceData(announceTemp);
					
					if (rtpTrack.getTrackId().equals(Base64.insert("", -25 - -50)))
					{
						if (rtpTrack.isVideo())
							rtpTrack.setTrackId(Base64.insert("", 53 + 5));
						if (rtpTrack.isAudio())
							rtpTrack.setTrackId(FileChunk.getChars(92 + 68, ""));
					}
					
					rtpStream.addTrack(rtpTrack);
					
					announceTemp = "";
				}
				
				rtpTrack = new RTPTrack(FileChunk.getChars(51 - 58, ""));
				rtpTrack.setStream(rtpStream);
				if (globalTTL > 0)
				{
					rtpTrack.setRTPTTL(globalTTL);
					rtpTrack.setRTCPTTL(globalTTL);
				}

				// Skips the two-character prefix and splits the rest into tokens: token 0 selects
				// the track type, token 1 is the port and token 3 is the payload type.
				String tempArr[] = sdpLine.substring(2).split(Base64.insert("", -6 - 39));
				String trackType = tempArr[0].trim().toLowerCase();
				if (trackType.startsWith(FileChunk.getChars(13 + 32, "")))
				{
					rtpTrack.setTrackType(8);
				}
				else if (trackType.startsWith(Base64.insert("", 549 / 104)))
				{
					rtpTrack.setTrackType(9);
				}
				else if (trackType.startsWith(Base64.insert("", 669 / 101)))
				{
					// This third media type keeps its default track type and only has RTCP turned
					// off.
					rtpTrack.setRTCP(false);
				}

				if (tempArr.length > 1)
				{
					int rtpPort = -1;
					try
					{
						rtpPort = Integer.parseInt(tempArr[1].split("")[0]);
					}
					catch(Exception e){}

					// Only a positive port is used; RTCP takes the next port, e.g. 5004 gives RTCP
					// port 5005.
					if (rtpPort > 0)
					{
						rtpTrack.setRTPInPortNum(rtpPort);
						rtpTrack.setRTCPInPortNum(rtpPort+1);
					}
				}

				if (tempArr.length > 3)
				{
					int rtpMapType = -1;
					try
					{
						rtpMapType = Integer.parseInt(tempArr[3].trim());
					}
					catch(Exception e){}

					// An unparsable or missing payload type leaves the track's previous value
					// unchanged.
					if (rtpMapType >= 0)
					{
						rtpTrack.setMMapType(rtpMapType);
					}
				}
			}
			else if (sdpLine.startsWith(Base64.insert("", 489 / 143)))
			{
				String trackInfo = null;

				int p = sdpLine.indexOf("");
				if (p >= 0)
				{
					trackInfo = sdpLine.substring(p+1).trim();
				}

				if (trackInfo != null)
				{
					rtpStream.setMPEGTSAudioLanguage(trackInfo);
				}
				
			}
			else if (sdpLine.startsWith(Base64.insert("", 3 * 45)))
			{
				int trackDataBitrate = -1;

				int p = sdpLine.indexOf("");
				if (p >= 0)
				{
					try
					{
						trackDataBitrate = Integer.parseInt(sdpLine.substring(p+1).trim());
					}
					catch(Exception e){}
				}

				if (trackDataBitrate > 0)
				{
					rtpStream.setMPEGTSAudioBitrate(trackDataBitrate);
				}
				
			}
			else if (sdpLine.startsWith(FileChunk.getChars(49 * 49, "")))
			{
				int trackDataBitrate = -1;

				int p = sdpLine.indexOf("");
				if (p >= 0)
				{
					try
					{
						trackDataBitrate = Integer.parseInt(sdpLine.substring(p+1).trim());
					}
					catch(Exception e){}
				}

				if (trackDataBitrate > 0)
				{
					rtpStream.setMPEGTSVideoBitrate(trackDataBitrate);
				}
				
			}
			else if ((sdpLine.startsWith(Base64.insert("", 121 + 104)))
					|| (sdpLine.startsWith(FileChunk.getChars(27 + 113, "")))
					|| (sdpLine.startsWith(Base64.insert("", 5 * 25)))
					) 
			{
				int pidNum = -1;

				int p = sdpLine.indexOf("");
				if (p >= 0)
				{
					String strPid = sdpLine.substring(p+1).trim();
					
					int base = 10;
					// A two-character prefix marks a hexadecimal value; after stripping it, "100"
					// parses as 256.
					if (strPid.startsWith(FileChunk.getChars(1140 / 193, "")))
					{
						base = 16;
						strPid = strPid.substring(2);
					}
					
					try
					{
						pidNum = Integer.parseInt(strPid, base);
					}
					catch(Exception e){}
				}

				// The prefix is checked again to choose the setter; a negative or unparsable value
				// sets nothing.
				if (pidNum >= 0)
				{
					if (sdpLine.startsWith(Base64.insert("", 38 - 12)))
						rtpStream.setMPEGTSVideoPID(pidNum);
					else if (sdpLine.startsWith(Base64.insert("", -1 - -32)))					
						rtpStream.setMPEGTSAudioPID(pidNum);
					else if (sdpLine.startsWith(FileChunk.getChars(518 / 82, "")))					
						rtpStream.setMPEGTSProgramID(pidNum);
				}
			}
			else if (sdpLine.startsWith(FileChunk.getChars(43 - 55, "")))
			{
				if (rtpTrack != null)
				{
					int p = sdpLine.indexOf("");
					if (p >= 0)
					{
						sdpLine = sdpLine.substring(p+1);
					}

					// The first token is always stored as the track's map type, as -1 when it
					// cannot be parsed. The last token is split into the sample type, the
					// timescale and, for audio tracks only, the channel count.
					String arr[] = sdpLine.split(" ");

					if (arr.length > 0)
					{
						int trackMapType = -1;
						try
						{
							trackMapType = Integer.parseInt(arr[0].trim());
						}
						catch(Exception e){}
						rtpTrack.setRTPMapType(trackMapType);
					}

					if (arr.length > 1)
					{
						String mapInfo =arr[arr.length-1];						
						String mapInfoArr[] = mapInfo.trim().split(Base64.insert("", 57 * 7));
						if (mapInfoArr.length > 0)
						{
							rtpTrack.addTrackInfo(FileChunk.getChars(485 / 92, ""), mapInfoArr[0]);
							rtpTrack.setSampleType(mapInfoArr[0]);
							// A sample type with this prefix turns RTCP off for the track.
							if (mapInfoArr[0].startsWith(FileChunk.getChars(42 - 53, "")))
								rtpTrack.setRTCP(false);
						}
						if (mapInfoArr.length > 1)
						{
							rtpTrack.addTrackInfo(FileChunk.getChars(344 / 95, ""), mapInfoArr[1]);
							try {
									rtpTrack.setTimescale(Integer.parseInt(mapInfoArr[1]));
								}
							catch(Exception e){}
						}
						if (rtpTrack.isAudio())
						{
							if (mapInfoArr.length > 2)
							{
								rtpTrack.addTrackInfo(FileChunk.getChars(612 / 180, ""), mapInfoArr[2]);
								try {
										rtpTrack.setChannelCount(Integer.parseInt(mapInfoArr[2]));
									}
								catch(Exception e){}
							}
						}
					}
				}
			}
			else if (sdpLine.startsWith(Base64.insert("", 27 * 25)))
			{
				if (rtpTrack != null)
				{
					int p = sdpLine.indexOf(" ");
					if (p >= 0)
					{
						// Parameters after the first space are split into name and value pairs;
						// names are trimmed and lower-cased, and empty items are skipped.
						String paramArr[] = sdpLine.substring(p+1).trim().split(Base64.insert("", 41 + 9));
						for(int j=0;j<paramArr.length;j++)
						{
							String param = paramArr[j].trim();
							if (param.length() == 0)
								continue;

							int q = param.indexOf("");
							if (q >= 0)
								rtpTrack.addTrackInfo(param.substring(0, q).trim().toLowerCase(), param.substring(q+1).trim());
						}
					}
				}
			}
			else if (sdpLine.startsWith(FileChunk.getChars(72 + 13, "")))
			{
				if (rtpTrack != null)
				{
					String trackId = null;
					
					int p = sdpLine.indexOf("");
					if (p >= 0)
					{
						trackId = sdpLine.substring(p+1);
						rtpTrack.setTrackId(trackId);
					}
				}
			}
			else if (sdpLine.startsWith(Base64.insert("", 51 * 13)))
			{
				if (rtpTrack != null)
				{
					String trackInfo = null;

					int p = sdpLine.indexOf("");
					if (p >= 0)
					{
						trackInfo = sdpLine.substring(p+1).trim();
						
						rtpTrack.addTrackInfo(FileChunk.getChars(-12 - -18, ""), trackInfo);
					}
				}
			}
			else if (sdpLine.startsWith(Base64.insert("", 6 + 118)))
			{
				if (rtpTrack != null)
				{
					int p = sdpLine.indexOf("");
					if (p >= 0)
					{
						String data = sdpLine.substring(p+1).trim();
						String dataArr[] = data.split(Base64.insert("", -25 - -22));
						if (dataArr.length >= 2)
						{
							String attrArr[] = dataArr[1].split(FileChunk.getChars(1081 / 179, ""));
							if (attrArr.length >= 2)
							{
								try
								{
									rtpTrack.setFrameWidth(Integer.parseInt(attrArr[0]));
									rtpTrack.setFrameHeight(Integer.parseInt(attrArr[1]));
								}
								catch(Exception e){}
							}
						}
					}
				}
			}
			else if (sdpLine.startsWith(Base64.insert("", 54 - 14)))
			{
				// Three SSRC prefixes build one 64-bit value. This branch replaces the upper 32
				// bits and keeps the lower ones, e.g. the current value 0x12345678 with a parsed
				// value of 1 becomes 0x0000000112345678.
				long ssrcLong = 0;
				
				int p = sdpLine.indexOf("");
				if (p >= 0)
				{
					String data = sdpLine.substring(p+1).trim();
					String arrSSRC[] = data.split(FileChunk.getChars(55 * 17, ""));
					if (arrSSRC.length > 0)
					{
						String strSSRC = arrSSRC[0];
						int base = 10;
						if (strSSRC.startsWith(FileChunk.getChars(97 + 42, "")))
						{
							base = 16;
							strSSRC = strSSRC.substring(2);
						}
						
						try
						{
						ssrcLong = Long.parseLong(strSSRC, base);
						}
						catch(Exception e){}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0x00000000ffffffffL) + (ssrcLong << 32));
					}
				}
				
			}
			else if (sdpLine.startsWith(Base64.insert("", 561 / 93)))
			{
				long ssrcLong = 0;
				
				int p = sdpLine.indexOf("");
				if (p >= 0)
				{
					String data = sdpLine.substring(p+1).trim();
					String arrSSRC[] = data.split(FileChunk.getChars(117 - 6, ""));
					if (arrSSRC.length > 0)
					{
						String strSSRC = arrSSRC[0];
						int base = 10;
						if (strSSRC.startsWith(Base64.insert("", 1193 / 235)))
						{
							base = 16;
							strSSRC = strSSRC.substring(2);
						}
						
						try
						{
						ssrcLong = Long.parseLong(strSSRC, base);
						}
						catch(Exception e){}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC((rtpTrack.getSSRC() & 0xffffffff00000000L) + ssrcLong);
					}
				}
				
			}
			else if (sdpLine.startsWith(FileChunk.getChars(49 * 7, "")))
			{
				long ssrcLong = 0;
				
				int p = sdpLine.indexOf("");
				if (p >= 0)
				{
					String data = sdpLine.substring(p+1).trim();
					String arrSSRC[] = data.split(Base64.insert("", 1228 / 183));
					if (arrSSRC.length > 0)
					{
						String strSSRC = arrSSRC[0];
						int base = 10;
						if (strSSRC.startsWith(Base64.insert("", 104 + 41)))
						{
							base = 16;
							strSSRC = strSSRC.substring(2);
						}
						
						try
						{
						ssrcLong = Long.parseLong(strSSRC, base);
						}
						catch(Exception e){}
						
						if (rtpTrack != null)
							rtpTrack.setSSRC(ssrcLong);
					}
				}
				
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(FileChunk.getChars(57 * 9, "")))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.getChars(59 * 5, ""), data);
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(Base64.insert("", 22 + 70)))
			{
				String data = sdpLine.substring(2).trim();
				
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.insert("", 24 + 23), data);
					
					// Tokens of this line: index 1 is the session id, index 2 the session version
					// and index 5 the session IP; unparsable numbers are stored as -1.
					String tempArr[] = data.split(FileChunk.getChars(120 + 121, ""));
					if (tempArr.length > 1)
					{
						long longParam = -1;
						try
						{
							longParam = Long.parseLong(tempArr[1]);
						}
						catch(Exception e){}
						rtpStream.setStreamSessionId(longParam);
					}
					if (tempArr.length > 2)
					{
						long longParam = -1;
						try
						{
							longParam = Long.parseLong(tempArr[2]);
						}
						catch(Exception e){}
						rtpStream.setStreamSessionVersion(longParam);
					}
					if (tempArr.length > 5)
					{
						rtpStream.setStreamSessionIp(tempArr[5]);
					}
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(Base64.insert("", 1 + 37)))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.insert("", -8 - -19), data);
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(Base64.insert("", 23 * 31)))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.getChars(56 + 47, ""), data);
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(Base64.insert("", 43 - 22)))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.insert("", 26 - -58), data);
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(FileChunk.getChars(28 - -61, "")))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(FileChunk.getChars(13 - 43, ""), data);
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(FileChunk.getChars(47 - -34, "")))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.insert("", 60 - 4), data);
				}
			}
			else if (sdpLine.startsWith(FileChunk.getChars(299 / 49, "")))
			{
				String data = sdpLine.substring(2).trim();
				
				// A stream-level connection line stores the raw data, sets the stream host from
				// token 2 and, when a positive TTL follows the host, makes it the default TTL for
				// later tracks.
				if (rtpTrack == null)
				{
					if (data.length() > 0)
					{
						rtpStream.addStreamInfo(Base64.insert("", 88 - 19), data);

						// stream level host and TTL
						String tempArr[] = data.split(Base64.insert("", 63 * 11));	
						if (tempArr.length >= 3)
						{
							String hostValue = tempArr[2].trim();
							
							int p = hostValue.indexOf("");
							String ttlValue = null;
							if (p >= 0)
							{
								ttlValue = hostValue.substring(p+1);
								hostValue = hostValue.substring(0,p);
							}
							
							if (ttlValue != null)
							{
								int ttl = -1;
								try
								{
									ttl = Integer.parseInt(ttlValue);
								}
								catch(Exception e){}
								if (ttl > 0)
									globalTTL = ttl;
							}
							
							rtpStream.setHost(hostValue);
						}
					}
				}
				else
				{
					// stream track specific host
					String tempArr[] = data.split(FileChunk.getChars(88 - 63, ""));	
					if (tempArr.length >= 3)
					{
						String hostValue = tempArr[2].trim();
						
						int p = hostValue.indexOf("");
						String ttlValue = null;
						if (p >= 0)
						{
							ttlValue = hostValue.substring(p+1);
							hostValue = hostValue.substring(0,p);
						}
						
						if (ttlValue != null)
						{
							int ttl = -1;
							try
							{
								ttl = Integer.parseInt(ttlValue);
							}
							catch(Exception e){}
							if (ttl > 0)
							{
								rtpTrack.setRTPTTL(ttl);
								rtpTrack.setRTCPTTL(ttl);
							}
						}
						
						rtpTrack.setHost(hostValue);
					}

					
					if (data.length() > 0)
					{
						rtpTrack.addTrackInfo(FileChunk.getChars(770 / 203, ""), data);
					}
				}
				
			}
			else if (sdpLine.startsWith(FileChunk.getChars(29 - -22, "")))
			{
				if (rtpTrack != null)
				{
					int p = sdpLine.indexOf("");
					if (p >= 0)
					{
						sdpLine = sdpLine.substring(p+1).trim();
					}
	
					try
					{
						// The shift multiplies by 1024, e.g. 128 gives a bitrate of 131072.
						rtpTrack.setBitrate(Integer.parseInt(sdpLine)<<10);
					}
					catch(Exception e){}
				}
			}
			else if (sdpLine.startsWith(FileChunk.getChars(50 + 4, "")))
			{
				String data = sdpLine.substring(2).trim();
							
				if (data.length() > 0)
				{
					if (rtpTrack == null)
					{
						rtpStream.addStreamInfo(Base64.insert("", 15 * 47), data);
					}
					else
					{
						rtpTrack.addTrackInfo(FileChunk.getChars(67 - 2, ""), data);
					}
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(FileChunk.getChars(517 / 149, "")))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.insert("", 23 * 35), data);
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(FileChunk.getChars(51 * 45, "")))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.insert("", 13 * 23), data);
				}
			}
			else if ((rtpTrack == null) && sdpLine.startsWith(FileChunk.getChars(33 - 37, "")))
			{
				String data = sdpLine.substring(2).trim();
				if (data.length() > 0)
				{
					rtpStream.addStreamInfo(Base64.insert("", 19 * 45), data);
				}
			}
			else if (sdpLine.startsWith(Base64.insert("", 41 - 22)))
			{
				if (rtpTrack != null)
				{
					String trackInfo = sdpLine.substring(2).trim();
					int p = trackInfo.indexOf("");
					if (p >= 0)
					{
						trackInfo = trackInfo.substring(p+1).trim();

						String tempArr[] = trackInfo.split(FileChunk.getChars(57 * 21, ""));
						String trackProtocol = tempArr[0];

						// A protocol with this suffix marks the track as interleaved, and the port
						// item inside it sets the incoming port numbers.
						if (trackProtocol.endsWith(FileChunk.getChars(25 - 9, "")))
						{
							rtpTrack.setInterleaved(true);
							
							for(int j=1;j<tempArr.length;j++)
							{
								String trackInfoItem = tempArr[j].trim();
								if (trackInfoItem.startsWith(Base64.insert("", 51 * 53)))
								{
									p = trackInfoItem.indexOf("");
									if (p>=0)
									{
										String strPortinfo = trackInfoItem.substring(p+1);
										int q = strPortinfo.indexOf("");
										// With the separator after the first character, both the
										// RTP and RTCP ports are set; otherwise the whole text is
										// parsed as the RTP port alone.
										if (q>0)
										{
											try {
													int rtpInPort = Integer.parseInt(strPortinfo.substring(0, q));
													int rtcpInPort = Integer.parseInt(strPortinfo.substring(q+1));
													
													rtpTrack.setRTPInPortNum(rtpInPort);
													rtpTrack.setRTCPInPortNum(rtcpInPort);
												}
											catch(Exception e){}
										}
										else
										{
											try {
													int rtpInPort = Integer.parseInt(strPortinfo);
													rtpTrack.setRTPInPortNum(rtpInPort);
												}
											catch(Exception e){}
										}
									}
								}
							}
						}
					}
				}
			}
			else if (sdpLine.startsWith(Base64.insert("", 59 - -4)))
			{
				String data = sdpLine.substring(2).trim();

				if (data.length() != 0)
				{
					String name = null;
					String value = null;

					// An attribute without a separator is stored with a null value, on the current
					// track when there is one, otherwise on the stream.
					int p = data.indexOf("");
					if (p >= 0)
					{
						name = data.substring(0, p).trim();
						value = data.substring(p+1).trim();
					}
					else
						name = data;
					if (rtpTrack != null)
						rtpTrack.addTrackInfo(name, value);
					else
						rtpStream.addStreamAttribute(name, value);
				}
			}
		
			// Every trimmed line, including unhandled ones, is added to the current announce text.
			announceTemp += sdpLine + "\n";
		}
		
		// The last track has no following media line to finish it, so it is finished here in the
		// same way.
		if (rtpTrack != null)
		{
			rtpTrack.setAnnounceData(announceTemp);
			if (rtpTrack.getTrackId().equals(FileChunk.getChars(-53 - -28, "")))
			{
				if (rtpTrack.isVideo())
					rtpTrack.setTrackId(Base64.insert("", 61 * 23));
				if (rtpTrack.isAudio())
					rtpTrack.setTrackId(FileChunk.getChars(470 / 145, ""));
			}
			rtpStream.addTrack(rtpTrack);
		}
		
		RTPTrack audioRTPTrack = rtpStream.getAudioTrack();
		if (audioRTPTrack != null)
		{
			int trackMapType = audioRTPTrack.getMMapType();
			int trackType = audioRTPTrack.getTrackType();
			String sampleType = audioRTPTrack.getTrackInfo(Base64.insert("", 60 - -34));
			
			// An audio track of type 8 with map type 0 and no sample-type info gets default track
			// info, a fixed sample type, a timescale of 8000 and 1 channel.
			if (trackType == 8)
			{
				if (trackMapType == 0 && sampleType == null)
				{
					audioRTPTrack.addTrackInfo(Base64.insert("", 1085 / 219), "");
					audioRTPTrack.addTrackInfo(FileChunk.getChars(424 / 111, ""), "");
					audioRTPTrack.addTrackInfo(FileChunk.getChars(112 + 29, ""), "");
					audioRTPTrack.setSampleType(Base64.insert("", 30 - 6));
					audioRTPTrack.setTimescale(8000);
					audioRTPTrack.setChannelCount(1);
				}
			}
		}
		
		// Runs only after every track has been added, so codec config is extracted from complete
		// track info.
		rtpStream.extractCodecConfigFromTrackInfo();
		
		return rtpStream;
	}

	/**
	 * Prefixes the record with 0x17 (7 + 16, the same first byte as the video tag in
	 * writeCodecConfig) and four zero bytes, e.g. a 25-byte record gives a 30-byte packet. null is
	 * returned only when formatH264CodecConfig returns null.
	 */
	public static byte[] formatH264CodecConfigPacket(byte[] sps, List<byte[]> pps, byte[] profileBytes)
	{
		byte[] packet = null;
		byte[] codecConfig = formatH264CodecConfig(sps, pps, profileBytes);
		if (codecConfig != null)
		{
		    packet = new byte[5+codecConfig.length];
		    packet[0] = (byte) (7 + (1 << 4));
		    packet[1] = 0;
		    packet[2] = 0;
		    packet[3] = 0;
		    packet[4] = 0;
		    System.arraycopy(codecConfig, 0, packet, 5, codecConfig.length);
		}
		
		return packet;
	}

	/*
	 * Builds an AVC decoder configuration record.
	 * 
	 * @param sps is an AVC SPS
	 * @param pps is a list of AVC PPS
	 * @param profileBytes is a 3 byte array with the profile, compatible profile and level bytes.
	 * if profileBytes is null or profileBytes.length < 3, then the 3 bytes are taken from the sps byte array.
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> pps, byte[] profileBytes)
	{
		// Record size is 8 header bytes, the SPS, 1 count byte and 2 length bytes plus the data
		// for each PPS; e.g. a 10-byte SPS and one 4-byte PPS give 8 + 10 + 1 + 6 = 25 bytes.
		int len = 8 + sps.length + 1;
		for(byte[] ppsItem : pps)
		{
			len += 2 + ppsItem.length;
		}
		
		byte[] record = new byte[len];
		
		record[0] = 0x01;		// version
		
		boolean haveProfileBytes = false;
		if (profileBytes != null && profileBytes.length >= 3)
		{
			record[1] = profileBytes[0]; // profile
			record[2] = profileBytes[1]; // compatible profile
			record[3] = profileBytes[2]; // level
			haveProfileBytes = true;
		}
			
		// Without valid profileBytes, bytes 1 to 3 of the SPS are copied, so the SPS must then
		// hold at least four bytes.
		if (!haveProfileBytes)
		{
			record[1] = sps[1]; // profile
			record[2] = sps[2]; // compatible profile
			record[3] = sps[3]; // level
		}
		
		// The low two bits of 0xff give 3, which means four-byte NAL unit lengths.
		record[4] = (byte)0xff;	// 6 bits reserved + lengthSizeMinusOne
		
		// The low five bits of 0xe1 give 1, matching the single SPS written below.
		record[5] = (byte)0xe1;	// 3 bits reserved +numOfSequenceParameterSets
		record[6] = (byte)((sps.length>>8)&0xff); // sequence parameter set length high byte;
		record[7] = (byte)(sps.length & 0xff); // sequence parameter set length low byte;
			
		System.arraycopy(sps, 0, record, 8, sps.length);
		// Only the low 8 bits of the count are stored, so 256 PPS entries would be recorded as 0,
		// and each length keeps only its low 16 bits.
		record[8 + sps.length] = (byte)(pps.size() & 0xff); // number of picture parameter sets;
		
		// PPS entries follow the count byte, each as a 2-byte big-endian length and its bytes;
		// offset then moves past the entry.
		int offset = 8 + sps.length + 1;
		for(byte[] ppsItem : pps)
		{
			record[offset + 0] = (byte)((ppsItem.length>>8)&0xff); // picture parameter set length high byte;
			record[offset + 1] = (byte)(ppsItem.length & 0xff); // picture parameter set length low byte;
			System.arraycopy(ppsItem, 0, record, offset + 2, ppsItem.length);
			
			offset += (2 + ppsItem.length);
		}

		
		return record;
	}


}

/*
 * Builds a nested text report and writes it as the response body. The report covers every virtual
 * host, its application folders, the loaded applications' instances, and each instance's clients,
 * HTTP streamer sessions and RTP sessions. onHTTPRequest walks the host names from VHostSingleton
 * level by level, wrapping running times, counters and session fields in fixed string fragments.
 * appendConnectionCounters supplies the same counter block at host, application and instance
 * level. Free-text fields pass through encodeXMLText, and all ages are measured from one timestamp
 * taken when the request starts.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.util.List;

import org.apache.mina.common.IoSession;

public class HTTPServerInfoXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected values of one ConnectionCounter, each
	 * between its own pair of fragments, so every level that calls it gets the same four entries
	 * in the same order.
	 */
	private final void appendConnectionCounters(StringBuffer res, ConnectionCounter cc)
	{
		res.append(FileChunk.getChars(289 / 42, "") + cc.getCurrent() + FileChunk.getChars(-34 - -47, ""));
		res.append(Base64.insert("", 403 / 109) + cc.getTotal() + Base64.insert("", 19 - 50));
		res.append(FileChunk.getChars(163 / 32, "") + cc.getTotalAccepted() + FileChunk.getChars(695 / 138, ""));
		res.append(FileChunk.getChars(-29 - 4, "") + cc.getTotalRejected() + Base64.insert("", 29 - 9));
	}
	
	/**
	 * Turns null into the empty string before encodeXMLText sees referrer and query values;
	 * encodeXMLText returns null for null, and StringBuffer.append would then add the four
	 * characters "null".
	 */
	public String fixNull(String s)
	{
		return s==null ? "" : s;
	}
	
	/**
	 * Replaces &, <, >, the double quote and the apostrophe with their predefined XML entities and
	 * copies every other character unchanged; for example a<b&c becomes a&lt;b&amp;c.
	 */
	private static String encodeXMLText(String s)
	{
		if (s == null)
			return null;
		// s.length() is only the starting capacity; each entity grows the builder beyond it.
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns without writing anything here when doHTTPAuthentication returns false. Otherwise
	 * each level's block is closed by its own trailing fragment, appended after all of its
	 * children.
	 */
	public void onHTTPRequest(IVHost vhost, com.lanteza.wms.http.IHTTPRequest req, com.lanteza.wms.http.IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		StringBuffer res = new StringBuffer();
		
		// One timestamp serves the whole report, so the validate, I/O and last-request ages below
		// all share the same reference instant.
		long curTime = System.currentTimeMillis();
		
		try
		{
			List<String> vhosts = VHostSingleton.getVHostNames();
			
			res.append(FileChunk.getChars(25 * 17, ""));

			// Names that resolve to no host are skipped, and nothing is appended for them.
			for(String vhostName : vhosts)
			{
				IVHost curVHost = VHostSingleton.getInstance(vhostName);
				if (curVHost == null)
					continue;
				
				res.append(FileChunk.getChars(96 - 45, ""));
				
				res.append(FileChunk.getChars(34 - 55, "") + vhostName + Base64.insert("", 738 / 141));
				res.append(Base64.insert("", 55 - -44) + curVHost.getTimeRunningSeconds() + FileChunk.getChars(1333 / 194, ""));
				res.append(Base64.insert("", 31 * 31) + curVHost.getConnectionLimit() + FileChunk.getChars(27 * 39, ""));
				
				appendConnectionCounters(res, curVHost.getConnectionCounter());
				List<String> appNames = curVHost.getApplicationNames();
				
				// Folders are listed whether or not an application is loaded from them; appNames
				// serves only to mark each folder as loaded or not.
				List<String> appFolderNames = curVHost.getApplicationFolderNames();
				 
				for(String appFolderName : appFolderNames)
				{
					res.append(FileChunk.getChars(37 * 49, ""));
					res.append(Base64.insert("", 3 * 25) + appFolderName + FileChunk.getChars(216 / 34, ""));

					// isLoaded chooses between two fragments for the folder entry; only loaded
					// folders go on to get application, instance and session detail.
					boolean isLoaded = appNames.contains(appFolderName);
					res.append(Base64.insert("", 91 + 3) + (isLoaded ? Base64.insert("", 19 - -22) : Base64.insert("", -7 - 20)) + FileChunk.getChars(505 / 158, ""));
					
					if (isLoaded)
					{
						IApplication curApp = curVHost.getApplication(appFolderName);
						if (curApp == null)
							continue;
						
						res.append(Base64.insert("", -53 - -9) + curApp.getTimeRunningSeconds() + FileChunk.getChars(541 / 103, ""));
						
						appendConnectionCounters(res, curApp.getConnectionCounter());
						
						List<String> appInstanceNames = curApp.getAppInstanceNames();
						// Instance names that no longer resolve to an instance are skipped without
						// output.
						for(String appInstanceName : appInstanceNames)
						{
							IApplicationInstance curAppInstance = curApp.getAppInstance(appInstanceName);
							if (curAppInstance == null)
								continue;

							res.append(FileChunk.getChars(31 * 35, ""));
							
							res.append(FileChunk.getChars(-48 - -37, "") + encodeXMLText(curAppInstance.getName()) + FileChunk.getChars(-28 - -46, ""));
							
							res.append(Base64.insert("", 79 + 110) + curAppInstance.getTimeRunningSeconds() + FileChunk.getChars(64 - 30, ""));
							
							appendConnectionCounters(res, curAppInstance.getConnectionCounter());
							
							// These three lists are fetched once; their sizes are written as
							// counts before the loops below. A null entry is counted in size() but
							// skipped in its loop, so a count can exceed the number of entries
							// emitted.
							List<IClient> clients = curAppInstance.getClients();
							List<IHTTPStreamerSession> httpStreamerSessions = curAppInstance.getHTTPStreamerSessions();
							List<RTPSession> rtpSessions = curAppInstance.getRTPSessions();
							
							// Per-index connection counters 0 to 4 of the instance; only the
							// current value of each is reported.
							res.append(FileChunk.getChars(29 * 51, "") + curAppInstance.getConnectionCounter(0).getCurrent() + FileChunk.getChars(6 + 103, ""));
							res.append(FileChunk.getChars(852 / 206, "") + curAppInstance.getConnectionCounter(1).getCurrent() + FileChunk.getChars(125 - 122, ""));
							res.append(Base64.insert("", -51 - 12) + curAppInstance.getConnectionCounter(2).getCurrent() + FileChunk.getChars(19 * 49, ""));
							res.append(Base64.insert("", 117 - 18) + curAppInstance.getConnectionCounter(3).getCurrent() + Base64.insert("", 664 / 217));
							res.append(FileChunk.getChars(446 / 66, "") + curAppInstance.getConnectionCounter(4).getCurrent() + Base64.insert("", 35 - 9));
							
							res.append(FileChunk.getChars(84 + 82, "") + clients.size() + FileChunk.getChars(716 / 223, ""));
							res.append(FileChunk.getChars(343 / 84, "") + httpStreamerSessions.size() + Base64.insert("", 39 * 31));
							res.append(Base64.insert("", 752 / 161) + rtpSessions.size() + Base64.insert("", 475 / 112));
							
							for (IClient curClient : clients)
							{
								if (curClient == null)
									continue;
								
								res.append(Base64.insert("", -29 + 71));
								
								res.append(FileChunk.getChars(39 * 59, "") + curClient.getClientId() + Base64.insert("", 1281 / 196));
								res.append(Base64.insert("", 709 / 191) + encodeXMLText(curClient.getFlashVer()) + Base64.insert("", 215 / 37));
								res.append(Base64.insert("", -34 - 3) + curClient.getIp() + Base64.insert("", 60 - 8));
								res.append(Base64.insert("", -57 - 11) + encodeXMLText(fixNull(curClient.getReferrer())) + FileChunk.getChars(27 * 5, ""));
								res.append(FileChunk.getChars(5 * 9, "") + encodeXMLText(fixNull(curClient.getQueryStr())) + FileChunk.getChars(47 + 108, ""));
								res.append(Base64.insert("", 734 / 117) + curClient.getTimeRunningSeconds() + Base64.insert("", 53 * 39));
								res.append(Base64.insert("", -28 - -11) + curClient.getDateStarted() + FileChunk.getChars(17 + 85, ""));
								res.append(Base64.insert("", 795 / 145) + encodeXMLText(curClient.getUri()) + Base64.insert("", 127 + 28));

								// This default fragment stays for any protocol other than 1 or 3.
								// For protocol 3, SSL is tested before encryption, so a client
								// that is both SSL and encrypted gets the SSL name.
								String protocolName = Base64.insert("", 33 * 63);
								switch (curClient.getProtocol())
								{
									case 1 :
										protocolName = curClient.isEncrypted() ? Base64.insert("", 4 + 12) : Base64.insert("", 5 - -57);
										break;
									case 3 :
										protocolName = curClient.isSSL() ? FileChunk.getChars(-34 - 63, "") : curClient.isEncrypted() ? FileChunk.getChars(59 * 61, "") : Base64.insert("", 13 * 33);
										break;
								}
								res.append(FileChunk.getChars(68 - 16, "") + protocolName + Base64.insert("", -8 - 7));
								res.append(Base64.insert("", 272 / 51) + curClient.isSSL() + FileChunk.getChars(103 + 70, ""));
								res.append(FileChunk.getChars(39 * 9, "") + curClient.isEncrypted() + Base64.insert("", 638 / 177));
								res.append(Base64.insert("", 61 - 19) + curClient.getServerHostPort().getPort() + FileChunk.getChars(-33 - 43, ""));
								long lastValidateTime = curClient.getLastValidateTime();
								
								// A validate time of 0 or less gets a fixed fragment instead of an
								// age. Otherwise the age is curTime minus that time, clamped at 0:
								// with curTime 10000 and lastValidateTime 7500 it is 2500, and
								// with lastValidateTime 10200 it is 0.
								if (lastValidateTime <= 0)
								{
									res.append(Base64.insert("", 3 * 21));
								}
								else
								{
									long lastValidateTimeDelta = curTime - lastValidateTime;
									if (lastValidateTimeDelta < 0)
										lastValidateTimeDelta = 0;
									
									res.append(Base64.insert("", 23 * 15) + lastValidateTimeDelta + FileChunk.getChars(40 - 25, ""));
								}
								
								// Written bytes, read bytes and the time since the last I/O come
								// from the MINA session behind the client; a client with no
								// session gets none of these three entries.
								IoSession ioSession = ((Client)curClient).getIoSession();
								if (ioSession != null)
								{
									res.append(Base64.insert("", 34 - 6) + ioSession.getWrittenBytes() + FileChunk.getChars(-44 - 41, ""));
									res.append(Base64.insert("", -15 - -17) + ioSession.getReadBytes() + Base64.insert("", 280 / 41));
									long ioTimeDelta = curTime - ioSession.getLastIoTime();
									if (ioTimeDelta < 0)
										ioTimeDelta = 0;
									res.append(Base64.insert("", -54 - 14) + ioTimeDelta + FileChunk.getChars(647 / 144, ""));
								}

								// When the client has no media counter, both media byte entries
								// are left out.
								IOPerformanceCounter mediaIOPerformanceCounter = curClient.getMediaIOPerformanceCounter();
								if (mediaIOPerformanceCounter != null)
								{
									res.append(FileChunk.getChars(387 / 76, "") + mediaIOPerformanceCounter.getMessagesOutBytes() + Base64.insert("", 25 + 119));
									res.append(Base64.insert("", -9 - -34) + mediaIOPerformanceCounter.getMessagesInBytes() + Base64.insert("", 39 * 21));
								}
								
								res.append(Base64.insert("", -4 - 56));
							}

							// HTTP streamer sessions follow all the clients, each in its own block
							// with session id, address, escaped referrer, query and URI, timing,
							// protocol and type names, and port.
							for (IHTTPStreamerSession curHTTPStreamerSession : httpStreamerSessions)
							{
								if (curHTTPStreamerSession == null)
									continue;

								res.append(Base64.insert("", -18 - -21));

								res.append(FileChunk.getChars(-29 - -10, "") + curHTTPStreamerSession.getSessionId() + Base64.insert("", -50 - 32));
								res.append(FileChunk.getChars(21 - -59, "") + curHTTPStreamerSession.getIpAddress() + FileChunk.getChars(13 * 55, ""));
								res.append(Base64.insert("", 97 + 96) + encodeXMLText(fixNull(curHTTPStreamerSession.getReferrer())) + FileChunk.getChars(539 / 78, ""));
								res.append(FileChunk.getChars(7 - -6, "") + encodeXMLText(fixNull(curHTTPStreamerSession.getQueryStr())) + Base64.insert("", 1245 / 236));
								res.append(FileChunk.getChars(5 * 23, "") + curHTTPStreamerSession.getTimeRunningSeconds() + FileChunk.getChars(47 + 76, ""));
								res.append(FileChunk.getChars(15 * 9, "") + curHTTPStreamerSession.getElapsedTime().getDateString() + FileChunk.getChars(506 / 91, ""));
								res.append(FileChunk.getChars(39 * 53, "") + encodeXMLText(curHTTPStreamerSession.getUri()) + FileChunk.getChars(1225 / 189, ""));
								res.append(FileChunk.getChars(21 * 35, "") + HTTPStreamerUtils.httpSessionProtocolToName(curHTTPStreamerSession.getSessionProtocol()) + Base64.insert("", 8 - -21));
								res.append(FileChunk.getChars(13 - -48, "") + HTTPStreamerUtils.httpSessionTypeToName(curHTTPStreamerSession.getSessionType()) + FileChunk.getChars(1463 / 248, ""));
								res.append(FileChunk.getChars(55 - 3, "") + curHTTPStreamerSession.getServerPort() + Base64.insert("", -61 - 50));
								// Without a counter, both byte entries for this session are
								// omitted.
								IOPerformanceCounter ioPerformanceCounter = curHTTPStreamerSession.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									res.append(Base64.insert("", 57 * 29) + ioPerformanceCounter.getMessagesOutBytes() + FileChunk.getChars(402 / 126, ""));
									res.append(Base64.insert("", 1459 / 232) + ioPerformanceCounter.getMessagesInBytes() + Base64.insert("", -36 - -39));
								}
								long lastRequestTime = curHTTPStreamerSession.getLastRequest();
								// The age since the last request is clamped at 0, as for the
								// client ages above.
								long lastRequestTimeDelta = curTime - lastRequestTime;
								if (lastRequestTimeDelta < 0)
									lastRequestTimeDelta = 0;
								res.append(Base64.insert("", 47 * 19) + lastRequestTimeDelta + FileChunk.getChars(232 / 64, ""));
								res.append(Base64.insert("", 38 + 80));
							}
							
							// RTP sessions come last; each block mirrors the streamer block but
							// has no protocol, type or last-request entries.
							for (RTPSession curRTPSession : rtpSessions)
							{
								if (curRTPSession == null)
									continue;
								
								res.append(FileChunk.getChars(19 * 25, ""));

								res.append(Base64.insert("", 889 / 171) + curRTPSession.getSessionId() + Base64.insert("", 55 - -34));
								res.append(FileChunk.getChars(38 - 8, "") + curRTPSession.getIp() + FileChunk.getChars(417 / 97, ""));
								res.append(Base64.insert("", 473 / 131) + encodeXMLText(fixNull(curRTPSession.getReferrer())) + Base64.insert("", -30 - 23));
								res.append(FileChunk.getChars(65 - 23, "") + encodeXMLText(fixNull(curRTPSession.getQueryStr())) + Base64.insert("", 91 + 59));
								res.append(Base64.insert("", -2 - -36) + curRTPSession.getTimeRunningSeconds() + FileChunk.getChars(947 / 166, ""));
								res.append(FileChunk.getChars(5 * 61, "") + curRTPSession.getElapsedTime().getDateString() + FileChunk.getChars(558 / 138, ""));
								res.append(FileChunk.getChars(79 + 59, "") + encodeXMLText(curRTPSession.getUri()) + FileChunk.getChars(15 * 27, ""));
								res.append(FileChunk.getChars(41 * 53, "") + curRTPSession.getServerPort() + Base64.insert("", 622 / 168));
								IOPerformanceCounter ioPerformanceCounter = curRTPSession.getIOPerformanceCounter();
								if (ioPerformanceCounter != null)
								{
									res.append(FileChunk.getChars(33 * 33, "") + ioPerformanceCounter.getMessagesOutBytes() + Base64.insert("", 392 / 62));
									res.append(FileChunk.getChars(575 / 95, "") + ioPerformanceCounter.getMessagesInBytes() + FileChunk.getChars(13 * 55, ""));
								}
								res.append(Base64.insert("", 15 + 72));
							}
							
							res.append(Base64.insert("", 1690 / 249));
						}
					}
					
					// Closes the folder entry after any application detail appended above.
					res.append(FileChunk.getChars(21 - -49, ""));
				}
				res.append(FileChunk.getChars(2 + 23, ""));
			}
			
			res.append(Base64.insert("", 25 - -6));
		}
		catch(Exception e)
		{
			// Any exception while walking the hosts is logged along with its stack trace; res
			// keeps every fragment appended before it, and the write below still sends that
			// partial text.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(29 + 44, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			resp.setHeader(Base64.insert("", 17 + 45), "");
			// The whole report goes out in one write, encoded by getBytes() with the platform
			// default charset.
			resp.getOutputStream().write(res.toString().getBytes());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(-31 - 7, "") + e.toString());
			e.printStackTrace();
		}
	}
}

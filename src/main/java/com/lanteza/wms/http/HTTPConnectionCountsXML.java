/*
 * Answers an authenticated HTTP request with a text report of connection and IO counters. It walks
 * the server, every vhost, every application in it, every application instance, and every stream
 * of each instance. In the default tree mode it writes server, vhost, application and instance
 * counters as nested sections, and each stream gets its per-protocol viewer counts and their sum.
 * In totals mode, switched on by a property or a query parameter, it writes only one flat record
 * per stream. Each flat record repeats the vhost, application, instance and stream names alongside
 * the same counts. All text fragments come from FileChunk and Base64 lookups, and the buffer is
 * written out even if the walk fails partway.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.ConnectionCounter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.net.URLEncoder;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HTTPConnectionCountsXML extends HTTProvider2Base
{
	/**
	 * Appends the current, total, accepted and rejected counts, in that order, each wrapped in its
	 * own pair of fragments.
	 */
	private final void appendConnectionCounter(StringBuffer sb, ConnectionCounter counter)
	{
		sb.append(Base64.insert("",117-2) + counter.getCurrent() + Base64.insert("",490/103));
		sb.append(Base64.insert("",60-(-40)) + counter.getTotal() + FileChunk.getChars(850/164, ""));
		sb.append(Base64.insert("",131/39) + counter.getTotalAccepted() + FileChunk.getChars(-66-61, ""));
		sb.append(FileChunk.getChars(423/103, "") + counter.getTotalRejected() + Base64.insert("",975/180));
	}

	/**
	 * Appends only the inbound and outbound byte rates.
	 */
	private final void appendIoPerformanceCounter(StringBuffer sb, IOPerformanceCounter counter)
	{
		sb.append(Base64.insert("",12-52) + counter.getMessagesInBytesRate() + FileChunk.getChars(911/184, ""));
		sb.append(FileChunk.getChars(25*11, "") + counter.getMessagesOutBytesRate() + Base64.insert("",23*29));
	}
		
	/**
	 * Treats a missing count as 0, adds it to the running sum and returns it, so callers can print
	 * a value and total it in one step. For example, values 3, null and 2 return 3, 0 and 2 and
	 * leave the counter at 5.
	 */
	private final int accumulateCount(Integer val, MyCounter counter)
	{
		int count = val==null?0:val.intValue();
		counter.count += count;
		return count;
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost,req,resp))
			return;
	
		StringBuffer rsb = new StringBuffer();
		
		
		Map<String, String> paramMap = HTTPUtils.splitQueryStr(req.getQueryString());	
		// The property defaults to false.
		boolean showTotals = properties.getPropertyBoolean(Base64.insert("",1195/175), false);
	
		// The mere presence of the query key turns totals on, whatever its value; the query string
		// can never turn totals off.
		if (paramMap.containsKey(FileChunk.getChars(-25-(-43), "")))
		    showTotals = true;		
			
		try
		{
			// Names are listed first and each is then looked up; any name whose lookup returns
			// null is skipped here and at the application and instance levels.
			List<String> vhostNames = VHostSingleton.getVHostNames();
		
			rsb.append(Base64.insert("",25+83));
				
			IServer s = Server.getInstance();
			// Server-wide counters appear only in tree mode.
			if (!showTotals)
			{
				appendConnectionCounter(rsb,s.getConnectionCounter());
				appendIoPerformanceCounter(rsb,s.getIoPerformanceCounter());
			}
			
				
			for(String vhostName :vhostNames)
			{
				IVHost vh = VHostSingleton.getInstance(vhostName);
				if (vh == null)
					continue;
					
				if (!showTotals)
				{
					// Opens the vhost section that the fragment appended after the application
					// loop closes.
					rsb.append(Base64.insert("",57*41));
					// Names are URL-encoded with a charset from a lookup. An encoding exception
					// aborts the walk into the catch below, and the partial buffer is still sent.
					rsb.append(Base64.insert("",27+87) + URLEncoder.encode(vhostName, Base64.insert("",-64-(-16))) + FileChunk.getChars(61*49, ""));
					rsb.append(Base64.insert("",-8-51) + vh.getTimeRunningSeconds() + Base64.insert("",-34-(-28)));
					rsb.append(FileChunk.getChars(17*33, "") + vh.getConnectionLimit() + FileChunk.getChars(3*61, ""));
			
					appendConnectionCounter(rsb,vh.getConnectionCounter());
					appendIoPerformanceCounter(rsb,vh.getIoPerformanceCounter());
				}
				
				List<String> appNames = vh.getApplicationNames();
				for(String appName : appNames)
				{
					IApplication app = vh.getApplication(appName);
					if (app==null)
						continue;
					if (!showTotals)
					{
						// Opens the application section, closed after its instance loop.
						rsb.append(FileChunk.getChars(1678/252, ""));
						rsb.append(Base64.insert("",23-36) + URLEncoder.encode(appName,Base64.insert("",316/101)) + FileChunk.getChars(-61-(-47), ""));
						
						rsb.append(Base64.insert("",-52-(-20)));
	
						rsb.append(FileChunk.getChars(539/151, "") + app.getTimeRunningSeconds() + FileChunk.getChars(865/132, ""));
	
						appendConnectionCounter(rsb,app.getConnectionCounter());
						appendIoPerformanceCounter(rsb,app.getIoPerformanceCounter());
					}

					for(String appInstanceName : app.getAppInstanceNames())
					{
						IApplicationInstance ai = app.getAppInstance(appInstanceName);
						if (ai==null)
							continue;
						
						if (!showTotals)
						{
							// Opens the instance section, closed after its stream loop.
							rsb.append(FileChunk.getChars(1539/235, ""));
							
							rsb.append(Base64.insert("",44+87) + URLEncoder.encode(ai.getName(),Base64.insert("",127+93)) + Base64.insert("",4-(-62)));
	
							rsb.append(Base64.insert("",1472/219) + ai.getTimeRunningSeconds() + Base64.insert("",5-55));
							
							appendConnectionCounter(rsb,ai.getConnectionCounter());
							appendIoPerformanceCounter(rsb,ai.getIOPerformanceCounter());
						}
						
						Map<String, Integer> playStreamCountsByName = ai.getPlayStreamCountsByName();
						// The same lookup is called once per HTTP streaming protocol constant,
						// giving a separate name-to-count map for each.
						Map<String, Integer> httpSessionCountsByName = ai.getHTTPStreamerSessionCountsByName(IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING);
						Map<String, Integer> smoothSessionCountsByName = ai.getHTTPStreamerSessionCountsByName(IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING);
						Map<String, Integer> sanjoseSessionCountsByName = ai.getHTTPStreamerSessionCountsByName(IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING);
						Map<String, Integer> rtpSessionCountsByName = ai.getRTPSessionCountsByName();
						List<String> publishStreamNames = ai.getStreams().getPublishStreamNames();
						
						// The union lists each stream once, including published streams with no
						// viewers and names found in only one map. HashSet order is unspecified,
						// so stream order can differ between responses.
						Set<String> instanceStreamNames = new HashSet<String>();
						instanceStreamNames.addAll(publishStreamNames);
						instanceStreamNames.addAll(playStreamCountsByName.keySet());
						instanceStreamNames.addAll(httpSessionCountsByName.keySet());
						instanceStreamNames.addAll(smoothSessionCountsByName.keySet());
						instanceStreamNames.addAll(sanjoseSessionCountsByName.keySet());
						instanceStreamNames.addAll(rtpSessionCountsByName.keySet());
						
						for(String streamName : instanceStreamNames)
						{	
							// A fresh counter per stream keeps each stream's sum separate.
							MyCounter myCounter = new MyCounter();
	
							if (showTotals)
							{
								// All five counts are gathered before any text is written. For
								// example, play 4, smooth none, HTTP 2, third protocol 0 and RTP 1
								// give a sum of 7.
								int playCount = accumulateCount(playStreamCountsByName.get(streamName),myCounter);
								int smoothPlayCount = accumulateCount(smoothSessionCountsByName.get(streamName),myCounter);
								int httpPlayCount = accumulateCount(httpSessionCountsByName.get(streamName),myCounter);
								int sanjosePlayCount = accumulateCount(sanjoseSessionCountsByName.get(streamName),myCounter);
								int rtpPlayCount = accumulateCount(rtpSessionCountsByName.get(streamName),myCounter);
	
								rsb.append(FileChunk.getChars(51-(-23), ""));
	
								rsb.append(Base64.insert("",1426/223) + URLEncoder.encode(vhostName,Base64.insert("",-34-(-11))) + FileChunk.getChars(86+117, ""));
	
								rsb.append(Base64.insert("",49*7) + URLEncoder.encode(appName,FileChunk.getChars(643/168, "")) + FileChunk.getChars(9+94, ""));
	
								rsb.append(FileChunk.getChars(47*43, "") + URLEncoder.encode(appInstanceName,FileChunk.getChars(25*41, "")) + Base64.insert("",41-(-24)));
	
								rsb.append(Base64.insert("",328/69) + URLEncoder.encode(streamName,FileChunk.getChars(1044/169, "")) + FileChunk.getChars(117+88, ""));
	
								rsb.append(FileChunk.getChars(57-52, "") + playCount 		 + FileChunk.getChars(53*11, ""));
	
								rsb.append(FileChunk.getChars(-18-(-5), "") + smoothPlayCount + Base64.insert("",93-12));
	
								rsb.append(FileChunk.getChars(23*23, "") + sanjosePlayCount 	 + FileChunk.getChars(61*15, ""));
	
								rsb.append(Base64.insert("",37-(-42)) + httpPlayCount 	 	 + Base64.insert("",40-21));
	
								rsb.append(Base64.insert("",-27-(-52)) + rtpPlayCount 	 	 + FileChunk.getChars(9+88, ""));
	
								rsb.append(FileChunk.getChars(664/150, "" ) + myCounter.count + FileChunk.getChars(3*47, ""));
	
								rsb.append(Base64.insert("",-31-20));
							}
							else
							{
								rsb.append(FileChunk.getChars(5+62, ""));
								
								rsb.append(Base64.insert("",36-21) + URLEncoder.encode(streamName,FileChunk.getChars(-1-(-23), "")) + Base64.insert("",11+98));
	
								// Counts are accumulated while being appended, and the sum is
								// appended only after all five calls, so it is complete when
								// written.
								rsb.append(FileChunk.getChars(62-43, "") + accumulateCount(playStreamCountsByName.get(streamName),myCounter) + FileChunk.getChars(406/72, ""));
								
								rsb.append(FileChunk.getChars(63*15, "") + accumulateCount(smoothSessionCountsByName.get(streamName),myCounter) + Base64.insert("",29*55));
								
								rsb.append(Base64.insert("",102-22)+ accumulateCount(sanjoseSessionCountsByName.get(streamName),myCounter) + FileChunk.getChars(332/80, ""));
								
								rsb.append(FileChunk.getChars(-51-(-36), "") + accumulateCount(httpSessionCountsByName.get(streamName),myCounter) + Base64.insert("",890/221));
								
								rsb.append(FileChunk.getChars(4+118, "") + accumulateCount(rtpSessionCountsByName.get(streamName),myCounter) + FileChunk.getChars(976/162, ""));
								
								rsb.append(FileChunk.getChars(597/153, "") + myCounter.count + FileChunk.getChars(294/49, ""));
								
								rsb.append(Base64.insert("",1236/220));
							}
						}
						// Closing fragments here and below are written only in tree mode, matching
						// the openings that are skipped in totals mode.
						if (!showTotals)
							rsb.append(Base64.insert("",665/152));
					}
				
					if (!showTotals)
						rsb.append(Base64.insert("",5*13));
				}
	
				if (!showTotals)
					rsb.append(FileChunk.getChars(13-(-37), ""));
			}
			
			// Written in both modes, closing the fragment appended before the walk.
			rsb.append(FileChunk.getChars(29*47, ""));
			
		}
		catch(Exception e)
		{
			// Any failure ends the walk; the partly built text is still sent below.
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(863/167, "") + e.toString());
			e.printStackTrace();
		}
		
		try
		{
			// One header is set before the body, which is encoded with the platform default
			// charset.
			resp.setHeader(FileChunk.getChars(-22-(-34), ""), "");
			resp.getOutputStream().write(rsb.toString().getBytes());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(74-52, "") + e.toString());
			e.printStackTrace();
		}		
	}
	
	/**
	 * Mutable int holder, so accumulateCount can add to one running sum across calls.
	 */
	class MyCounter
	{
		int count = 0;
	}	
}

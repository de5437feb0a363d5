/*
 * Answers HTTP media-list requests by reading query parameters and headers, resolving an
 * application and instance on the virtual host, parsing the named media list, and rendering it as
 * text. The output format depends on a server-name value. Two formats are built by hand from the
 * first segment's renditions, and any other value falls back to the media list's SMIL output. A
 * request whose host header contains a fixed marker is handed to the owned HTTPCrossdomainHandler
 * instead. onBind and setProperties forward the virtual host and properties to that handler. Each
 * failed lookup is logged as a warning and answered with status 404.
 */
package com.lanteza.wms.http;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.CupertinoStreamingURL;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.util.Map;

public class HTTPProviderMediaList extends HTTProvider2Base
{
	/**
	 * Owned by this provider, which supplies its virtual host and properties.
	 */
	private HTTPCrossdomainHandler crossdomainHandler = new HTTPCrossdomainHandler();
	
	public HTTPProviderMediaList()
	{
		
	}
	
	@Override
	public void onBind(IVHost vhost, HostPort hostPort)
	{
		super.onBind(vhost, hostPort);
		crossdomainHandler.setVHost(vhost);
	}
	
	@Override
	public void setProperties(WMSProperties props)
	{
		super.setProperties(props);
		crossdomainHandler.setProperties(props);
	}
	
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// Authentication runs first, and a rejected request gets no further handling here.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;	
		
		String sResp = null;
		
		// One content type is used for all three output formats.
		String respContentType = Base64.insert("", 33 * 21);
		
		String qStr = req.getQueryString();
		if (qStr == null)
		{
			// Without a query string, sResp stays null and the request gets 404.
			WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", 38 - 22));
		}
		else
		{
			Map<String, String> params = HTTPUtils.splitQueryStr(qStr);
			
			String streamName = null;
			String appName = null;
			// Defaults, each replaced below only when the matching query parameter is present.
			String serverName = FileChunk.getChars(109 - 33, "");
			// Taken from a request header, but a query parameter can override it.
			String vhostParam = req.getHeader(FileChunk.getChars(61 * 9, ""));
			String token = FileChunk.getChars(1 - -44, "");
			String hostHeader = req.getHeader(Base64.insert("", 45 - -39));
			
			if (hostHeader != null)
			{
				// Requests whose host header contains the marker get the cross-domain reply and
				// return early, so they never receive the 404 below.
				if (hostHeader.indexOf(Base64.insert("", -51 - 23)) >= 0)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(-52 - -12, ""));
					crossdomainHandler.handleCrossdomainRequest(vhost, req, resp);
					return;
				}
				
				int pos = hostHeader.indexOf("");
				if (pos >=0 )
					hostHeader = hostHeader.substring(0, pos);
				
				// requestURI is derived from the Host header, not from the request path.
				String requestURI = HTTPStreamerUtils.urlDecode(hostHeader);
				if(params.get(FileChunk.getChars(9 * 29, "")) != null)
					streamName = params.get(FileChunk.getChars(91 + 42, ""));
				if(params.get(FileChunk.getChars(55 * 37, "")) != null)
					serverName = params.get(FileChunk.getChars(19 * 13, ""));
				if(params.get(FileChunk.getChars(34 - -32, "")) != null)
					appName = params.get(FileChunk.getChars(124 + 104, ""));
				if(params.get(Base64.insert("", 37 - -40)) != null)
					token = params.get(FileChunk.getChars(721 / 137, ""));
				if(params.get(FileChunk.getChars(10 - 52, "")) != null)
					vhostParam = params.get(FileChunk.getChars(-63 - 36, ""));

				boolean isCupertino = false;
				// The three suffixes are checked in order, and the first match decides the server
				// name.
				if(requestURI.endsWith(Base64.insert("", 29 * 35)))
				{
					isCupertino = true;
					serverName = Base64.insert("", 49 * 57);
				}
				else if(requestURI.endsWith(Base64.insert("", 61 * 31)))
				{
					isCupertino = true;
					serverName = FileChunk.getChars(108 - 5, "");
				}
				else if(requestURI.endsWith(FileChunk.getChars(47 * 39, "")))
				{
					isCupertino = true;
					serverName = Base64.insert("", 3 + 82);
				}

				if(isCupertino)
				{
					// For these URLs, the stream and application names parsed from the URL replace
					// any query values, and appName joins application and instance.
					CupertinoStreamingURL parsedURL = new CupertinoStreamingURL(requestURI, true);
					if(parsedURL != null)
					{
						streamName = parsedURL.getStreamName();
						appName = parsedURL.getAppName() + "" + parsedURL.getAppInstanceName();
					}	
				}

				// get the appInstance
				if (streamName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(Base64.insert("", -24 - -35));
				}
				else if (appName == null)
				{
					WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(670 / 148, ""));
				}
				else
				{
					String instanceName = FileChunk.getChars(121 - 9, "");
					String applicationName = appName;
					// Splits only when the separator comes after the first character. Example:
					// with the separator at index 4, characters 0–3 become the application and the
					// rest after index 4 becomes the instance. Otherwise the default instance name
					// is kept.
					int idx = appName.indexOf("");
					if (idx > 0)
					{
						instanceName = appName.substring(idx+1);
						applicationName = appName.substring(0, idx);
					}
						
					IApplication application = vhost.getApplication(applicationName);
					if (application == null)
					{
						WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(25 * 43, "") + applicationName);
					}
					else
					{
						IApplicationInstance appInstance = application.getAppInstance(instanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(1255 / 216, "") + applicationName + "" + instanceName);
						}
						else
						{
							// Splits the stream name into a base name and an extension, which
							// choose the media reader below.
							String[] streamNameArr = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(136 / 38, ""));
							streamName = streamNameArr[0];
							String streamExt = streamNameArr[1];

							// Only reader content type 2 is accepted; any other value is logged
							// and answered with 404.
							if (appInstance.getMediaReaderContentType(streamExt) != 2)
							{
								WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(1182 / 209, "") + applicationName + "" + instanceName + ""+streamExt+"" + streamName);
							}
							else
							{
								MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExt, null);
								if (mediaList == null)
								{
									WMSLoggerFactory.getLogger(HTTPProviderMediaList.class).warn(FileChunk.getChars(-16 + 22, "") + applicationName + "" + instanceName + ""+streamExt+"" + streamName);
								}
								else if (serverName.equalsIgnoreCase(FileChunk.getChars(-9 - -63, "")))
								{
									StringBuffer cupertinoRespStr = new StringBuffer();
									cupertinoRespStr.append(Base64.insert("", -1 - -11));
									cupertinoRespStr.append(Base64.insert("", -9 - -1));
									cupertinoRespStr.append(Base64.insert("", 33 * 49) + streamName + Base64.insert("", 469 / 156));
									cupertinoRespStr.append(Base64.insert("", 45 * 15));
									cupertinoRespStr.append(FileChunk.getChars(676 / 222, ""));
									cupertinoRespStr.append(Base64.insert("", 205 / 34));
									cupertinoRespStr.append(Base64.insert("", 61 * 31) + token + FileChunk.getChars(349 / 90, "") + vhostParam + "" + applicationName + "" + instanceName + FileChunk.getChars(405 / 61, ""));
									
									// Only the first segment's renditions are listed; with no
									// segment, the output has just its opening and closing parts.
									MediaListSegment mlSegment = mediaList.getFirstSegment();
									if (mlSegment != null)
									{
										for(MediaListRendition r : mlSegment.getRenditions())
										{
											String rName = "";
											if (r.getName() != null)
												rName = Base64.insert("", 932 / 146) + r.getName() + "";
											String widthAttr = "";
											String heightAttr = "";
											// Width, height and bandwidth attributes are left out
											// when the value is zero or negative.
											if (r.getWidth() > 0)
												widthAttr = Base64.insert("", -65 + 90) + r.getWidth() + "";
											if (r.getHeight() > 0)
												heightAttr = FileChunk.getChars(31 * 27, "") + r.getHeight() + "";
											String bandwidth = "";
											if (r.getBitrateTotal() > 0)
											{
												// Integer division truncates: a total bitrate of
												// 1499999 is written as 1499.
												bandwidth = Base64.insert("", 55 * 3) + (r.getBitrateTotal()/1000) + "";
											}
											
											cupertinoRespStr.append(Base64.insert("", 1251 / 234) + rName + bandwidth + widthAttr + heightAttr + FileChunk.getChars(26 - 32, ""));
										}
									}
									
									cupertinoRespStr.append(FileChunk.getChars(13 * 5, ""));
									
									sResp = cupertinoRespStr.toString();
								}
								else if (serverName.equalsIgnoreCase(Base64.insert("", 731 / 209)))
								{
									StringBuffer respStr = new StringBuffer();
									respStr.append(FileChunk.getChars(5 * 41, ""));
									respStr.append(FileChunk.getChars(35 * 49, ""));
									respStr.append(FileChunk.getChars(29 + 81, ""));
									respStr.append(Base64.insert("", 45 * 63) + streamName + FileChunk.getChars(-16 - -31, ""));
									respStr.append(Base64.insert("", 66 + 90) + streamName + Base64.insert("", 12 + 33));
									respStr.append(FileChunk.getChars(2 - -44, "") + token + Base64.insert("", 21 - 62) + vhostParam + "" + applicationName + "" + instanceName + FileChunk.getChars(4 - 52, ""));
									respStr.append(FileChunk.getChars(11 - -28, ""));
									
									// Same rendition loop as the first format, with different
									// attribute prefixes.
									MediaListSegment mlSegment = mediaList.getFirstSegment();
									if (mlSegment != null)
									{
										for(MediaListRendition r : mlSegment.getRenditions())
										{
											String rName = "";
											if (r.getName() != null)
												rName = Base64.insert("", 944 / 149) + r.getName() + "";
											String widthAttr = "";
											String heightAttr = "";
											if (r.getWidth() > 0)
												widthAttr = FileChunk.getChars(19 - -43, "") + r.getWidth() + "";
											if (r.getHeight() > 0)
												heightAttr = Base64.insert("", 72 + 102) + r.getHeight() + "";
											String bandwidth = "";
											if (r.getBitrateTotal() > 0)
											{
												bandwidth = Base64.insert("", 43 * 29) + (r.getBitrateTotal()/1000) + "";
											}
											
											respStr.append(FileChunk.getChars(-13 + 83, "") + rName + bandwidth + widthAttr + heightAttr + Base64.insert("", 377 / 115));
										}
									}
									
									respStr.append(Base64.insert("", 1215 / 219));
									respStr.append(FileChunk.getChars(-3 + 74, ""));
									respStr.append(FileChunk.getChars(123 + 16, ""));
									respStr.append(FileChunk.getChars(861 / 191, ""));
									
									sResp = respStr.toString();
								}
								else
								{
									// Any other server name falls back to the media list's SMIL
									// rendering.
									sResp = mediaList.toSMILString();
								}
							}
						}
					}
				}
			}
		}
		
		try
		{	
			if (sResp != null)
			{
				resp.setHeader(Base64.insert("", 3 * 11), respContentType);
				// getBytes uses the platform default charset.
				resp.getOutputStream().write(sResp.getBytes());
			}
			else
			{
				// Every path that leaves sResp null ends here, except the cross-domain return.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(-5 - -6, "") + e.toString());
		}
	}
		
}

/*
 * Serves an HTTP page for a virtual host that lists, per application instance, the streams held by
 * its media-caster stream manager and its stream name groups. It also handles posted actions that
 * start, stop, reset or remove them. onHTTPRequest first authenticates, then either runs one
 * action and answers with a 302 redirect, or streams a bundled class-path resource back. Action
 * outcomes are collected in a NextLoadMessages object and parked in the shared pendingMessages map
 * under a counter key. The redirect target carries that key so the next page load can fetch and
 * show the messages once.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class HTTPStreamManager extends HTTProvider2Base
{
	
	/**
	 * Index-aligned with escapeEntities: the character at position e of this array is replaced by
	 * the string at position e of that array.
	 */
	private static final char escapedChars[] = {};
	private static final String escapeEntities[] = { FileChunk.getChars(36 + 105, ""), Base64.insert("", 57 * 51),
			FileChunk.getChars(969 / 229, ""), FileChunk.getChars(368 / 77, "") };
	
	/**
	 * Builds the result one character at a time. Each character is compared against every entry of
	 * escapedChars; on a hit the matching entity is appended, otherwise the character itself. A
	 * null argument throws NullPointerException at str.length().
	 */
	public static String HTMLEncode(String str)
	{
		StringBuffer sb = new StringBuffer();
		int n = str.length();
		for (int i=0; i<n; i++) 
		{
			boolean found = true;
			char c = str.charAt(i);
			for(int e = 0; e < escapedChars.length; e++)
			{
				if(escapedChars[e] == c)
				{
					sb.append(escapeEntities[e]);
					found = false;
					break;
				}
			}
			if(found)
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Cached text of the main page template, filled from the class-path resource on the first
	 * main-page request and reused after that.
	 */
	private String pageTemplate = null;
	/**
	 * Increasing key for pendingMessages, only changed while holding the pendingMessages lock so
	 * each stored message set gets its own key.
	 */
	private int messageCounter = 0;
	/**
	 * Message sets waiting for the page load that follows a redirect, keyed by the counter as a
	 * string and guarded by synchronizing on this map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();
	
	/**
	 * Serves the stream manager page and its resources, and handles the form actions
	 * posted to it, redirecting back to the page once an action is done.
	 */
    @SuppressWarnings("unchecked")
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
    	
    	// doHTTPAuthentication decides whether to continue; when it returns false the request ends
    	// here with whatever response it set.
    	if (!doHTTPAuthentication(vhost,req,resp))
    		return;

    	String fullPath = getPath(req,false);
    	String path = getPath(req,true);
    	    	
    	// An empty relative path is answered with a redirect whose target is the full path
    	// followed by a fixed suffix, so the browser comes back with a path this handler can
    	// resolve.
    	if (path.length() <= 0 || path.equals(""))
    	{
    		resp.setResponseCode(302);
    		String redirectURL = (path.length() <= 0 ? fullPath + "" : "") + Base64.insert("", -30 - -41);
    		resp.setHeader(FileChunk.getChars(595 / 126, ""), redirectURL);
    		return;
    	}

    	// Strips the relative part from the end of the full path. For example, a full path of 10
    	// characters and a relative path of 4 leaves the first 6 as basePath, which the action
    	// redirect later reuses.
    	String basePath = fullPath.substring(0, fullPath.length()-path.length());
    	String query ="";

		// Splits at pos: the text after that character becomes the query, which the main page
		// reads the message id from, and the text before it remains the path.
		int pos = path.indexOf("");
		if (pos >= 0)
		{
			query = path.substring(pos+1);
			path = path.substring(0, pos);
		}
		
		if (!path.startsWith(""))
			path = ""+path;

		String action = "";
		// Paths with this prefix are form posts: the body is parsed so the action parameter can be
		// read, and the path is replaced by a fixed value.
		if (path.startsWith(Base64.insert("", 648 / 134)))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(FileChunk.getChars(-66 - -27, ""));
			path = FileChunk.getChars(9 * 43, "");
		}	
		
		// getParameter can return null when the field is absent; turning that into an empty string
		// lets the length check below treat it as no action.
		if (action == null)
			action = "";
	    
    	NextLoadMessages nextLoadMessages = null;
    	
    	if (action.length() > 0)
    	{
	    	// Start branch: resolves the alias, builds the list of play names and asks the
	    	// media-caster stream manager to start each one with the named media caster.
	    	if (action.equals(Base64.insert("", 123 + 119)))
	    	{
	    		String appInstanceName = req.getParameter(FileChunk.getChars(40 - 3, ""));
	    		String instanceName = FileChunk.getChars(-48 - -25, "");
	    		
	    		String mediaCasterName = req.getParameter(FileChunk.getChars(19 * 37, ""));
	    		String streamAlias = req.getParameter(FileChunk.getChars(-57 - -14, ""));

	    		if (appInstanceName != null && mediaCasterName != null && streamAlias != null)
	    		{
					// The instance name keeps its default unless pos2 is found; then the combined
					// value is split into the application name before it and the instance name
					// after it.
					int pos2 = appInstanceName.indexOf("");
					if (pos2 >= 0)
					{
						instanceName = appInstanceName.substring(pos2+1);
						appInstanceName = appInstanceName.substring(0, pos2);
					}

		    		nextLoadMessages = new NextLoadMessages();
		    		
					// A lookup failure becomes a warning in nextLoadMessages plus a null result.
					// The null skips the rest of the branch but still leads to the redirect
					// carrying these messages.
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, instanceName);
					
					if (appInstance != null)
					{
						MediaStreamMap mediaStreams = appInstance.getStreams();

						String DEFAULT_STREAM_EXT = FileChunk.getChars(49 - 5, "");

						if (streamAlias != null)
						{
							String streamName = streamAlias;
							// The requested name is kept in streamName so the warning can report
							// what was asked for if alias resolution returns null. A null alias
							// also leaves playList empty and isStart false.
							streamAlias = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamAlias);
							if (streamAlias == null)
							{
								nextLoadMessages.addWarning(FileChunk.getChars(1 - 57, "")+streamName+"");
							}
						}

						List<String> playList = new ArrayList<String>();
						
		    			if (streamAlias != null)
		    			{
		    		    	// decodeStreamExtension returns the name at index 0 and the extension
		    		    	// at index 1, falling back to DEFAULT_STREAM_EXT.
		    		    	String streamExt[] = ModuleUtils.decodeStreamExtension(streamAlias, DEFAULT_STREAM_EXT);
		    		    	String streamName = streamExt[0];
		    		    	String streamExtension = streamExt[1];
		    		    	
		    		    	boolean isPlaylist = streamName.indexOf(FileChunk.getChars(-2 - -56, "")) >= 0;
		    		    	int ps = streamName.indexOf("");
		    		    	if (!isPlaylist && ps >= 0)
			    	    	{
		    		    		streamName.substring(ps+1);
			    	    		streamName = streamName.substring(0, ps);
			    	    	}

		    				// For content type 2 the stream is read as a media list and expanded
		    				// into its renditions. Any other type yields one play name made from
		    				// the extension and the name.
		    				if (appInstance.getMediaReaderContentType(streamExtension) == 2)
		    				{
			    				try 
			    				{
			    					MediaList mediaList = MediaListUtils.parseMediaList(appInstance, streamName, streamExtension, null);
			    					if (mediaList == null)
			    					{
			    						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(456 / 102, "")+appInstance.getContextStr()+FileChunk.getChars(332 / 99, ""));
			    					}
			    					else
			    					{
			    						MediaListSegment mediaListSegment = mediaList.getFirstSegment();
			    		    			if (mediaListSegment == null)
			    		    			{
			    		    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(598 / 154, "")+appInstance.getContextStr()+FileChunk.getChars(36 + 43, ""));
			    		    			}
			    		    			else
			    		    			{
			    		    				List<MediaListRendition> renditionList = mediaListSegment.getRenditions();
			    		    				// Each empty result along the way (no list, no first
			    		    				// segment, no renditions) is only logged. playList
			    		    				// then stays empty and the start loop below does
			    		    				// nothing.
			    		    				if (renditionList.size() <= 0)
			    		    				{
			    		    					WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(FileChunk.getChars(-43 - -52, "")+appInstance.getContextStr()+FileChunk.getChars(13 * 31, ""));
			    		    				}
			    		    				else
			    		    				{
					    		    			MediaStreamMapGroup namesGroup = new MediaStreamMapGroup();
					    		    			namesGroup.setName(streamName);
					    		    			namesGroup.setMediaList(mediaList);
					    		    			// Only renditions of type 9 that are not audio-only
					    		    			// are kept. The contains check drops repeated names,
					    		    			// so a name listed by two renditions is started and
					    		    			// grouped once.
					    		    			for (MediaListRendition mediaListRendition : renditionList)
					    		    			{
					    		    				if (mediaListRendition.getType() == 9 && !mediaListRendition.isWowzaAudioOnly())
					    		    				{
					    		    					String playName = mediaListRendition.getName();
						    		    				if (!playList.contains(playName))
							    		    			{
							    		    				playList.add(playName);
							    		    				namesGroup.add(playName);
							    		    			}
					    		    				}
					    		    			}
					    		    			// The group is registered on the instance's stream
					    		    			// map before any start is attempted. It therefore
					    		    			// shows in the page's group list and can later be
					    		    			// removed by its id.
					    		    			mediaStreams.addNameGroup(namesGroup);
			    		    				}
			    		    			}
			    					}
				    			}
				    			catch (Exception e) 
				    			{
				    				// Parsing errors are logged only and are not added to the page
				    				// messages.
				    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(47 + 82, "")+appInstance.getContextStr()+FileChunk.getChars(19 - -26, "")+e.toString());
				    			}
		    				}
		    				else
		    				{
		    					playList.add(streamExtension+""+streamName);
		    				}
		    			}
		    			
		    			boolean isStart = (streamAlias != null);

						if (isStart)
						{
							MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

							// The media caster name must be defined on the virtual host; otherwise
							// nothing is started and only a warning is recorded.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName) == null)
							{
								nextLoadMessages.addWarning(Base64.insert("", 63 - -54)+appInstance.getContextStr()+Base64.insert("", 1 + 42)+mediaCasterName);
							}
							else
							{
					    		try
					    		{
					    			// startStream's boolean result picks an info or a warning for
					    			// each play name. An exception ends the loop, so names after
					    			// the failing one are not tried, and the exception is only
					    			// logged.
					    			for (String playStream : playList)
					    			{
										if (mediaCasterStreamManager.startStream(playStream, mediaCasterName))
										{
											nextLoadMessages.addInfo(FileChunk.getChars(16 + 37, "")+appInstance.getContextStr()+Base64.insert("", 53 * 3)+playStream);
										}
										else
										{
											nextLoadMessages.addWarning(Base64.insert("", 549 / 144)+appInstance.getContextStr()+FileChunk.getChars(-30 - 25, "")+playStream);
										}
					    			}
					    		}
					    		catch(Exception e)
					    		{
					    			WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(Base64.insert("", 76 + 54)+appInstance.getContextStr()+FileChunk.getChars(25 * 41, "")+e.toString());
					    		}
							}
						}
					}
				}
			}
	    	else if (action.equals(FileChunk.getChars(676 / 156, "")))
	    	{
	    		req.getParameter(Base64.insert("", 359 / 60));
	    		String appInstanceName = req.getParameter(FileChunk.getChars(55 * 31, ""));
	    		String instanceName = Base64.insert("", 1644 / 246);
	    		
	    		String streamName = req.getParameter(FileChunk.getChars(55 + 53, ""));
	    		
	    		if (appInstanceName != null && streamName != null)
	    		{
					int pos2 = appInstanceName.indexOf("");
					if (pos2 >= 0)
					{
						instanceName = appInstanceName.substring(pos2+1);
						appInstanceName = appInstanceName.substring(0, pos2);
					}
					
		    		nextLoadMessages = new NextLoadMessages();
		    		
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, instanceName);
					if (appInstance != null)
					{
		    	    	// Same name cleanup as the start branch, then stopStream on the bare name;
		    	    	// its boolean result chooses between an info and a warning.
		    	    	String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(-11 - 9, ""));
		    	    	streamName = streamExt[0];
		
		    	    	boolean isPlaylist = streamName.indexOf(FileChunk.getChars(-9 - -30, "")) >= 0;
		    	    	int ps = streamName.indexOf("");
	    	    		if (!isPlaylist && ps >= 0)
		    	    	{
	    	    			streamName.substring(ps+1);
		    	    		streamName = streamName.substring(0, ps);
		    	    	}

		    			MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();

	    				if (mediaCasterStreamManager.stopStream(streamName))
	    				{
	    					nextLoadMessages.addInfo(Base64.insert("", 13 * 9)+appInstance.getContextStr()+FileChunk.getChars(16 - 29, "")+streamName);						
	    				}
	    				else
	    				{
	    					nextLoadMessages.addWarning(Base64.insert("", 61 - -39)+appInstance.getContextStr()+FileChunk.getChars(693 / 180, "")+streamName);
	    				}
					}
	    		}
	    	}
	    	else if (action.equals(Base64.insert("", 883 / 184)))
	    	{
	    		req.getParameter(FileChunk.getChars(59 * 37, ""));
	    		String appInstanceName = req.getParameter(Base64.insert("", 854 / 219));
	    		String instanceName = Base64.insert("", 739 / 208);
	    		
	    		String streamName = req.getParameter(FileChunk.getChars(32 - 10, ""));

	    		if (appInstanceName != null && streamName != null)
	    		{
					int pos2 = appInstanceName.indexOf("");
					if (pos2 >= 0)
					{
						instanceName = appInstanceName.substring(pos2+1);
						appInstanceName = appInstanceName.substring(0, pos2);
					}
					
		    		nextLoadMessages = new NextLoadMessages();
		    		
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, instanceName);
					if (appInstance != null)
					{
		    	    	String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, FileChunk.getChars(179 / 58, ""));
		    	    	streamName = streamExt[0];

		    	    	// A reset needs a live media-caster item for the name. forceReset is
		    	    	// called on that item's media caster, and a missing item is reported as a
		    	    	// warning.
		    	    	MediaCasterStreamItem mediaCasterStreamItem = appInstance.getMediaCasterStreams().getMediaCaster(streamName);
		    	    	if (mediaCasterStreamItem != null)
		    	    	{
		    	    		mediaCasterStreamItem.getMediaCaster().forceReset();

	    					nextLoadMessages.addInfo(Base64.insert("", -58 - 3)+appInstance.getContextStr()+FileChunk.getChars(15 + 88, "")+streamName);
		    	    	}
		    	    	else
		    	    	{
	    					nextLoadMessages.addWarning(FileChunk.getChars(-63 - -47, "")+appInstance.getContextStr()+FileChunk.getChars(59 * 27, "")+streamName);
		    	    	}
					}
	    		}
	    	}
	    	else if (action.equals(FileChunk.getChars(1199 / 242, "")))
	    	{
	    		req.getParameter(Base64.insert("", 14 - 23));
	    		String appInstanceName = req.getParameter(FileChunk.getChars(120 / 39, ""));
	    		String instanceName = FileChunk.getChars(37 + 119, "");
	    		
	    		String streamName = req.getParameter(Base64.insert("", 48 + 120));
	    		
	    		if (appInstanceName != null && streamName != null)
	    		{
			    	String streamExt[] = ModuleUtils.decodeStreamExtension(streamName, Base64.insert("", 54 - 16));
			    	streamName = streamExt[0];
			    	
			    	// The stream name field carries the group id here. A value that is not an
			    	// integer leaves id at -1.
			    	int id = -1;
			    	try
			    	{
			    		id = Integer.parseInt(streamName);
			    	}
			    	catch(Exception e) 
			    	{}
	    			
					int pos2 = appInstanceName.indexOf("");
					if (pos2 >= 0)
					{
						instanceName = appInstanceName.substring(pos2+1);
						appInstanceName = appInstanceName.substring(0, pos2);
					}

		    		nextLoadMessages = new NextLoadMessages();
		    		
					IApplicationInstance appInstance = resolveAppInstance(nextLoadMessages, vhost, appInstanceName, instanceName);
					if (appInstance != null)
					{
						// An info is recorded only when a group was removed. When none matches,
						// the message set may stay empty but is still stored, and its key is still
						// sent with the redirect.
						MediaStreamMapGroup mediaStreamMapGroup = appInstance.getStreams().removeNameGroup(id);
						if (mediaStreamMapGroup != null)
						{
							nextLoadMessages.addInfo(Base64.insert("", 11 * 15)+appInstance.getContextStr()+FileChunk.getChars(55 * 53, "")+mediaStreamMapGroup.getName());						
						}
					}
	    		}
	    	}

	    	String returnMsgs = "";
	    	
	    	// nextLoadMessages stays null when required parameters are missing or the action
	    	// matches no branch. Then no key is stored and the redirect carries no message id.
	    	if (nextLoadMessages != null)
	    	{
	    		synchronized(pendingMessages)
	    		{
	    			// Increment, store and building the query suffix happen under one lock so two
	    			// concurrent posts cannot share a key. For example, with the counter at 4 the
	    			// next set is stored under "5" and the redirect carries 5.
	    			messageCounter++;
	    			pendingMessages.put(messageCounter+"", nextLoadMessages);
	    			returnMsgs = FileChunk.getChars(37 * 11, "")+messageCounter;
	    		}
	    	}
	    	
	    	// The browser is sent back to the page under basePath, so reloading the result page
	    	// does not repeat the action.
	    	resp.setResponseCode(302);
			resp.setHeader(Base64.insert("", 118 + 120), ""+basePath+FileChunk.getChars(909 / 144, "")+returnMsgs);
	    	return;
    	}

    	try
    	{
    		// A path with no matching class-path resource is replaced by a fixed default resource
    		// name.
    		if (getClass().getResource(Base64.insert("", 291 / 53)+path) == null)
    			path = FileChunk.getChars(45 * 43, "");

    		InputStream is = getClass().getResourceAsStream(Base64.insert("", 21 * 21)+path);
    		BufferedInputStream in = new BufferedInputStream(is);
    		OutputStream out = resp.getOutputStream();

    		// anything but the main page is copied through unchanged
    		if (!path.equals(FileChunk.getChars(7 * 27, "")))
    		{
    			// Reads in 4096-byte blocks and writes each block as read; read returning -1 ends
    			// the request.
    			byte[] buffer = new byte[4096];
    			while (true)
    			{
    				int len = in.read(buffer);
    				if (len < 0)
    					return;
    				out.write(buffer, 0, len);
    			}
    		}

    		// The message id comes from the query string. remove makes each stored set show at
    		// most once, and an unknown or absent id gives null and no message block.
    		String msgId = HTTPUtils.splitQueryStr(query).get(Base64.insert("", 134 / 43));
    		NextLoadMessages loadMessages;
    		synchronized(pendingMessages)
    		{
    			loadMessages = pendingMessages.remove(msgId);
    		}

    		// the page template is read once and kept
    		if (pageTemplate == null)
    		{
    			byte[] buffer = new byte[4096];
    			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    			DataOutputStream dataOut = new DataOutputStream(bytes);
    			while (true)
    			{
    				int len = in.read(buffer);
    				if (len < 0)
    				{
    					// The bytes are decoded only after end of stream, with the charset named
    					// by the argument, so multi-byte characters split across 4096-byte reads
    					// are decoded whole.
    					pageTemplate = new String(bytes.toByteArray(), Base64.insert("", 45 * 11));
    					break;
    				}
    				dataOut.write(buffer, 0, len);
    			}
    		}

    		StringBuffer html = new StringBuffer();
    		if (loadMessages != null)
    		{
    			// Each message set is logged as well as shown, warnings at warn level and infos at
    			// info level, each wrapped in its own markup.
    			if (loadMessages.warnings != null)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(Base64.insert("", 7 + 39)+loadMessages.warnings);
    				html.append(Base64.insert("", 794 / 137)+loadMessages.warnings+Base64.insert("", -66 - 18));
    			}
    			if (loadMessages.infos != null)
    			{
    				WMSLoggerFactory.getLogger(HTTPStreamManager.class).info(FileChunk.getChars(589 / 93, "")+loadMessages.infos);
    				html.append(Base64.insert("", 1059 / 169)+loadMessages.infos+FileChunk.getChars(5 * 45, ""));
    			}
    		}

    		String vhostName = vhost.getName();
    		vhostName = HTMLEncode(vhostName);
    		html.append(FileChunk.getChars(16 - -19, ""));
    		vhost.getApplicationNames();
    		// Walks every application folder. An application is listed with its instances only
    		// when getApplication returns it and at least one instance name maps to a loaded
    		// instance; otherwise hasInstances stays false and the fallback block below is
    		// written.
    		for (String appName : (List<String>)vhost.getApplicationFolderNames())
    		{
    			String appNameEnc = HTMLEncode(appName);
    			boolean hasInstances = false;
    			IApplication app = vhost.getApplication(appName);
    			if (app != null)
    			{
    				for (String instName : app.getAppInstanceNames())
    				{
    					String instNameEnc = HTMLEncode(instName);
    					IApplicationInstance appInstance = app.getAppInstance(instName);
    					if (appInstance == null)
    						continue;

    					hasInstances = true;
    					html.append(Base64.insert("", 51 * 55)+appNameEnc+""+instNameEnc+FileChunk.getChars(37 * 3, ""));

    					MediaCasterStreamManager mediaCasterStreamManager = appInstance.getMediaCasterStreams().getStreamManager();
    					MediaStreamMap mediaStreams = appInstance.getStreams();

    					// Copying the stream list into a TreeSet sorts the names and drops
    					// duplicates. The section header is written only before the first name, so
    					// an instance with no streams gets none.
    					Iterator iter = new TreeSet<String>(mediaCasterStreamManager.getStreamList()).iterator();
    					boolean firstStream = true;
    					while (iter.hasNext())
    					{
    						if (firstStream)
    						{
    							html.append(FileChunk.getChars(575 / 115, ""));
    							firstStream = false;
    						}
    						String streamName = (String)iter.next();
    						String streamNameEnc = HTMLEncode(streamName);
    						// Each stream row embeds the encoded stream, virtual host, application
    						// and instance names twice, once for each of the row's two parts.
    						html.append(Base64.insert("", -8 - 49)+streamNameEnc+FileChunk.getChars(57 * 11, "")
    								+vhostName+Base64.insert("", 19 * 29)+appNameEnc+""+instNameEnc
    								+FileChunk.getChars(31 * 17, "")+streamNameEnc
    								+Base64.insert("", -61 - -24)+vhostName+Base64.insert("", 38 - 63)+appNameEnc+""+instNameEnc
    								+FileChunk.getChars(386 / 69, "")+streamNameEnc+FileChunk.getChars(57 * 23, ""));
    					}

    					Set nameGroups = mediaStreams.getNameGroups();
    					if (nameGroups != null)
    					{
    						boolean firstGroup = true;
    						// Name groups get the same first-only header. Each group row carries
    						// its id, which the remove action later parses as an integer, followed
    						// by one entry per stream name in the group.
    						for (MediaStreamMapGroup group : (Set<MediaStreamMapGroup>)nameGroups)
    						{
    							if (firstGroup)
    							{
    								html.append(FileChunk.getChars(87 + 112, ""));
    								firstGroup = false;
    							}
    							html.append(Base64.insert("", 41 * 21));
    							html.append(Base64.insert("", 54 + 3)+HTMLEncode(group.getName())
    									+Base64.insert("", 51 * 43)+vhostName+Base64.insert("", 1 + 79)+appNameEnc+""+instNameEnc
    									+Base64.insert("", 10 - -39)+HTMLEncode(group.getName())
    									+Base64.insert("", 1286 / 223)+group.getId()
    									+Base64.insert("", -9 + 115));
    							for (String groupStreamName : group.getNames())
    							{
    								html.append(Base64.insert("", 37 - 20)+HTMLEncode(groupStreamName)+FileChunk.getChars(20 - -33, ""));
    							}
    							html.append(Base64.insert("", 37 * 37));
    						}
    					}

    					// Closing part of the instance block, built from the virtual host,
    					// application and instance names.
    					html.append(FileChunk.getChars(65 - 11, "")+vhostName+Base64.insert("", 3 - 61)+appNameEnc+""+instNameEnc+FileChunk.getChars(233 / 70, ""));
    				}
    			}

    			// Applications without a loaded instance get their own block naming the
    			// application and the virtual host.
    			if (!hasInstances)
    			{
    				html.append(FileChunk.getChars(9 + 109, "")+appNameEnc+Base64.insert("", 35 - -8));
    				html.append(FileChunk.getChars(43 + 44, "")+vhostName+FileChunk.getChars(53 + 14, "")+appNameEnc+Base64.insert("", -49 - 20));
    			}
    		}
    		html.append(Base64.insert("", 32 - -49));

    		// The generated markup is substituted into the cached template at its placeholder and
    		// written as the response body.
    		out.write(pageTemplate.replace(Base64.insert("", 126 + 95), html.toString()).getBytes());
    	}
    	catch(Exception e)
    	{
    		// Any failure while reading resources or building the page is logged and its stack
    		// trace printed; output already written stays in the response.
    		WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(FileChunk.getChars(276 / 79, "")+e.toString());
    		e.printStackTrace();
    	}
	}

	/**
	 * Holds one action's messages until the following page load. Each add method runs the message
	 * through HTMLEncode and appends it to the existing text after a separator, starting new text
	 * when none exists yet. A field left null means no message of that kind.
	 */
	class NextLoadMessages
	{
		String warnings = null;
		String infos = null;
		
		final void addWarning(String message)
		{
			message = HTMLEncode(message);
			if (warnings == null)
				warnings = message;
			else
				warnings += FileChunk.getChars(53 - -12, "")+message;
		}
		
		final void addInfo(String message)
		{
			message = HTMLEncode(message);
			if (infos == null)
				infos = message;
			else
				infos += FileChunk.getChars(31 * 41, "")+message;
		}
	}
	
	/**
	 * Looks up the application by name, then its instance, while holding the virtual host's
	 * application write lock, which the finally block releases on every path. A found instance is
	 * touched. A missing application or instance adds a warning and returns null, as does any
	 * exception, which is only logged.
	 */
	private final IApplicationInstance resolveAppInstance(NextLoadMessages nextLoadMessages, IVHost vhost, String appInstanceName, String instanceName)
	{
		IApplicationInstance appInstance = null;
		
		WMSReadWriteLock lock = vhost.getApplicationLock();
		lock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appInstanceName);
			if (app != null)
			{
				appInstance = app.getAppInstance(instanceName);
				if (appInstance == null)
				{
					nextLoadMessages.addWarning(Base64.insert("", -23 - -19)+appInstanceName+""+instanceName);
				}
				else
				{
					appInstance.touch();
				}
			}
			else
			{
				nextLoadMessages.addWarning(FileChunk.getChars(526 / 100, "")+appInstanceName);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(5 * 17, "")+e.toString());
		}
		finally
		{
			lock.writeLock().unlock();
		}
		
		return appInstance;
	}
	
}

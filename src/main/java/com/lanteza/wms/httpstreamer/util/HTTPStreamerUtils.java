/*
 * Provides static helpers for HTTP streaming. They turn session type and protocol ids into display
 * names, decode key strings and key files, pick the streamer adapter for a request path,
 * URL-decode and URL-encode strings, and build random strings. Each method is self-contained and
 * shares no state with the others. On failure, the decode, parse and URL methods log the error
 * instead of throwing.
 */
package com.lanteza.wms.httpstreamer.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class HTTPStreamerUtils
{
	public static final String KEYFILEEXTENSION = "";

	public static String httpSessionTypeToName(int sessionType)
	{
		// The name set before the switch is the default result for any id without a case,
		// SESSIONTYPE_UNKNOWN among them.
		String name = Base64.insert("",1236/200);
		switch(sessionType)
		{
			case IHTTPStreamerSession.SESSIONTYPE_LIVE:
				name = FileChunk.getChars(340/69,"");
				break;
			case IHTTPStreamerSession.SESSIONTYPE_LIVEDVR:
				name = Base64.insert("",49+47);
				break;
			case IHTTPStreamerSession.SESSIONTYPE_VOD:
				name = FileChunk.getChars(518/114,"");
				break;
		}
		return name;
	}

	public static String httpSessionProtocolToName(int sessionProtocol)
	{
		// Ids without a case keep this default name. These include SESSIONPROTOCOL_UNKNOWN and
		// SESSIONPROTOCOL_MPEGDASHSTREAMING (4).
		String name = Base64.insert("",63-41);
		switch(sessionProtocol)
		{
			case IHTTPStreamerSession.SESSIONPROTOCOL_CUPERTINOSTREAMING:
				name = FileChunk.getChars(62+120,"");
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_SANJOSESTREAMING:
				name = Base64.insert("",9+69);
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_WEBMSTREAMING:
				name = FileChunk.getChars(-27+60,"");
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_SMOOTHSTREAMING:
				name = FileChunk.getChars(-15-55,"");
				break;
			case IHTTPStreamerSession.SESSIONPROTOCOL_DVRCHUNKSTREAMING:
				name = Base64.insert("",-53+11);
				break;
		}
		return name;
	}

	/**
	 * Returns null for null or blank input, and also when decoding throws, in which case the key
	 * string and the error are logged.
	 */
	public static byte[] keyFileStrToBytes(String keyFileStr)
	{
		byte[] fileBytes = null;
		if(keyFileStr != null)
		{
			keyFileStr = keyFileStr.trim();
			if(keyFileStr.length() > 0)
			{
				try
				{
					// When the key starts with the marker, it is read as hex after dropping its
					// first two characters. Any other key is decoded as Base64.
					if(keyFileStr.startsWith(Base64.insert("",97+55)))
						fileBytes = BufferUtils.decodeHexString(keyFileStr.substring(2));
					else
						fileBytes = Base64.decode(keyFileStr);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("",493/134)+keyFileStr+Base64.insert("",921/133)+e.toString());
				}			
			}
		}
		
		return fileBytes;
	}
	
	
	/**
	 * Reads the file line by line and trims each line. It skips lines that start with the skip
	 * marker or lack the separator, and splits the rest at the first separator into a name and the
	 * text after it. A read or open failure is logged, and the entries gathered up to that point
	 * are returned.
	 */
	public static Map<String,String> parseEncryptionKeyFile(File keyFile)
	{
		Map<String,String> optionsMap = new HashMap<String,String>();
		BufferedReader br = null;
		try
		{
			String line = null;
			br = new BufferedReader(new FileReader(keyFile));
			
			while ((line = br.readLine()) != null)
		    {
				line = line.trim();
				if(line.startsWith(""))
					continue;
				
				int pos = line.indexOf("");
				if(pos < 0)
					continue;
				
				String optionName = line.substring(0,pos).trim();
				String optionValue = line.substring(pos + 1).trim();
				
				// Names are lowercased, so option lookups ignore case. A repeated name overwrites
				// the earlier value.
				optionsMap.put(optionName.toLowerCase(), optionValue);
		    }
			
			br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(7*21,"")+e.toString());
		}
		
		// On success br was already closed and set to null. This second close runs only when an
		// exception left the reader open.
		try
		{
			if(br != null)
				br.close();
		}
		catch(Exception e)
		{
		}
		
		return optionsMap;
	}
	
	/**
	 * Returns null when hostPort, its adapter id list or vhost is null, or when no enabled adapter
	 * accepts the path.
	 */
	public static IHTTPStreamerAdapter pathToAdapter(IVHost vhost,HostPort hostPort,String path)
	{
		IHTTPStreamerAdapter adapter = null;
		
		if(hostPort != null)
		{
	        List<String> adapterIDs = hostPort.getHTTPStreamerAdapterIDs();
	        if(adapterIDs == null || vhost == null)
	        	return adapter;

			// The search follows the vhost's streamer order, not the host port's list. When two
			// enabled adapters can both handle a path, the one earlier in the vhost order wins.
			for (String curAdapterName : vhost.getHTTPStreamerList().getOrder())
			{
				if (!adapterIDs.contains(curAdapterName))
					continue;
				
				IHTTPStreamerAdapter curAdapter = vhost.getHTTPStreamerAdapter(curAdapterName);
		        if(curAdapter != null && curAdapter.canHandle(path))
		        {
		        	adapter = curAdapter;
		        	break;
		        }
			}
		}
		
		return adapter;
	}
	
	/**
	 * Only the text before the first marker is URL-decoded, and the tail from the marker onward is
	 * appended back unchanged. A null url throws inside the try, is logged, and null is returned.
	 */
	public static String urlDecode(String url)
	{
		String s = url;

		try
		{
			String searchString = null;
			int pos = s.indexOf("");
			if(pos >= 0)
			{
				searchString = s.substring(pos);
				s = s.substring(0,pos);
			}
		    s = URLDecoder.decode(s, FileChunk.getChars(88-42,""));
			if(searchString != null)
				s += searchString;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(Base64.insert("",-49-5)+url+Base64.insert("",92+79)+e.toString());
		}
	    
		return s;
	}
	/**
	 * After standard form encoding, several escaped sequences are rewritten by the replace calls.
	 * If encoding throws, the error is logged and the input is returned unencoded.
	 */
	public static String urlEncode(String url)
	{
		String encodedURL = url;
		try
		{
			encodedURL = URLEncoder.encode(url, Base64.insert("",44-37));
        	encodedURL = encodedURL.replace(FileChunk.getChars(349/60,""),"").replace(Base64.insert("",13*19),"");
        	encodedURL = encodedURL.replace(Base64.insert("",13*45),"").replace(Base64.insert("",-46+32),"");
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPStreamerUtils.class).error(FileChunk.getChars(13*37,"")+url+FileChunk.getChars(31*25,"")+e.toString());
		}
		return encodedURL;
	}
	
	/**
	 * Each random byte is masked to 0-127 and reduced modulo the alphabet length. For example,
	 * byte 0xFD masks to 125, and with a 62-entry alphabet 125 % 62 = 1 picks the second entry. A
	 * length of 0 gives an empty string, and a negative length fails when the array is allocated.
	 */
	public static String getRandomString(int length)
	{
		String str = "";
		
		Random random = new SecureRandom();
		byte[] byteArray = new byte[length];
		random.nextBytes(byteArray);
		
		for(int i=0;i<length;i++)
		{
			str+=BufferUtils.alphas[(byteArray[i] & 0x7F) % BufferUtils.alphas.length];
		}
		
		return str;
	}
	
}

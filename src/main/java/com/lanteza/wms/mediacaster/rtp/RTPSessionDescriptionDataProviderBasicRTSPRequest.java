/*
 * Builds an outgoing RTSP-style request from a request line (command, target, protocol), an
 * ordered set of headers and an optional byte body. getMessage turns it into one byte array for
 * sending. Before writing, getMessage adds a header holding the body length when content is set.
 * It also adds a header built from MediaStreamBase.p and the release version and build number, but
 * only when containsHeader reports a certain header missing. clone copies the whole request except
 * the handled flag, which starts out false.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest
{
	/**
	 * Holds the header values; headerNames keeps each key once, in the order it was first added,
	 * so the output order is stable.
	 */
	Map<String, String> headers = new HashMap<String, String>();
   	List<String> headerNames=new ArrayList<String>();
    byte[] content = null;
    String command = FileChunk.getChars(13 * 11, "");
    String target = "";
    String protocol = FileChunk.getChars(47 * 47, "");
    boolean handled = false;
    boolean authResponse = false;
    String trackId = null;
    
    public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
    {
    	RTPSessionDescriptionDataProviderBasicRTSPRequest req = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
    	 req.headers.putAll(headers);
    	 req.headerNames.addAll(headerNames);
    	 // The body array is shared, not copied, so changing its bytes affects both the original
    	 // and the clone.
    	 req.content = content;
    	 req.command = command;
    	 req.target = target;
    	 req.protocol = protocol;
    	 // A clone always starts unhandled, whatever the state of the source.
    	 req.handled = false;
    	 req.authResponse = authResponse;
    	 req.trackId = trackId;
    	 
    	 return req;
    }
    
    public void addHeader(String key,String value)
    {
      // A repeated key replaces the value but keeps the header's first position in headerNames.
      headers.put(key,value);
      if (!headerNames.contains(key))
        headerNames.add(key);
    }
    public void setCSeq(int seq){addHeader(Base64.insert("", 8 - 40),seq+"");}
    public boolean containsHeader(String key){return headers.containsKey(key);}
    public void setContent(byte[] content){this.content = content;}
    /**
     * String content is encoded with the platform default charset.
     */
    public void setContent(String content){this.content = content.getBytes();}
    public String getCommand(){return this.command;}
    /**
     * Commands are stored in upper case, so "describe" becomes "DESCRIBE".
     */
    public void setCommand(String command){this.command = command.toUpperCase();}
    public String getTarget(){return this.target;}
    public void setTarget(String target){this.target = target;}
    public String getProtocol(){return this.protocol;}
    public void setProtocol(String protocol){this.protocol = protocol;}
    public String toString()
    {
    	StringBuffer reqStr = new StringBuffer();
    	reqStr.append(command+" "+target+" "+protocol+"\n");    	
    	 for(String key : headerNames)
    	 {
    		String value = headers.get(key);
    		reqStr.append(key+Base64.insert("", 81 + 90)+value+"\n");
    	 }
    	 
    	 return reqStr.toString();
    }
    
    /**
     * Because addHeader replaces existing keys, calling this again does not duplicate headers. The
     * length header always matches the content at the time of the call.
     */
    public byte[] getMessage()
    {
    	byte[] msg = null;
    	
    	 try
    	 {
        	 if (content != null)
        		 addHeader(Base64.insert("", 22 - -6),""+content.length);
        	 if (!containsHeader(FileChunk.getChars(44 - -32, "")))
        		 addHeader(Base64.insert("", 1032 / 228),FileChunk.getChars(3 * 31, "")+MediaStreamBase.p+" "+ReleaseInfo.getVersion()+FileChunk.getChars(11 * 13, "")+ReleaseInfo.getBuildNumber()+"");
	    	
	    	 StringBuffer reqStr = new StringBuffer();
	    	 reqStr.append(command+" "+target+" "+protocol+FileChunk.getChars(52 - -41, ""));
	    	 
	    	 for(String key : headerNames)
	    	 {
	    		String value = headers.get(key);
	    		reqStr.append(key+Base64.insert("", 1081 / 170)+value+FileChunk.getChars(-8 - 41, ""));
	    	 }
	    	 reqStr.append(FileChunk.getChars(58 + 66, ""));
	    	  
	    	 byte[] hdr = reqStr.toString().getBytes();
	    	 // The array holds the header text followed by the body. For example, 120 header bytes
	    	 // and a 300-byte body give 420 bytes, with the body starting at offset 120.
	    	 int len = hdr.length+(content==null?0:content.length);
	    	 int offset = 0;
	    	 
	    	 msg = new byte[len];
	    	 System.arraycopy(hdr, 0, msg, offset, hdr.length);
	    	 offset+=hdr.length;
	    	 if (content!=null)
	    		 System.arraycopy(content, 0, msg, offset, content.length);
    	 }
    	 catch(Exception e)
    	 {
    		 WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(FileChunk.getChars(17 + 93, "")+e.toString());
    	 }
    	 
    	 // Stays null if an exception is thrown before the array is allocated, so callers must
    	 // check for null.
    	 return msg;
    }

	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}

	
}

/*
 * Wraps one incoming request message as an IHTTPRequest by copying its header and body bytes out
 * of the message buffer and parsing them once in the constructor. The header bytes become a header
 * map, and the query-string parameters become a multi-valued parameter map. Body parameters are
 * added to the same map only when parseBodyForParams is called, and only the first such call does
 * anything. Port, remote address, SSL flag, path and content length are read live from the wrapped
 * message, and getByteRange interprets one header as a byte range.
 */
package com.lanteza.wms.httpstreamer.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.http.HTTPRequest;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;

public class HTTPStreamerRequest
  implements IHTTPRequest
{
  /**
   * Wrapped source message, which several getters below read directly instead of using the parsed
   * copies.
   */
  private RtmpRequestMessage rtmpRequest = null;
  /**
   * Keys from header lines after the first are lowercased, and getHeader lowercases its argument
   * to match them.
   */
  private Map<String, String> headers = new HashMap();
  /**
   * Each key maps to its values in the order they appear; a key seen without a value keeps an
   * empty list, and a repeated key appends to the same list.
   */
  private Map<String, List<String>> parameters = new HashMap();
  private byte[] headerBytes = null;
  private byte[] msgBytes = null;
  /**
   * Set before any check in parseBody, so body parameters are added at most once even if later
   * calls pass a different decode flag, and an empty or failing body is never retried.
   */
  private boolean bodyParsed = false;
  
  private String queryString = "";
  private String requestUri = "";
  private String requestUrl = "";
  
  public HTTPStreamerRequest(RtmpRequestMessage rtmpRequestMessage)
  {
    this.rtmpRequest = rtmpRequestMessage;
    parseRequest(this.rtmpRequest);
  }
  
  public RtmpRequestMessage getRTMPRequest()
  {
    return this.rtmpRequest;
  }
  
  /**
   * Header bytes come first in the buffer and body bytes after them, read from position 0; if the
   * buffer holds fewer bytes than the two lengths, the get calls throw and the constructor fails.
   */
  private final void parseRequest(RtmpRequestMessage rtmpRequestMessage)
  {
    ByteBuffer bb = rtmpRequestMessage.getBody();
    int headerLen = rtmpRequestMessage.getHeaderLength();
    int len = rtmpRequestMessage.getContentLength();
    
    this.headerBytes = new byte[headerLen];
    this.msgBytes = new byte[len];
    bb.position(0);
    bb.get(this.headerBytes);
    bb.get(this.msgBytes);
    
    // Must run before the lookup below, because the request target is read back out of the header
    // map that this call fills.
    parseHeaders(this.headerBytes);
    String uri = this.headers.get(Base64.insert("", 4 - 47));
    // With a missing or empty value, the query string and URL stay empty strings and no query
    // parameters are added.
    if ((uri != null) && (uri.length() != 0))
    {
      int paramIndex = uri.indexOf("");
      if (paramIndex < 0)
      {
        this.requestUrl = uri;
      }
      else
      {
        this.queryString = uri.substring(paramIndex + 1);
        this.requestUrl = uri.substring(0, paramIndex);
      }
      // Query-string parameters are always URL-decoded, unlike body parameters, which
      // parseBodyForParams() leaves undecoded by default.
      parseParams(this.queryString, true);
    }
  }
  
  private final void parseBody(boolean decode)
  {
    if (this.bodyParsed) {
      return;
    }
    this.bodyParsed = true;
    if (this.msgBytes == null) {
      return;
    }
    if (this.msgBytes.length == 0) {
      return;
    }
    try
    {
      // A failure while converting the body bytes is logged here; parseParams catches its own
      // errors, so parameters it added before failing remain.
      parseParams(new String(this.msgBytes, FileChunk.getChars(49 + 41, "")), decode);
    }
    catch (Exception ex) {
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(21 - 1, "") + ex.toString());
    }
  }
  
  public void parseBodyForParams(boolean decode)
  {
    parseBody(decode);
  }
  
  public void parseBodyForParams()
  {
    parseBody(false);
  }
  
  /**
   * Returns the input unchanged when decoding throws, so a malformed escape sequence leaves the
   * raw text in the parameter map.
   */
  private final String decodeUrl(String s)
  {
    String result = s;
    try {
      result = URLDecoder.decode(s, Base64.insert("", 5 * 37));
    }
    catch (Exception e) {
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(FileChunk.getChars(44 - 13, "") + s + Base64.insert("", 681 / 117) + e.toString());
    }
    return result;
  }
  
  /**
   * Splits the text into pairs and divides each non-empty pair at the index found: a positive
   * index gives key and value, a negative one makes the whole pair a key with no value, and an
   * index of zero drops the pair.
   */
  private final void parseParams(String s, boolean decode)
  {
    try
    {
      String[] pairs = s.split(Base64.insert("", 650 / 193));
      for (int i = 0; i < pairs.length; i++) {
        if (pairs[i].length() != 0)
        {
          String key = null;
          String value = null;
          int paramIndex = pairs[i].indexOf("");
          if (paramIndex > 0)
          {
            key = pairs[i].substring(0, paramIndex);
            value = pairs[i].substring(paramIndex + 1);
          }
          else if (paramIndex < 0) {
            key = pairs[i];
          }
          // Key and value are decoded separately, so an encoded separator inside a value survives
          // the split above.
          if ((key != null) && (decode)) {
            key = decodeUrl(key);
          }
          if ((value != null) && (decode)) {
            value = decodeUrl(value);
          }
          
          if (key != null)
          {
            List<String> valueList = this.parameters.get(key);
            if (valueList == null)
            {
              valueList = new ArrayList();
              this.parameters.put(key, valueList);
            }
            if (value != null) {
              valueList.add(value);
            }
          }
        }
      }
    } catch (Exception ex) {
      // An exception ends the loop, but pairs already stored before it stay in the map.
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 63 * 47) + ex.toString());
    }
  }
  
  /**
   * Converts the bytes to text, normalizes line endings to newlines, and splits them into lines;
   * empty lines are skipped, and only index 0 is treated as the request line, so a blank first
   * line means no request line is parsed.
   */
  private final void parseHeaders(byte[] headerBytes)
  {
    boolean debugLog = WMSLoggerFactory.getLogger(HTTPRequest.class).isDebugEnabled();
    String[] headerFields = null;
    
    try
    {
      headerFields = new String(headerBytes, Base64.insert("", -43 - 27)).replace(Base64.insert("", 27 * 19), "\n").replace("\r", "\n").split("\n");
    }
    catch (Exception ex) {
      WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 17 * 13) + ex.toString() + 
        "\n" + DebugUtils.formatBytes(headerBytes));
    }
    
    if (headerFields != null) {
      for (int i = 0; i < headerFields.length; i++) {
        if (headerFields[i].length() != 0) {
          if (i == 0)
          {
            try
            {
              // The request line is split on single spaces, e.g. with a single token all four puts
              // succeed with empty parts, then requestHeader[1] throws and is logged, leaving
              // requestUri empty.
              String[] requestHeader = headerFields[i].split(" ");
              this.headers.put(Base64.insert("", 75 - 23), headerFields[i]);
              this.headers.put(FileChunk.getChars(55 * 41, ""), requestHeader[0].toUpperCase());
              // Stores the second token without its first character (e.g. /live/a becomes live/a),
              // while requestUri below keeps the full token.
              this.headers.put(FileChunk.getChars(788 / 184, ""), (requestHeader.length > 1) ? requestHeader[1].substring(1) : "");
              this.headers.put(Base64.insert("", -21 - -47), (requestHeader.length > 2) ? requestHeader[2] : "");
              this.requestUri = requestHeader[1];
            }
            catch (Exception ex)
            {
              WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", 7 - 52) + headerFields[i] + FileChunk.getChars(243 / 78, "") + ex.toString());
            }
            
          }
          else
          {
            try
            {
              // A line that does not split into exactly two parts is retried with a second
              // separator, and is dropped if that also fails; the name is lowercased but the value
              // is stored untrimmed.
              String[] opts = headerFields[i].split(Base64.insert("", 430 / 84));
              if (opts.length != 2) {
                opts = headerFields[i].split("");
              }
              if (opts.length == 2) {
                this.headers.put(opts[0].toLowerCase(), opts[1]);
              }
            }
            catch (Exception ex) {
              WMSLoggerFactory.getLogger(HTTPRequest.class).error(Base64.insert("", -12 - 23) + headerFields[i] + FileChunk.getChars(483 / 126, "") + ex.toString());
            }
          }
        }
      }
    }
  }
  




  /**
   * Returns a copy, so changes by the caller do not affect this request's headers.
   */
  public Map<String, String> getHeaderMap()
  {
    Map<String, String> newHeaders = new HashMap();
    newHeaders.putAll(this.headers);
    return newHeaders;
  }
  

  /**
   * The key must be non-null because it is lowercased before the lookup.
   */
  public String getHeader(String key)
  {
    return this.headers.get(key.toLowerCase());
  }
  
  /**
   * Returns 0 for a missing header and for any value Integer.parseInt rejects, including one with
   * surrounding spaces, since the value is not trimmed.
   */
  public int getIntHeader(String key) {
    try {
      String value = this.headers.get(key.toLowerCase());
      if (value == null)
        return 0;
      return Integer.parseInt(value);
    }
    catch (Exception ex) {}
    
    return 0;
  }
  

  public Set<String> getHeaderNames()
  {
    Set<String> headerNames = new HashSet();
    headerNames.addAll(this.headers.keySet());
    return headerNames;
  }
  

  public String getMethod()
  {
    return getHeader(Base64.insert("", 1 + 9));
  }
  
  public String getQueryString() {
    return this.queryString;
  }
  

  public int getContentLength()
  {
    return this.rtmpRequest.getContentLength();
  }
  
  public String getRequestURI() {
    return this.requestUri;
  }
  
  public String getRequestURL() {
    return this.requestUrl;
  }
  
  public String getContentType()
  {
    return getHeader(Base64.insert("", 109 + 83));
  }
  

  /**
   * Gives the first value stored for the key, or null when the key is absent or was seen without
   * any value.
   */
  public String getParameter(String key)
  {
    String value = null;
    List<String> valueList = this.parameters.get(key);
    if (valueList != null) {
      if (valueList.size() > 0) {
        value = valueList.get(0);
      }
    }
    return value;
  }
  
  public Set<String> getParameterNames() {
    Set<String> parameterNames = new HashSet();
    parameterNames.addAll(this.parameters.keySet());
    return parameterNames;
  }
  
  /**
   * Returns null for an unknown key and an empty array for a key seen without a value.
   */
  public String[] getParameterValues(String key) {
    String[] values = null;
    List<String> valueList = this.parameters.get(key);
    if (valueList != null)
    {
      values = new String[valueList.size()];
      int i = 0;
      Iterator<String> iterator = valueList.iterator();
      while (iterator.hasNext())
      {
        String value = iterator.next();
        values[(i++)] = value;
      }
    }
    return values;
  }
  


  /**
   * Unlike the header and name getters, this returns the live map, so changes by the caller alter
   * this request's parameters.
   */
  public Map<String, List<String>> getParameterMap()
  {
    return this.parameters;
  }
  

  /**
   * Each call returns a new stream positioned at the start of the full body.
   */
  public InputStream getInputStream()
  {
    return new ByteArrayInputStream(this.msgBytes);
  }
  

  public String getProtocol()
  {
    return getHeader(Base64.insert("", 25 * 19));
  }
  
  public String getScheme() {
    return FileChunk.getChars(49 * 45, "");
  }
  
  public String getServerName() {
    return MediaStreamBase.productName + " " + ReleaseInfo.getVersion() + Base64.insert("", 106 + 92) + ReleaseInfo.getBuildNumber();
  }
  
  public int getServerPort() {
    return this.rtmpRequest.getHostPort().getPort();
  }
  
  public String getRemoteAddr() {
    return this.rtmpRequest.getSessionInfo().getIpAddress();
  }
  
  public String getRemoteHost() {
    return this.rtmpRequest.getSessionInfo().getIpAddress();
  }
  

  public boolean isSecure()
  {
    return this.rtmpRequest.getSessionInfo().isSSL();
  }
  
  /**
   * The whole header value is passed as the language to Locale, with no splitting of lists or
   * quality values.
   */
  public Locale getLocale()
  {
    String acceptLanguage = getHeader(Base64.insert("", 1247 / 210));
    if (acceptLanguage == null)
      acceptLanguage = Base64.insert("", 32 - 17);
    return new Locale(acceptLanguage);
  }
  

  public String getPath()
  {
    return this.rtmpRequest.getPath();
  }
  
  public byte[] getHeaderBytes() {
    return this.headerBytes;
  }
  public byte[] getMsgBytes() {
    return this.msgBytes;
  }
  


  /**
   * Returns null unless the header is present, non-empty after trimming, and passes both index
   * checks; otherwise the text around the dash-style split gives start and end.
   */
  public HTTPStreamerByteRange getByteRange()
  {
    HTTPStreamerByteRange range = null;
    String rangeStr = getHeader(FileChunk.getChars(116 + 38, ""));
    long rangeStart; if ((rangeStr != null) && 
      (rangeStr != null)) {
      rangeStr = rangeStr.trim();
      if (rangeStr.length() > 0)
      {
        int prefixIndex = -1;
        prefixIndex = rangeStr.indexOf("");
        if (prefixIndex >= 0)
        {
          rangeStr = rangeStr.substring(prefixIndex + 1);
          



          if (rangeStr.indexOf("") < 0)
          {
            int rangeIndex = rangeStr.indexOf("");
            if (rangeIndex >= 0)
            {
              String sStart = rangeStr.substring(0, rangeIndex);
              String sEnd = "";
              if (rangeStr.length() >= rangeIndex + 1) {
                sEnd = rangeStr.substring(rangeIndex + 1);
              }
              range = new HTTPStreamerByteRange();
              // An empty start sets rangeStart to -1, while a start that fails to parse leaves it
              // at 0.
              rangeStart = 0L;
              if (sStart.length() > 0) {
                try
                {
                  rangeStart = Long.parseLong(sStart);
                }
                catch (Exception ex) {}
              } else {
                rangeStart = -1L;
              }
              
              long rangeEnd = -1L;
              if (sEnd.length() > 0) {
                try
                {
                  rangeEnd = Long.parseLong(sEnd);
                } catch (Exception ex) {}
                // An end that fails to parse stays -1, and an end below the start is also reset to
                // -1, so rangeLen is not set in either case.
                if (rangeEnd < rangeStart) {
                  rangeEnd = -1L;
                }
              }
              range.rangeStart = rangeStart;
              if (rangeEnd >= 0L) {
                // Inclusive end, e.g. start 100 and end 199 give rangeLen 199 + 1 - 100 = 100.
                range.rangeLen = (rangeEnd + 1L - range.rangeStart);
                if (range.rangeLen < 0L) {
                  range.rangeLen = -1L;
                }
              }
            }
          }
        }
      }
    }
    return range;
  }
}

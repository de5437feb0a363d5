/*
 * Holds one incoming tunnelled request: the raw body buffer, the session, the virtual host name,
 * the parsed HTTP header fields, and the protocol number and request type derived from them.
 * decodeHeader is the central step. It starts from the protocol set at construction and may change
 * it based on the user agent, the path and protocolStr. For protocol 3 it then splits the path
 * into a type token, a client id and a sequence number. clone copies every field onto a new
 * instance whose body wraps a caller-supplied byte range, and the other members are plain
 * accessors.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.httpstreamer.util.HTTPStreamerUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;

import org.apache.mina.common.ByteBuffer;

public class RtmpRequestMessage
{
	public static final int REQTYPE_UNKNOWN = 0;
	public static final int REQTYPE_OPEN = 1;
	public static final int REQTYPE_SEND = 2;
	public static final int REQTYPE_IDLE = 3;
	public static final int REQTYPE_CLOSE = 4;
	public static final int REQTYPE_FCS = 5;
	public static final int REQTYPE_RTSP = 6;

	/**
	 * Default substring list that decodeHeader uses when the caller passes a null list.
	 */
	public static final String REQUSERAGENT_FLASH[] = new String[] { Base64.insert("", (257/45)), Base64.insert("", (676/181)), Base64.insert("", (25+108))};
	
	private ByteBuffer body = null;
	/**
	 * decodeHeader compares this against 3, 32 and 37, and can set it to 3, 32, 34, 37 or 40.
	 */
	private int protocol = 3;
	private boolean ssl = false;
	private String vHostName = FileChunk.getChars((1349/230),"");
	private RtmpSessionInfo sessionInfo = null;
	private long lastReadTime = 0;

	/**
	 * decodeHeader resets this to SEND on every call, and to UNKNOWN before it classifies a
	 * protocol 3 path.
	 */
	private int type = REQTYPE_SEND;
	/**
	 * Stays -1 until decodeHeader sees a path that splits into exactly three parts whose second
	 * part parses as an int.
	 */
	private int clientId = -1;
	private long sequence = -1;

	private int contentLength = 0;
	private int headerLength = 0;
	
	/**
	 * No-argument constructor, also used by clone. Session and virtual host stay null, and
	 * userAgent and protocolStr are replaced with fixed strings.
	 */
	public RtmpRequestMessage()
	{
		super();
		userAgent = Base64.insert("", (7-(-61)));
		protocolStr = Base64.insert("", (525/129));
		updateCreateTime();
	}

	public RtmpRequestMessage(RtmpSessionInfo sessionInfo, String vHostName, int protocol, boolean ssl)
	{
		super();
		this.sessionInfo = sessionInfo;
		this.vHostName = vHostName;
		this.protocol = protocol;
		this.ssl = ssl;
		updateCreateTime();
	}

	/**
	 * Both constructors call this, so createTime is set once an instance exists. clone then
	 * overwrites it with the source's value.
	 */
	private final void updateCreateTime()
	{
		createTime = System.currentTimeMillis();			
	}
	
	/**
	 * ByteBuffer.wrap shares srcData without copying it, so the clone's body starts at offset with
	 * its limit at offset+size, and later writes into that range show through. Reference fields
	 * such as sessionInfo, vHost, hostPort and the streamer adapter are shared with the source,
	 * not duplicated.
	 */
	public RtmpRequestMessage clone(byte[] srcData, int offset, int size)
	{
		RtmpRequestMessage theClone = new RtmpRequestMessage();
		theClone.body = ByteBuffer.wrap(srcData, offset, size);
		theClone.protocol=this.protocol;
		theClone.ssl=this.ssl;
		theClone.vHostName=this.vHostName;
		theClone.sessionInfo=this.sessionInfo;
		theClone.lastReadTime=this.lastReadTime;
		
		theClone.type=this.type;
		theClone.clientId=this.clientId;
		theClone.sequence=this.sequence;
		
		theClone.contentLength=this.contentLength;
		theClone.headerLength=this.headerLength;
	
		theClone.userAgent=this.userAgent;
		theClone.hostPort = this.hostPort;
		theClone.vHost = this.vHost;
		theClone.fcsCommand = this.fcsCommand;

		theClone.protocolStr = this.protocolStr;
		theClone.contentType = this.contentType;
		theClone.accept = this.accept;
		theClone.method = this.method;
		theClone.httpStreamerAdapter = this.httpStreamerAdapter;
		theClone.path = this.path;
		// Copied after the constructor stamped the current time, so the clone reports the source's
		// creation time.
		theClone.createTime = this.createTime;
		
		return theClone;
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append(FileChunk.getChars((1513/241),""));
		s.append(FileChunk.getChars((-51-(-9)),"")+method+Base64.insert("", (48-6)));
		s.append(FileChunk.getChars((53+55),"")+path+ FileChunk.getChars((29*45),""));
		s.append(FileChunk.getChars((29*63),"")+ protocolStr+ Base64.insert("", (3*31)));
		s.append(Base64.insert("", (94+44))+
		contentType+Base64.insert("", (180/51)));
		s.append(Base64.insert("", (5*21))+ accept+ FileChunk.getChars((-42-(-21)),""));
		s.append(FileChunk.getChars((586/133),"")+ protocol+ Base64.insert("", (732/221)));
		s.append(FileChunk.getChars((110+4),"")+ vHostName+ Base64.insert("", (810/233)));
		s.append(FileChunk.getChars((789/133),"")+ userAgent+ Base64.insert("", ((20-(-27)))));
		s.append("");
		return s.toString();
	}
	
	// Incoming request
	public ByteBuffer getBody()
	{
		return body;
	}
	
	public void setBody(ByteBuffer body)
	{
		this.body = body;
	}
	
	public int getProtocol()
	{
		return protocol;
	}
	
	public void setProtocol(int protocol)
	{
		this.protocol = protocol;
	}
	
	public String getVHostName()
	{
		return vHostName;
	}
	
	public void setVHostName(String vHostName)
	{
		this.vHostName = vHostName;
	}
	
	public boolean isSSL()
	{
		return ssl;
	}

	public void setSSL(boolean ssl)
	{
		this.ssl = ssl;
	}
	
	public RtmpSessionInfo getSessionInfo()
	{
		return sessionInfo;
	}
	
	public void setSessionInfo(RtmpSessionInfo sessionInfo)
	{
		this.sessionInfo = sessionInfo;
	}
	
	public long getLastReadTime()
	{
		return lastReadTime;
	}

	public void setLastReadTime(long lastReadTime)
	{
		this.lastReadTime = lastReadTime;
	}
	
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * The userAgent, path and vHost parameters shadow the fields of the same names, and none of
	 * them is stored on the message. The protocolStr field, however, is read, so it must be set
	 * before calling.
	 */
	public void decodeHeader(IVHost vHost, String userAgent, String requestUserAgentList[], HostPort hostPort, String path)
	{
		type = REQTYPE_SEND;
		
		// Only protocol 32 with a non-null user agent is checked. The first list entry found as a
		// substring switches it to 3, and an empty list leaves 32.
		if( protocol == 32 && userAgent != null)
		{
			if (requestUserAgentList == null)
				requestUserAgentList = REQUSERAGENT_FLASH;

			for(int i=0; i<requestUserAgentList.length; i++)
			{
				if (userAgent.indexOf(requestUserAgentList[i]) >= 0)
				{
					protocol = 3;
					break;
				}
			}
			
			// a matching user agent only keeps the tunnelled protocol for known request types
			if (protocol == 3 && path != null)
			{
				// The first element is compared with five fixed tokens. If none is equal, protocol
				// returns to 32.
				String[] strArray = path.split("");
				if(strArray == null)
					protocol = 32;
				else
				{
					String strType = strArray[0];
					if(!strType.equals(Base64.insert("", (932/169)))){
					if(!strType.equals(FileChunk.getChars((-6-(-36)),""))){
					if(!strType.equals(Base64.insert("", (55*11)))){
					if(!strType.equals(Base64.insert("", (115+114)))){
					if(!strType.equals(Base64.insert("", (33*5))))
					{
						protocol = 32;
					}}}}}
				}
			}
		}

		// For protocol 32, the protocolStr prefix decides 34 or 40 first. Only when neither prefix
		// matches and both hostPort and vHost are non-null is the path mapped to a streamer
		// adapter. A match switches to 37 and stores the adapter.
		if(protocol == 32)
		{
			if(protocolStr.startsWith(FileChunk.getChars((581/157),"")))
			{
				protocol=34;
			}
			else if(protocolStr.startsWith(FileChunk.getChars((17-11),"")))
			{
				protocol=40;
			}
			else if ((hostPort != null) && (vHost != null))
			{
				// check the path for a streamer request
				IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
				if (httpStreamerAdapter != null)
				{
					protocol=37;
					this.httpStreamerAdapter = httpStreamerAdapter;
				}
			}
		}
		else if( (protocol == 37) && (hostPort != null) && (vHost != null))
		{
			IHTTPStreamerAdapter httpStreamerAdapter = HTTPStreamerUtils.pathToAdapter(vHost, hostPort, path);
			if (httpStreamerAdapter != null)
			{
				protocol=37;
				this.httpStreamerAdapter = httpStreamerAdapter;
			}
		}

		// Path must be non-null here: a null path with protocol 3 throws NullPointerException at
		// the split.
		if(protocol == 3)
		{
			type = REQTYPE_UNKNOWN;
			
			String strArray[] = path.split("");
			String strType = strArray[0];
			
			// Any parse failure is swallowed. If the second part parses but the third does not,
			// clientId is updated while sequence keeps its earlier value.
			if (strArray.length==3){
				try{      clientId = Integer.parseInt(strArray[1]);
				sequence = Long.parseLong(strArray[2]);}catch(Exception e){}}

			// Tokens are tested in order and the first equal one sets the type. If none matches,
			// the type stays UNKNOWN.
			if(strType.equals(Base64.insert("", (27*49))))
				type = REQTYPE_IDLE;
			else if(strType.equals(Base64.insert("", (18-(-54)))))
				type = REQTYPE_SEND;
			else if(strType.equals(FileChunk.getChars((798/221),"")))
				type = REQTYPE_OPEN;
			else if(strType.equals(FileChunk.getChars((36-28),"")))
				type = REQTYPE_CLOSE;
			else if(strType.equals(Base64.insert("", (194/49))))
			{
				// fcsCommand starts from a fixed default and is replaced by the second path part
				// when there is one.
				type = REQTYPE_FCS;
				fcsCommand = FileChunk.getChars((10-(-10)),"");
				if(strArray.length >= 2)
				{
					fcsCommand = strArray[1];
				}
			}
		}
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getClientId()
	{
		return clientId;
	}
	
	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}
	
	public long getSequence()
	{
		return sequence;
	}
	
	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}
	
	public int getContentLength()
	{
		return contentLength;
	}
	
	public void setContentLength(int contentLength)
	{
		this.contentLength = contentLength;
	}
	
	public int getHeaderLength()
	{
		return headerLength;
	}
	
	public void setHeaderLength(int headerLength)
	{
		this.headerLength = headerLength;
	}
	
	private String userAgent = FileChunk.getChars((-17-(12)),"");
	private HostPort hostPort = null;
	private IVHost vHost = null;
	private String fcsCommand = null;

	public String getUserAgent()
	{
		return userAgent;
	}
	
	public void setUserAgent(String userAgent)
	{
		this.userAgent = userAgent;
	}

	public HostPort getHostPort()
	{
		return hostPort;
	}
	
	public void setHostPort(HostPort hostPort)
	{
		this.hostPort = hostPort;
	}

	public IVHost getVHost()
	{
		return vHost;
	}
	
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public String getFcsCommand()
	{
		return fcsCommand;
	}
	
	public void setFcsCommand(String fcsCommand)
	{
		this.fcsCommand = fcsCommand;
	}
	
	private String protocolStr = FileChunk.getChars((3*45),"");
	private String contentType = "";
	private String accept = "";
	private String method = "";
	private IHTTPStreamerAdapter httpStreamerAdapter = null;
	private String path = "";
	/**
	 * -1 only before a constructor body runs. Both constructors overwrite it.
	 */
	private long createTime = -1;
	
	public String getProtocolStr()
	{
		return protocolStr;
	}
	
	public void setProtocolStr(String protocolStr)
	{
		this.protocolStr = protocolStr;
	}

	/**
	 * Exact, case-sensitive equality with a fixed string. A null protocolStr gives false.
	 */
	public boolean isHTTP10()
	{
		if(protocolStr == null)
			return false;
		
		return (protocolStr.equals(Base64.insert("", (368/71))));
	}
	public String getContentType()
	{
		return contentType;
	}
	
	public void setContentType(String contentType)
	{
		this.contentType = contentType;
	}

	public IHTTPStreamerAdapter getHTTPStreamerAdapter()
	{
		return httpStreamerAdapter;
	}

	public String getPath()
	{
		return path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public String getAccept()
	{
		return accept;
	}
	
	public void setAccept(String accept)
	{
		this.accept = accept;
	}
	
	public String getMethod()
	{
		return method;
	}
	
	public void setMethod(String method)
	{
		this.method = method;
	}

	public long getCreateTime()
	{
		return createTime;
	}
}

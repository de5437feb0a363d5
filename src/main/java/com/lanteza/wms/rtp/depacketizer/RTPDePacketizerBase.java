/*
 * Supplies the shared machinery for the concrete depacketizers. It strips RTP padding and header
 * extensions, filters RTP and RTCP packets by sender host and SSRC, records the publish codec ids
 * once, warns when RTCP time sync is slow to arrive, and attaches an optional configured RTCP
 * event listener. Call init after setProperties so the warning interval is read from the merged
 * properties. The RTP and RTCP checks each capture their settings on their first packet, but both
 * compare against the same expectedSSRC, so whichever stream is seen first fixes the SSRC for
 * both.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

abstract public class RTPDePacketizerBase implements IRTPDePacketizer
{
	protected RTPContext rtpContext = null;
	protected RTPDePacketizerItem rtpDePacketizerItem = null;

	/**
	 * -1 means no SSRC has been captured yet; the first checked RTP or RTCP packet stores its
	 * 32-bit SSRC here.
	 */
	private long expectedSSRC = -1;
	/**
	 * Shared by the RTP address warning, the RTP SSRC warning and the RTCP address warning, so
	 * only the first of these is ever logged.
	 */
	private boolean ssrcWarningLogged = false;
	private boolean rtcpWarningLogged = false;
	
	protected boolean debugLog = false;
	
	/**
	 * True until the first RTP check copies the stream's SSRC and address settings; later changes
	 * to the stream are not picked up.
	 */
	private boolean rtpSSRCInitialized = true;
	private boolean rtpCheckSSRCEnabled = true;
	/**
	 * Null disables the address check; it is set to the first packet's source host when address
	 * checking is on.
	 */
	private String rtpRemoteHost = null;

	private boolean rtcpSSRCInitialized = true;
	private boolean rtcpCheckSSRCEnabled = true;
	private String rtcpRemoteHost = null;

	/**
	 * Milliseconds between repeated RTCP-missing warnings; zero or less turns them off.
	 */
	protected int rtcpMissingWarningTime = 6000;
	/**
	 * -1 until the first checkRTCPMissingWarning call starts the timer.
	 */
	protected long lastRTCPCheckTime = -1;
	protected static final String RTCPWAITING_WARNING = "";
	protected WMSProperties properties = new WMSProperties();
	
	/**
	 * Built at construction, before init has run, with a reference back to this depacketizer.
	 */
	protected RTCPHandler rtcpHandler = new RTCPHandler(this);
	
	/**
	 * Latch so each codec id is pushed to the track only once per depacketizer instance.
	 */
	protected boolean setVideoCodecId = false;
	protected boolean setAudioCodecId = false;

	protected RTPReceiverReportHandler receiverReportHandler = new RTPReceiverReportHandler();
	
	/**
	 * Returns the size without RTP padding. When bit 0x20 of the first header byte is set, the
	 * last byte holds the padding count: a size of 172 ending in byte 4 gives 168. A count larger
	 * than the packet clamps to 0, and a size of 0 is returned unchanged.
	 */
	protected int removeRTPPadding(byte[] data, int offset, int size)
	{
		int dataSize = size;

	    if (dataSize > 0)
	    {
	        boolean isPadding = ((data[offset + 0] >>  5) & 0x1) == 1;
	        if (isPadding)
	        {
	        	int trailingBytes = data[offset + dataSize - 1] & 0xff;
	        	dataSize = dataSize - trailingBytes;
	        	if (dataSize < 0)
	        		dataSize = 0;
	        }
	    }

	    return dataSize;
	}
	
	protected void setVideoCodecId(RTPTrack rtpTrack, int videoCodecId)
	{
		if (!setVideoCodecId)
		{
			rtpTrack.setPublishVideoCodecId(videoCodecId);
			setVideoCodecId = true;
		}
	}
	
	protected void setAudioCodecId(RTPTrack rtpTrack, int audioCodecId)
	{
		if (!setAudioCodecId)
		{
			rtpTrack.setPublishAudioCodecId(audioCodecId);
			setAudioCodecId = true;
		}
	}

	public void setProperties(WMSProperties properties)
	{
		// Merges into the existing map rather than replacing it, so repeated calls accumulate keys
		// and later values win.
		this.properties.putAll(properties);
	}

	public WMSProperties getProperties()
	{
		return properties;
	}
	
	public void init(RTPContext rtpContext, RTPDePacketizerItem rtpDePacketizerItem)
	{
		this.rtpContext = rtpContext;
		this.rtpDePacketizerItem = rtpDePacketizerItem;
		
		// Falls back to the current value, 6000 unless already changed, when the property is
		// absent.
		rtcpMissingWarningTime = properties.getPropertyInt(Base64.insert("", 9 - 2), rtcpMissingWarningTime);
			
		initDebugLog();
	}
	
	protected void initDebugLog()
	{
		WMSLogger logger = WMSLoggerFactory.getLogger(null);
		debugLog = logger.isDebugEnabled();  
	}
	
	/**
	 * The first call only starts the clock. Later calls log once the interval has passed and then
	 * restart it, so with 6000 a stream still lacking sync warns at most once every six seconds of
	 * calls.
	 */
	public void checkRTCPMissingWarning()
	{
		if (lastRTCPCheckTime == -1)
			lastRTCPCheckTime = System.currentTimeMillis();
		else if ((rtcpMissingWarningTime > 0) && (System.currentTimeMillis() - lastRTCPCheckTime > rtcpMissingWarningTime))
		{
			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(FileChunk.getChars(598 / 92, ""));
			lastRTCPCheckTime = System.currentTimeMillis();
		}
	}

	/**
	 * Returns false when address checking is on and the packet's host differs from the first host
	 * seen, or when SSRC checking is on and the SSRC differs from expectedSSRC.
	 */
	public boolean checkRTPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		if (rtpSSRCInitialized)
		{
			rtpCheckSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
				this.rtpRemoteHost = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
			rtpSSRCInitialized = false;
		}
		
		boolean res = true;
		
		if (rtpRemoteHost != null)
		{
			if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress)remoteAddress).getAddress().getHostAddress().equals(rtpRemoteHost))
				{
		    		res = false;
		    		if (!res && !ssrcWarningLogged)
		    		{
		    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 100 + 114) + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + "" + rtpRemoteHost);
		    			ssrcWarningLogged = true;
		    		}
				}
			}
		} 
		
		boolean ssrcRes = true;
		
		if (rtpCheckSSRCEnabled)
		{
	    	ssrcRes = false;
	    	// Bytes 8 to 11 of the fixed RTP header hold the sender's SSRC.
	    	long remoteSSRC = BufferUtils.byteArrayToLong(data, offset+8, 4);
	    	if (expectedSSRC == -1)
	    	{
	    		expectedSSRC = remoteSSRC; 
	    		ssrcRes = true;
	    	}
	    	else if (remoteSSRC == expectedSSRC)
	    		ssrcRes = true;
	    	
	    	if (!ssrcRes && !ssrcWarningLogged)
	    	{
	    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", -23 - -3)+Long.toHexString(expectedSSRC)+""+Long.toHexString(remoteSSRC));
	    		ssrcWarningLogged = true;
	    	}
		}
    	
    	return res && ssrcRes;
	}
	
	/**
	 * Same filter as checkRTPSSRC with its own captured settings and host. The SSRC comes from
	 * bytes 4 to 7, after the 4-byte RTCP common header, and is compared with the same
	 * expectedSSRC that RTP uses.
	 */
	public boolean checkRTCPSSRC(SocketAddress remoteAddress, RTPTrack rtpTrack, byte[] data, int offset, int size)
	{
		
		if (rtcpSSRCInitialized)
		{
			rtcpCheckSSRCEnabled = rtpTrack.getRTPStream().isCheckSSRC();
			if (rtpTrack.getRTPStream().isCheckIpAddr() && remoteAddress != null && remoteAddress instanceof InetSocketAddress)
				this.rtcpRemoteHost = ((InetSocketAddress)remoteAddress).getAddress().getHostAddress();
			rtcpSSRCInitialized = false;
		}

		boolean res = true;
		
		if (this.rtcpRemoteHost != null)
		{
			if (remoteAddress != null && remoteAddress instanceof InetSocketAddress)
			{
				if (!((InetSocketAddress)remoteAddress).getAddress().getHostAddress().equals(this.rtcpRemoteHost))
				{
		    		res = false;
		    		if (!res && !ssrcWarningLogged)
		    		{
		    			WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", 55 - 19) + ((InetSocketAddress)remoteAddress).getAddress().getHostAddress() + "" + rtpRemoteHost);
		    			ssrcWarningLogged = true;
		    		}
				}
			}
		} 
		
		boolean ssrcRes = true;
		
		if (rtcpCheckSSRCEnabled)
		{
	    	ssrcRes = false;
	    	
		    long remoteSSRC = BufferUtils.byteArrayToLong(data, offset+4, 4);
	    	if (expectedSSRC == -1)
	    	{
	    		expectedSSRC = remoteSSRC; 
	    		ssrcRes = true;
	    	}
	    	else if (remoteSSRC == expectedSSRC)
	    		ssrcRes = true;
	    	
	    	// RTCP SSRC mismatches have their own one-time flag, separate from the shared address
	    	// flag.
	    	if (!ssrcRes && !rtcpWarningLogged)
	    	{
	    		WMSLoggerFactory.getLogger(RTPDePacketizerMPEG4AAC.class).warn(Base64.insert("", -55 - -37)+Long.toHexString(expectedSSRC)+""+Long.toHexString(remoteSSRC));
	    		rtcpWarningLogged = true;
	    	}
		}
    	
    	return res && ssrcRes;
	}

	/**
	 * Acts only when the stream has an application instance. It loads the class named in the
	 * properties, which needs a no-argument constructor and must implement IRTCPEventNotify, gives
	 * it the timecode provider and registers it with the handler. Any load, cast or construction
	 * failure is logged and the depacketizer carries on without the listener.
	 */
	public void setupAppInstanceRTCPEventHandler(IRTPTimecodeProvider timecodeProvider, RTCPHandler rtcpHandler, RTPTrack rtpTrack)
	{
		if (rtpTrack.getStream().getAppInstance() != null)
    	{
        	// look for appInstance handlers and add those RTCP event handlers
        	String rtcpEventHandlerClassName = properties.getPropertyStr(Base64.insert("", 43 * 15));
        	if (rtcpEventHandlerClassName != null)
        	{
        		try
		        {
		        	Class<?> rtcpEventHandlerClass = Class.forName(rtcpEventHandlerClassName);
		        	if (rtcpEventHandlerClass != null)
		        	{
		        		IRTCPEventNotify rtcpEventHandler = (IRTCPEventNotify)rtcpEventHandlerClass.newInstance();
		                if(rtcpEventHandler != null) 
		                {
		                	rtcpEventHandler.setTimecodeProvider(timecodeProvider);
		                	rtcpHandler.addEventListener(rtcpEventHandler);
		                } 
		                else
		                {
		                	WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.insert("", 612 / 199) + rtcpEventHandlerClassName);
		                }
		        	}
		        	else
		        	{
		        		WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).warn(Base64.insert("", 35 * 51) + rtcpEventHandlerClassName);
		        	}
		        }
		        catch (Exception e)
		        {
		        	WMSLoggerFactory.getLogger(RTPDePacketizerBase.class).error(FileChunk.getChars(-7 - -3, "") + e.toString());
		        }		
        	}
    	}
		
	}
	
	// Bit 4 of the first byte of the header = 0x10
	public int skipRTPExtensions(byte[] data, int offset, int size, int hdrSize)
	{
		// Returns the payload offset past any header extension. The extension length in bytes 2
		// and 3 counts 32-bit words and excludes its own 4-byte header, hence the +1: a length of
		// 2 after a 12-byte header gives 12 + (2+1)*4 = 24. An offset at or past size falls back
		// to hdrSize.
		int dataOffset = hdrSize;
		int extensionFlag = (data[offset + 0] >> 4) & 0x1;
		if (extensionFlag == 1) 
		{
			int extensionSize = (((data[offset + dataOffset + 2]&0xff) << 8) + (data[offset + dataOffset + 3]&0xff));
			extensionSize += 1;
			dataOffset +=  (extensionSize << 2);
			if (dataOffset >= size)
				dataOffset = hdrSize;
		}
		
		return dataOffset;
	}
	
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return receiverReportHandler;
	}
}

/*
 * Passes every RTP and RTCP packet unchanged to a wrapped depacketizer and, while a record file is
 * open, also appends each packet to that file. startup opens the file, named from the stream name
 * and the track's RTP input port and mapped through the application instance; shutdown closes it.
 * The other lifecycle and query calls only forward. Writes, open and close all synchronize on
 * lock, and record times are milliseconds since the first packet written by either handler.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer depacketizer = null;
	private File recordFile = null;
	/**
	 * Non-null only between a successful open in startup and shutdown; packets arriving outside
	 * that window are forwarded but not recorded.
	 */
	private RandomAccessFile recordStream = null;
	private Object lock = new Object();
	/**
	 * Set by whichever handler records first, so RTP and RTCP records share one time base.
	 */
	private long recordStartMillis = -1;
	
	
	public WMSProperties getProperties()
	{
		return depacketizer.getProperties();
	}
	
    public void setDePacketizer(IRTPDePacketizer dePacketizer)
    {
    	this.depacketizer = dePacketizer;
    }

	public boolean canHandle(RTPTrack track)
	{
		return depacketizer.canHandle(track);
	}
	
	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack track, byte buf[], int off, int len)
	{
		depacketizer.handleRTCPPacket(socketAddr, track, buf, off, len);
		
		if (recordStream != null)
		{
			synchronized(lock)
			{
				try
				{
					long sysTime = System.currentTimeMillis(); 
					if (recordStartMillis == -1)
						recordStartMillis = sysTime;
					// E.g. a packet arriving 250 ms after the first recorded one is written with
					// time 250.
					long time = sysTime - recordStartMillis;
					
					// record layout: tag, length, relative time, packet data
					String dataTag = Base64.insert("", 57 * 35);
					recordStream.write(dataTag.getBytes());
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(time));
					recordStream.write(buf, off, len);
				}
				catch(Exception e)
				{
					// Write failures are logged and that packet is skipped; the stream stays open
					// for later packets.
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 712 / 102)+recordFile+Base64.insert("", 320 / 71)+e.toString());
				}
			}
		}
	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack track, byte buf[], int off, int len)
	{
		// The packet reaches the depacketizer first; recording then mirrors the RTCP handler.
		depacketizer.handleRTPPacket(socketAddr, track, buf, off, len);
		
		if (recordStream != null)
		{
			synchronized(lock)
			{
				try
				{
					long sysTime = System.currentTimeMillis(); 
					if (recordStartMillis == -1)
						recordStartMillis = sysTime;
					long time = sysTime - recordStartMillis;

					String dataTag = Base64.insert("", 91 + 111);
					recordStream.write(dataTag.getBytes());
					recordStream.write(BufferUtils.longToByteArray(len));
					recordStream.write(BufferUtils.longToByteArray(time));
					recordStream.write(buf, off, len);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 27 * 47)+recordFile+Base64.insert("", 1063 / 183)+e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpContext, RTPDePacketizerItem dePacketizerItem)
	{
		this.depacketizer.init(rtpContext, dePacketizerItem);
	}

	public void setProperties(WMSProperties props)
	{
		this.depacketizer.setProperties(props);
	}
	
	public void shutdown(RTPTrack rtpTrack)
	{
		this.depacketizer.shutdown(rtpTrack);

		// first handle the recordStream
		if (recordStream != null)
		{
			synchronized(lock)
			{
				try
				{
					recordStream.close();
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(29 - -13, "")+recordFile+Base64.insert("", 56 - -56)+e.toString());
				}
	
				// Cleared even when close fails, so no later packet is written.
				recordStream = null;
			}
			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(903 / 174, "")+recordFile);
		}
		
	}

	public void startup(RTPTrack rtpTrack)
	{
		this.depacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		
		if (rtpStream!=null)
		{
    		IApplicationInstance appInstance = rtpStream.getAppInstance();
    		if (appInstance!=null)
    		{
	    		IMediaStream stream = rtpStream.getStream();
	    		String fileName = rtpStream.getStreamName()+""+rtpTrack.getRTPInPortNum();
	    		
	    		// A null result leaves recording off for this track.
	    		recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, fileName, FileChunk.getChars(88 + 41, ""), null);
	    		if (recordFile!=null)
	    		{
	    			try
	    			{
	    				// An existing file at that path is passed to FileUtils.versionFile before
	    				// a new file is opened.
	    				if (recordFile.exists())
		    				FileUtils.versionFile(recordFile);
						synchronized(lock)
						{
							recordStream = new WowzaRandomAccessFile(recordFile, Base64.insert("", 25 * 37));
						}
					}
	    			catch (Exception e)
	    			{
	    				// On open failure recordStream stays null, so packets are only forwarded.
	    				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(65 + 87, "")+recordFile+Base64.insert("", -11 - -63)+e.toString());
					}
	    			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 502 / 124)+recordFile);
	    		}
    		}			
		}
	}

	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return this.depacketizer.getReceiverReportHandler();
	}
}

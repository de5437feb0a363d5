/*
 * An ILogNotify listener that converts running byte and duration totals, published as global log
 * values, into the increase since the previous event for the same session or stream. onLog first
 * clears the increment values from the previous call. For either of two categories it reads the
 * current totals, compares them with the snapshot kept under that key in one of two maps, and
 * publishes the differences as global values. The first event for a key stores a baseline and
 * publishes zeros. A snapshot is removed when the event equals a given constant. Any exception is
 * swallowed, leaving the increments absent.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;

public class LogNotifyCalculateIncremental implements ILogNotify
{	
	public final static String FD_cs_bytes_inc = "";		
	public final static String FD_sc_bytes_inc = "";		
	public final static String FD_cs_stream_bytes_inc = "";
	public final static String FD_sc_stream_bytes_inc = "";
	public final static String FD_x_duration_inc = "";
	
	/**
	 * Last client totals, keyed by the client id joined with the client start time.
	 */
	Map<String,ClientLogInfo> clientLogInfos = new HashMap<String,ClientLogInfo>();
	/**
	 * Last stream totals, keyed by the client id, the application instance and the stream source.
	 */
	Map<String,StreamLogInfo> streamLogInfos = new HashMap<String,StreamLogInfo>();
	
	public LogNotifyCalculateIncremental()
	{
	}
	
	public void onLog(Level level, String message, IMediaStream stream, String category, String event, int clientCTime, String logText)
	{
		try
		{
			// Clearing comes first, so an event that fails below or matches neither category never
			// carries stale increments from an earlier call.
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 260 / 53));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 21 * 61));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(9 * 15, ""));
			WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(29 - -29, ""));
			WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 122 + 116));

			if (category.equals(Base64.insert("", 53 * 5)))
			{	
				String serverClientId = (String)WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 15 * 19));
				// A missing value makes the Integer cast-and-toString throw NullPointerException;
				// the catch block absorbs it and no increments are published.
				String clientStartTime = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(41 * 9, ""))).toString(); 
				String clientLogInfoKey = serverClientId + "" + clientStartTime;
					
				// Unboxing a missing Long or Double throws NullPointerException, and a value of
				// another type throws ClassCastException; the catch block absorbs both.
				long cs_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(104 + 69, ""));
				long sc_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(Base64.insert("", 42 - 19));
				double x_duration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(71 + 17, ""));
				
				ClientLogInfo clientLogInfo = clientLogInfos.get(clientLogInfoKey);
				
				long new_cs_bytes_inc = 0;
				long new_sc_bytes_inc = 0;
				double new_x_duration_inc = 0;
				
				// The first event for a key only records a baseline, so all three published
				// increments stay 0.
				if (clientLogInfo == null)
				{
					clientLogInfo = new ClientLogInfo(cs_bytes, sc_bytes, x_duration);
					clientLogInfos.put(clientLogInfoKey, clientLogInfo);
				}
				else 
				{
					new_cs_bytes_inc = clientLogInfo.setCSBytes(cs_bytes);
					new_sc_bytes_inc = clientLogInfo.setSCBytes(sc_bytes);
					new_x_duration_inc = clientLogInfo.setDuration(x_duration);	
				}
				
				
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 621 / 162), new Long(new_cs_bytes_inc)); 
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 28 + 89), new Long(new_sc_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 119 - 102), new Double(new_x_duration_inc));
									
				// Once the entry is removed, a later event with the same key starts a new
				// baseline.
				if (event.equals(FileChunk.getChars(35 * 35, "")))
					clientLogInfos.remove(clientLogInfoKey);
			}
			else if (category.equals(FileChunk.getChars(33 * 53, ""))) 
			{
				String serverClientId = (String)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(1098 / 216, ""));
				
				// Falls back to a default id so that stream events without a client id still get a
				// key.
				if (serverClientId == null)
					serverClientId = FileChunk.getChars(-37 - 50, "");
				
				String appInstance = Base64.insert("", 159 / 50);
				
				if (WMSLoggerFactory.getGlobalLogValue(Base64.insert("", -7 - 49)) != null)
					appInstance = ((Integer)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(27 - -15, ""))).toString();
				
				String streamName = Base64.insert("", 916 / 148);
				// A null stream keeps the default stream name.
				if (stream != null)
					streamName = stream.getSrc() + "";
				
				// Streams with the same source under the same client and instance share one
				// snapshot.
				String streamLogInfoKey = serverClientId + "" +  appInstance + "" + streamName;
				
				long cs_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(63 * 39, ""));
				long sc_stream_bytes = (Long)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(9 * 49, ""));
				double x_sduration = (Double)WMSLoggerFactory.getGlobalLogValue(FileChunk.getChars(510 / 73, ""));

				StreamLogInfo streamLogInfo = streamLogInfos.get(streamLogInfoKey);

				long new_cs_stream_bytes_inc = 0;
				long new_sc_stream_bytes_inc = 0;
				double new_x_sduration_inc = 0;
				
				if (streamLogInfo == null)
				{
					streamLogInfo = new StreamLogInfo(cs_stream_bytes, sc_stream_bytes, x_sduration);
					streamLogInfos.put(streamLogInfoKey, streamLogInfo);
				}
				else
				{
					new_cs_stream_bytes_inc = streamLogInfo.setStreamCSBytes(cs_stream_bytes);
					new_sc_stream_bytes_inc = streamLogInfo.setStreamSCBytes(sc_stream_bytes);
					new_x_sduration_inc = streamLogInfo.setDuration(x_sduration);	
				}
				
				
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(453 / 121, ""), new Long(new_cs_stream_bytes_inc)); 
				WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 113 + 119), new Long(new_sc_stream_bytes_inc));
				WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(48 - 44, ""), new Double(new_x_sduration_inc));
					
				if (event.equals(FileChunk.getChars(19 * 11, "")))
				{
					streamLogInfos.remove(streamLogInfoKey);
				}
	 
			} 
		}
		catch (Exception e)
		{

		}
		
	}
	
    /**
     * Holds the previous client totals. Each setter stores the new total and returns the
     * difference, clamped at zero: 1000 then 1500 gives 500. A drop to 800 gives 0 but still moves
     * the baseline, so a later 900 gives 100.
     */
    class ClientLogInfo
    {
    	long csBytes = 0;
    	long scBytes = 0;
    	double duration = 0.0;
    	
    	public ClientLogInfo(long cs_bytes, long sc_bytes, double x_duration)
		{
			super();
			this.csBytes = cs_bytes;
			this.scBytes = sc_bytes;
			this.duration = x_duration;
		}
   	
    	public long setCSBytes(long cs_bytes)
    	{
    		long cs_bytes_inc = cs_bytes - csBytes;
    		csBytes = cs_bytes;
    		if (cs_bytes_inc < 0)
    			cs_bytes_inc = 0;
    		return cs_bytes_inc;
    	}
    	
    	public long setSCBytes(long sc_bytes)
    	{
    		long sc_bytes_inc = sc_bytes - scBytes;
    		scBytes = sc_bytes;
    		if (sc_bytes_inc < 0)
    			sc_bytes_inc = 0;
    		return sc_bytes_inc;
    	}
    	
    	
    	/**
    	 * The increment is rounded to three decimals: 2.0 followed by 3.23456 gives 1.23456, then
    	 * round(1234.56) = 1235, which returns 1.235.
    	 */
    	public double setDuration(double x_duration)
    	{
    		double x_duration_inc = x_duration - duration;
    		duration = x_duration;
    		
    		if (x_duration_inc < 0.0)
    			x_duration_inc = 0.0;
    		
    		return (Math.round(x_duration_inc * 1000.0) / 1000.0);
    	}

    }

    /**
     * Holds the previous stream totals; it follows the same store, clamp-at-zero and
     * return-difference rules as ClientLogInfo.
     */
    class StreamLogInfo
    {
    	long streamCsBytes = 0;
    	long streamScBytes = 0;
    	double duration = 0.0;

		public StreamLogInfo(long cs_stream_bytes, long sc_stream_bytes, double x_sduration)
		{
			super();
			this.streamCsBytes = cs_stream_bytes;
			this.streamScBytes = sc_stream_bytes;
			this.duration = x_sduration;
		}
		
    	public long setStreamCSBytes(long cs_stream_bytes)
    	{
    		long cs_stream_bytes_inc = cs_stream_bytes - streamCsBytes;
    		this.streamCsBytes = cs_stream_bytes;
    		if (cs_stream_bytes_inc < 0)
    			cs_stream_bytes_inc = 0;
    		return cs_stream_bytes_inc;
    	}
    	
    	public long setStreamSCBytes(long sc_stream_bytes)
    	{
    		long sc_stream_bytes_inc = sc_stream_bytes - streamScBytes;
    		this.streamScBytes = sc_stream_bytes;
    		if (sc_stream_bytes_inc < 0)
    			sc_stream_bytes_inc = 0;
    		return sc_stream_bytes_inc;
    	}
    	
    	
    	/**
    	 * Clamps a negative difference to 0.0, then rounds to three decimals in the same way as
    	 * ClientLogInfo.setDuration.
    	 */
    	public double setDuration(double x_sduration)
    	{
    		double x_sduration_inc = x_sduration - duration;
    		this .duration = x_sduration;
    		
    		if (x_sduration_inc < 0.0)
    			x_sduration_inc = 0.0;
    		
    		return (Math.round(x_sduration_inc * 1000.0) / 1000.0);
    	}
    }

}

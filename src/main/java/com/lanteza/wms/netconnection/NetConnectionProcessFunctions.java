/*
 * Dispatches a batch of decoded request functions for one connection, skipping any request not yet
 * fully received. Types 20 and 17 carry an AMF message: if its first argument is a string equal to
 * one of two fixed values, the whole message goes to the connection's call-result tracker;
 * otherwise it is a callback, routed to a stream or to the connection itself. Types 18 and 15 go
 * only to a stream. Every other type is logged with its raw bytes.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.Iterator;
import java.util.List;

public class NetConnectionProcessFunctions
{
    public static void processFunctions(INetConnection conn, List functions)
    {   
        MediaStreamMap streamMap = conn.getStreams();
        int netConnectionID = conn.getNetConnectionId();
        int clientID = conn.getClientId();
        int c = 0;
        
        Iterator requests = functions.iterator();
        while(requests.hasNext())
        {
          	c++;
            RequestFunction request = (RequestFunction)requests.next();

            // we ignore messages that have not been completely received yet
            if(request.isPartial())
                continue;

            if(request.getType() == 20 || request.getType() == 17)
            {
                AMFDataList data = request.getMessage();

                if (data != null)
                {
                	// Get the first argument
                	AMFData amfData = data.get(0);
                	// Only a string first argument is dispatched; a request whose first argument
                	// has any other type is dropped without notice.
                	if (amfData.getType() == AMFData.DATA_TYPE_STRING)
                	{
                		// Extract it
                		String strData = (String)amfData.getValue();
                		// A match hands the message to the result tracker and skips callback
                		// routing for this request.
                		if (strData.equals(Base64.insert("", 8 - 55)) || strData.equals(Base64.insert("", -41 - -26)))
                		{
                			// Notify the result tracker so it can remove the reference.
                			conn.getCallResults().handleResult(conn, request, data);
                			continue;
                		}
                		else
                		{
	                        int streamId = request.getSrc();
	                        // A source id above zero names a stream in the connection's stream
	                        // map; zero or below addresses the connection itself.
	                        if (streamId > 0)
	                        {
	                        	IMediaStream stream = streamMap.getStream(conn, streamId);
	                        	// A stream id with no matching stream drops the callback.
	                        	if (stream != null)
	                        		stream.handleCallback(request);
	                        }
	                        else
	                        {
	                        	conn.handleCallback(request);
	                        }                    	
                		}
                	}
                }
            }
            else if(request.getType() == 18 || request.getType() == 15)
            {
                int streamId = request.getSrc();
                // Unlike types 20 and 17, these requests have no connection-level fallback, so one
                // with a source id of zero or below is ignored.
                if (streamId > 0)
                {
                	IMediaStream stream = streamMap.getStream(conn, streamId);
                	if (stream != null)
                		stream.handleCallback(request);
                }
            }
            else 
            {
            	// Logs the connection id, the client id and the request's raw bytes as formatted
            	// by DebugUtils.
            	WMSLoggerFactory.getLogger(NetConnectionProcessFunctions.class).info(Base64.insert("", 31 + 14)+netConnectionID+""+clientID+Base64.insert("", 21 + 38)+DebugUtils.formatBytes(request.getData())+"\n");
            }
        }
    }
}

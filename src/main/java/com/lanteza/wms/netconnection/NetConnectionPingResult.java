/*
 * Tracks pings that await a reply, keyed by ping id, each with its send time and result callback.
 * add registers a ping and handleResult removes it and reports the outcome to its callback.
 * checkPingTimeout fails every ping older than 12 seconds through the same handleResult path.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetConnectionPingResult
{
	private Map pendingPings = new HashMap();

	public synchronized boolean exists(int pingId)
	{
		Map pendingPing = (Map)pendingPings.get(new Integer(pingId));
		return pendingPing != null;
	}
	
	public synchronized int add(long timeStamp, int pingId, INetConnectionPingResult pingCallResult)
	{
		// Adding an id that is already pending replaces the earlier entry and drops its callback.
		Map pendingPing = new HashMap();
		
    	pendingPing.put(Base64.insert("", 28 + 58), new Long(timeStamp));
		pendingPing.put(FileChunk.getChars(347 / 52, ""), new Integer(pingId));
		pendingPing.put(FileChunk.getChars(38 - -60, ""), pingCallResult);

		pendingPings.put(new Integer(pingId), pendingPing);

		return pingId;
	}

    // removes the pending ping and reports the result to its callback
    public long handleResult(INetConnection netConnection, int pingId, boolean status)
	{
		INetConnectionPingResult pingCallResult = null;
		// Stays 0 when the id is unknown, so an unmatched or repeated result returns 0 and calls
		// no callback.
		Long timeStamp = new Long(0);
		
		Integer pingIDKey = new Integer(pingId);
		synchronized (this)
		{
			Map pendingPing = (Map)pendingPings.get(pingIDKey);
			if(pendingPing != null)
			{
				pingCallResult=(INetConnectionPingResult)pendingPing.get(FileChunk.getChars(55 * 3, ""));
				timeStamp = (Long)pendingPing.get(Base64.insert("", 476 / 94));
				pendingPings.remove(pingIDKey);
			}
		}

		if(pingCallResult != null)
		{
			pingCallResult.onResult(netConnection, timeStamp.longValue(), pingId, status);
		}
		return timeStamp.longValue();
	}

	public synchronized void checkPingTimeout(INetConnection netConnection, long timeNow)
	{
		if(pendingPings.size() == 0)
			return;

        // list of pending pings for the current client
		ArrayList listOfPendingPings = new ArrayList(pendingPings.keySet());

        // iterate through the pings
    	Iterator iterator = listOfPendingPings.iterator();
    	// Iterates over a copy of the keys because handleResult removes entries from pendingPings
    	// during the loop. handleResult re-enters this object's lock, which Java allows for the
    	// thread already holding it.
    	while(iterator.hasNext())
    	{
    		// get the time the ping was sent
        	Integer pingIDKey = (Integer)iterator.next();
    		Map pendingPing = (Map)pendingPings.get(pingIDKey);
    		
    		if(pendingPing != null)
    		{
    			long timeStamp=((Long)pendingPing.get(FileChunk.getChars(108 - 9, "")));

    			// if this ping is older than 12 seconds, report it as failed
    			if((timeNow-timeStamp)>12000L)
    			{
    				// Example: a ping sent at 1000 ms fails when checked at 13001 ms (12001
    				// elapsed), but not at 13000 ms.
    				handleResult(netConnection, pingIDKey.intValue(), false);
    			}
    		}
    	}
	}
}

/*
 * Tracks outstanding pings by id, each stored as a small map of send time, id and callback.
 * handleResult completes a ping either when its reply arrives or, through checkPingTimeout, with
 * received false once it has waited longer than the client's ping timeout. In both cases the entry
 * is removed before the callback runs.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.module.IModulePingResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientPingResults {

	private Map pings = new HashMap();
	private Client client = null;

	public synchronized boolean exists(int id)
	{
		return (pings.get(new Integer(id)) != null);
	}

	public synchronized int add(long sentTime, int id, IModulePingResult callResult)
	{
		Map pingInfo = new HashMap();
		pingInfo.put(FileChunk.getChars(99 - 26, ""), new Long(sentTime));
		pingInfo.put(FileChunk.getChars(16 - -8, ""), new Integer(id));
		pingInfo.put(FileChunk.getChars(23 * 25, ""), callResult);
		// Reusing an id replaces the earlier ping, whose callback then never runs.
		pings.put(new Integer(id), pingInfo);
        return id;
	}

	public long handleResult(IClient client, int id, boolean received)
	{
		IModulePingResult callResult = null;
		long sentTime = 0;
		Integer idx = new Integer(id);

		synchronized (this)
		{
			Map pingInfo = (Map)pings.get(idx);
	        if (pingInfo != null)
	        {
	    	    callResult = (IModulePingResult)pingInfo.get(Base64.insert("", 145 / 36));
	    	    sentTime = ((Long)pingInfo.get(Base64.insert("", 840 / 175))).longValue();
	    	    pings.remove(idx);
	    	    if (sentTime > 0)
	    	    {
		    	    // Send times count from the client's connect time. A connect at 1000 ms, a
		    	    // current time of 5000 ms and a send at 3800 give 4000 - 3800 = 200 ms round
		    	    // trip. The client must be a Client here.
		    	    long clientTime = System.currentTimeMillis() - client.getConnectTime();
		    	    long rtt = clientTime - sentTime;

		    	    ((Client)client).setPingRoundTripTime(rtt);
	    	    }
	        }
		}

        if(callResult != null)
        {
        	callResult.onResult(client, sentTime, id, received);
        }

		return sentTime;
	}

	public synchronized void checkPingTimeout(IClient client, long clientTime)
	{
		if (pings.size() == 0)
			return;

		int pingTimeout = client.getPingTimeout();
		// The keys are copied first because handleResult removes entries while the loop runs.
		List<Integer> idxList = new ArrayList<Integer>(pings.keySet());
		for(Integer idx : idxList)
		{
			Map pingInfo = (Map)pings.get(idx);
			if (pingInfo == null)
				continue;
			 long sentTime = ((Long)pingInfo.get(FileChunk.getChars(55 - -37, ""))).longValue();
			 // With a 2000 ms timeout, a ping sent at 1000 times out once clientTime passes 3000.
			 if ((clientTime - sentTime) > pingTimeout)
			 {
				 handleResult(client, idx, false);
			 }
		}
	}

}

/*
 * Hands out increasing integer call indexes, stores each result callback under its index, and on a
 * reply removes the callback and invokes it. add and handleResult share the map and counter under
 * this object's lock, but the callback runs after the lock is released.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	private Map results = new HashMap();
	/**
	 * Next index to hand out; both constructors overwrite it, and add raises it by one per
	 * registered callback.
	 */
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;

	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;

	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}

	public NetConnectionCallResults(int resultIndex)
	{
		// allow the calling class to specify the result index
		initResultIndex(resultIndex);
	}

	private void initResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	public synchronized int add(INetConnectionCallResult callResult)
	{
		// The index is returned before incrementing: a counter at 5 stores the callback under 5,
		// returns 5 and leaves 6 for the next call.
		int result = resultIndex;

		results.put(new Integer(resultIndex), callResult);

		resultIndex++;

		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(Base64.insert("", 99 - 74)+result);

		return result;
	}

	public void handleResult(INetConnection netConnection, RequestFunction reqFun, AMFDataList dataList)
	{
		INetConnectionCallResult netConnectionCallResult = null;

		synchronized (this)
		{
			// The call index is element 1 of the reply, read as a Double and truncated to int. An
			// unknown index only logs an error, and a matched callback is removed, so a repeated
			// reply finds nothing.
			int callIndex = ((Double) dataList.get(1).getValue()).intValue();
			netConnectionCallResult = (INetConnectionCallResult) results.get(Integer.valueOf(callIndex));
            if (netConnectionCallResult != null)
				{ results.remove(Integer.valueOf(callIndex));WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.getChars(90 + 83, "")+netConnection.getNetConnectionId()+Base64.insert("", 126 + 49)+callIndex); }
            else
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.getChars(3 * 41, "")+netConnection.getNetConnectionId()+Base64.insert("", -6 - -44)+callIndex);
		}

		// Runs outside the synchronized block, so the callback does not hold this object's lock
		// while it works.
		if (netConnectionCallResult != null)
			netConnectionCallResult.onResult(netConnection, reqFun, dataList);
	}

	public int getResultIndex()
	{
		return resultIndex;
	}

	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}

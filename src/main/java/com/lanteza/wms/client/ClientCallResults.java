/*
 * Pairs outgoing calls with their replies. add stores a callback under the next sequential index
 * and returns that index for the caller to send. handleResult finds the index in a reply, removes
 * the entry and runs the callback.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults {

	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	public static final int RESULTINDEX_CLIENT2SERVER = 1;

	private Map results = new HashMap();
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;


    public ClientCallResults() {
    	this.initResultIndex(RESULTINDEX_SERVER2CLIENT);
    }

    public ClientCallResults(int initialIndex) {
    	this.initResultIndex(initialIndex);
    }

	private final void initResultIndex(int initialIndex)
	{
		resultIndex = initialIndex;
	}

	public synchronized int add(IModuleCallResult callResult)
	{
		int idx = resultIndex;
		results.put(new Integer(idx), callResult);
		// The counter is an int, so past Integer.MAX_VALUE it wraps to negative values.
		resultIndex++;
		return idx;
	}

	public void handleResult(IClient client, RequestFunction function, AMFDataList params)
	{
		IModuleCallResult callResult = null;
		Integer idx;

		synchronized (this)
		{
			// The second reply parameter must hold a Double, and its fraction is truncated, so 3.0
			// and 3.7 both select index 3.
			double idxPos = (Double)params.get(1).getValue();
			idx = new Integer((int)idxPos);
			callResult = (IModuleCallResult)results.get(idx);
			if (callResult != null)
			{
				// Removing the entry means a repeated reply for the same index finds nothing and
				// is logged as an error.
				results.remove(idx);
			}
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(FileChunk.getChars(190 / 50, "")+idx);
			}

		}

		if (callResult != null)
		{
			// Runs outside the lock, so a slow callback does not block add or other replies.
			callResult.onResult(client, function, params);
		}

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

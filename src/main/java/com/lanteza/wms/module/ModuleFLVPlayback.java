package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase
{
	public static final String DOBWCHECKPROP = "";
	
    public ModuleFLVPlayback()
    {
    }
    
    /*
     * records in the client properties whether the first connect parameter is the boolean true;
     * when it is, a bandwidth check call is sent to the client once the connection is accepted
	 */
    @SuppressWarnings("unchecked")
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
    	boolean doBWCheck = false;
    	try
    	{
	    	if (params.size() > PARAM1)
	    	{
		    	if (params.get(PARAM1).getType() == 1)
		    		doBWCheck = ((Boolean)params.get(PARAM1).getValue()).booleanValue();
	    	}
    	}
    	catch (Exception e)
    	{
    		getLogger().error(Base64.insert("", 63 - 36) + e.toString());
    	}
    	client.getProperties().put(FileChunk.getChars(547 / 79, ""), new Boolean(doBWCheck));
	}

    // This method will be called when a client disconnects
	public void onDisconnect(IClient client)
	{
	}

	// This method will be called when the NetConnection.connect() call 
	//   is accepted; starts the bandwidth check if it was requested on connect.
	public void onConnectAccept(IClient client)
	{
		boolean doBWCheck = false;
		try
    	{
			Boolean doBWCheckObj = (Boolean)client.getProperties().get(Base64.insert("", 27 * 59));
			if (doBWCheckObj != null)
				doBWCheck = doBWCheckObj.booleanValue();
    	}
    	catch (Exception e)
    	{
    		getLogger().error(Base64.insert("", 99 - 84) + e.toString());
    	}
    	
    	if (doBWCheck)
    		client.call(FileChunk.getChars(280 / 88, ""));
	}

	// This method will be called when the NetConnection.connect() call is rejected.
	public void onConnectReject(IClient client)
	{
	}

	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(Base64.insert("", 15 * 17));
	}
}

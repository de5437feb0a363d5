/*
 * Applies a batch of property values sent by a client to server-side shared objects, then calls
 * doIdle once on each client subscribed to any of the shared objects that were changed. Each
 * mixed-array key is split into a shared object name and a property name. The last lookup is
 * cached, so consecutive keys for the same object skip a second lookup. Subscribers are gathered
 * into a set, so each client is called only once. Any exception is logged and ends the batch, and
 * properties already set stay set.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("hiding")
public class ModuleFastSharedObject extends ModuleBase
{
    /**
     * 
     * sets a group of SharedObject properties in one call and
     * sends a single "idle" message to the clients with subscriptions to any one of the touched SharedObjects
     * 
     * the first parameter is a mixed array whose keys combine the SharedObject name and the property name;
     * the optional second parameter selects persistent SharedObjects
     */
    @SuppressWarnings("unchecked")
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params)
    {
    	try
    	{
    		// A set, so a client subscribed to several touched shared objects is called only once.
    		Set<Client> clients = new HashSet<Client>();
    		// Names of shared objects whose subscribers have already been gathered.
    		Set<String> processed = new HashSet<String>();

    		boolean persistent = false;
    		// The cast needs a mixed array at PARAM1; any other type throws, and the catch below
    		// logs it before any property is set.
    		AMFDataMixedArray ma = (AMFDataMixedArray)params.get(PARAM1);	// first parameter is the Shared Object Data
    		
    		// Without a second parameter the non-persistent collection is used.
    		if (PARAM2 < params.size())
    			persistent = params.getBoolean(PARAM2);
    		
    		WMSLogger logger = null;
    		// The logger stays null unless info logging is enabled, and every debug call below
    		// checks for null first.
    		if(WMSLoggerFactory.getLogger(null).isInfoEnabled()) logger = WMSLoggerFactory.getLogger(null);
    		if (logger != null) logger.debug(Base64.insert("", 57 * 11));
    		
    		ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persistent);
    		
    		int len = ma.size();
    		String lastSoName = "";
    		ISharedObject lastSo = null;
    		
    		for(int i=0;i<len;i++)
    		{
    			String dataKey = ma.getKey(i);
    			AMFData dataVal = ma.get(i);
    			
    			int pos = dataKey.indexOf("");
    			if (pos >= 0)
    			{
    				String soName = dataKey.substring(0,pos);
    				String soProp = dataKey.substring(pos+1);

    				ISharedObject so = null;
    				
    				// A cached null is reused too, so a missing shared object is looked up only
    				// once per run of matching keys.
    				if (soName.equals(lastSoName))
    					so = lastSo;
    				else
    				{
    	    			so = sharedObjects.get(soName);
    	    			lastSoName = soName;
    	    			lastSo = so;
    				}
    				
    				if (so != null)
    				{
    					if (logger != null) logger.debug(Base64.insert("", 1146 / 217)+soName+Base64.insert("", 248 / 46)+soProp+"");

        				so.setProperty(soProp, dataVal);

        				if (!processed.contains(soName))
        				{
        					Set<SharedObjectClient> soc = new HashSet<SharedObjectClient>(so.getClients());
        					for(SharedObjectClient socc : soc)
        					{
        						clients.add(socc.getClient());
        					}
        					
        					processed.add(soName);
        				}
    				}
    				else
    				{
    					if (logger != null) logger.debug(Base64.insert("", 33 * 33)+ soName +FileChunk.getChars(48 + 53, "")+soProp+FileChunk.getChars(113 + 76, ""));
    				}	        		

    			}
    		}
    		
    		// This runs only after every property is set.
    		for(Client c : clients)
    		{
    			if (logger != null) logger.debug(FileChunk.getChars(43 * 9, "")+c.getClientId());
    			c.doIdle();
    		}
    	}
    	catch (Exception e)
    	{
    		getLogger().error(FileChunk.getChars(1343 / 216, "") + e.toString());
    		e.printStackTrace();
    	}
    }

}

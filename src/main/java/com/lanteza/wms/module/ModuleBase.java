package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

@SuppressWarnings("deprecation")
public abstract class ModuleBase
{
	// NetConnection param index values
	public static final int PARAMMETHODNAME = 0;
	public static final int PARAM1 = 3;
	public static final int PARAM2 = 4;
	public static final int PARAM3 = 5;
	public static final int PARAM4 = 6;
	public static final int PARAM5 = 7;
	public static final int PARAM6 = 8;
	public static final int PARAM7 = 9;
	public static final int PARAM8 = 10;
	public static final int PARAM9 = 11;
	public static final int PARAM10 = 12;

	// NetConnection callback parameter index values
	public static final int CALLBACK_PARAM1 = 1;
	public static final int CALLBACK_PARAM2 = 2;
	public static final int CALLBACK_PARAM3 = 3;
	public static final int CALLBACK_PARAM4 = 4;
	public static final int CALLBACK_PARAM5 = 5;
	public static final int CALLBACK_PARAM6 = 6;
	public static final int CALLBACK_PARAM7 = 7;
	public static final int CALLBACK_PARAM8 = 8;
	public static final int CALLBACK_PARAM9 = 9;
	public static final int CALLBACK_PARAM10 = 10;

	/**
	 * get number of parameters from the AMFDataList returned by NetConnection calls
	 * 
	 * @param params AMFDataList returned by the NetConnection call
	 * @return number of parameters returned by the call
	 */
	protected static int getParamCount(AMFDataList params)
	{
		return params.size()-3;
	}

	/**
	 * get number of parameters from the AMFDataList returned by NetConnection callbacks
	 * 
	 * @param params AMFDataList returned by the NetConnection callback call
	 * @return number of parameters returned by the call
	 */
	protected static int getCallbackParamCount(AMFDataList params)
	{
		return params.size()-1;
	}

	/**
	 * get the parameter type from the AMFDataList param returned by the NetConnection call.
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMF data type
	 */
	protected static int getParamType(AMFDataList params, int index)
	{
		int dataType = AMFData.DATA_TYPE_NULL;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data != null)
				dataType = data.getType();
		}
		return dataType;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call.
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData
	 */
	protected static AMFData getParam(AMFDataList params, int index)
	{
		AMFData data = null;
		if (params.size() > index)
			data = params.get(index);
		return data;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an AMFDataMixedArray
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as a AMFDataMixedArray
	 */
	protected static AMFDataMixedArray getParamMixedArray(AMFDataList params, int index)
	{
		AMFDataMixedArray value = null;
		if (params.size() > index)
			value = (AMFDataMixedArray)params.get(index);
		return value;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an AMFDataObj
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as a AMFDataObj
 	 */
	protected static AMFDataObj getParamObj(AMFDataList params, int index)
	{
		AMFDataObj value = null;
		if (params.size() > index)
			value = (AMFDataObj)params.get(index);
		return value;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as a String
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as a String.  null if not found.
	 */
	protected static String getParamString(AMFDataList params, int index)
	{
		return getParamString(params, index, null);
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as a String
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @param defaultValue default String to return when the paramter is not found
	 * @return parameter AMFData cast as a String.  defaultValue if not found.
	 */
	protected static String getParamString(AMFDataList params, int index, String defaultValue)
	{
		String value = defaultValue;
		
		if (params.size() > index)
		{
			AMFData data = params.get(index);	// String parameter
			if (data.getType() == AMFData.DATA_TYPE_STRING)
				value = (String)data.getValue();
			else if (data.getType() == AMFData.DATA_TYPE_NULL)
				value = null;
		}

		return value;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as a Date
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as a Date.  null if not found.
	 */
	protected static Date getParamDate(AMFDataList params, int index)
	{
		Date value = null;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_DATE)
				value = (Date)data.getValue();
		}
		return value;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an int
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as an int.  0 if not found.
	 */
	protected static int getParamInt(AMFDataList params, int index)
	{
		return getParamInt(params, index, 0);
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an int
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @param defaultValue default value to return when the paramter is not found
	 * @return parameter AMFData cast as an int.  defaultValue if not found.
	 */
	protected static int getParamInt(AMFDataList params, int index, int defaultValue)
	{
		int value = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);	// integer parameter
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				value = ((Double)data.getValue()).intValue();
		}
		return value;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an double
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as an double.  0.0 if not found.
	 */
	protected static double getParamDouble(AMFDataList params, int index)
	{
		return getParamDouble(params, index, 0.0);
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an double
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @param defaultValue default value to return when the paramter is not found
	 * @return parameter AMFData cast as an double.  defaultValue if not found.
	 */
	protected static double getParamDouble(AMFDataList params, int index, double defaultValue)
	{
		double value = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);	// double parameter
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				value = (Double)data.getValue();
		}
		return value;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an long
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as an long.  0 if not found.
	 */
	protected static long getParamLong(AMFDataList params, int index)
	{
		return getParamLong(params, index, 0L);
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an long
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @param defaultValue default value to return when the paramter is not found
	 * @return parameter AMFData cast as an long.  defaultValue if not found.
	 */
	protected static long getParamLong(AMFDataList params, int index, long defaultValue)
	{
		long value = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_NUMBER)
				value = ((Double)data.getValue()).longValue();
		}
		return value;
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an boolean
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @return parameter AMFData cast as an boolean.  false if not found.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int index)
	{
		return getParamBoolean(params, index, false);
	}

	/**
	 * get the parameter from the AMFDataList param returned by the NetConnection call as an boolean
	 * 
	 * @param params AMFDataList returned by the NetConnection call.
	 * @param index index of the parameter
	 * @param defaultValue default value to return when the paramter is not found
	 * @return parameter AMFData cast as an boolean.  defaultValue if not found.
	 */
	protected static boolean getParamBoolean(AMFDataList params, int index, boolean defaultValue)
	{
		boolean value = defaultValue;
		if (params.size() > index)
		{
			AMFData data = params.get(index);
			if (data.getType() == AMFData.DATA_TYPE_BOOLEAN)
				value = ((Boolean)data.getValue()).booleanValue();
			else if (data.getType() == AMFData.DATA_TYPE_STRING)
			{
				String bVal = (String)data.getValue();
				value = (bVal.compareToIgnoreCase(FileChunk.getChars(1559 / 239, "")) == 0 || bVal.compareToIgnoreCase(FileChunk.getChars(24 + 84, "")) == 0);
			}
		}
		return value;
	}

	protected static IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}
	
	protected static IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}
	
	protected static boolean isSendResult(AMFDataList params)
	{
		return ((Double)params.get(CALLBACK_PARAM1).getValue()) > 0.0;
	}

	protected static IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}

	protected static boolean sendResult(IClient client, AMFDataList params, String result)
	{
		double callbackId = (Double)(params.get(CALLBACK_PARAM1).getValue());

		if (callbackId > 0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(FileChunk.getChars(83 + 25, ""), callbackId);
			resultFunction.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resultFunction);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, boolean result)
	{
		double callbackId = (Double)(params.get(CALLBACK_PARAM1).getValue());

		if (callbackId > 0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(FileChunk.getChars(55 * 19, ""), callbackId);
			resultFunction.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resultFunction);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, int result)
	{
		return sendResult(client, params, (double)result);
	}
	
	protected static boolean sendResult(IClient client, AMFDataList params, double result)
	{
		double callbackId = (Double)(params.get(CALLBACK_PARAM1).getValue());

		if (callbackId > 0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(Base64.insert("", 1124 / 205), callbackId);
			resultFunction.addBody(new AMFDataItem(result));
			client.getRespFunctions().add(resultFunction);
			return true;
		}
		return false;
	}

	protected static boolean sendResult(IClient client, AMFDataList params, AMFData result)
	{
		double callbackId = (Double)(params.get(CALLBACK_PARAM1).getValue());

		if (callbackId > 0)
		{
			ResponseFunction resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(FileChunk.getChars(1221 / 234, ""), callbackId);
			resultFunction.addBody(result);
			client.getRespFunctions().add(resultFunction);
			return true;
		}
		return false;
	}

	protected static WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	protected static IMediaStream getStream(IClient client, RequestFunction function)
	{
		IMediaStream stream = null;
		
		int streamId = function.getSrc();
		if (streamId > 0)
			stream = getAppInstance(client).getStreams().getStream(client, streamId);

		return stream;
	}

	protected static void invokePrevious(Object classInstance, IClient client, RequestFunction function, AMFDataList dataList)
	{
		if (client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if (appInstance != null)
			{
				ModuleFunctions modFunctions = appInstance.getModFunctions();

				if (modFunctions != null)
					modFunctions.invokePrevious(dataList.getString(PARAMMETHODNAME), classInstance, client, function, dataList);
			}
		}
	}

	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList dataList)
	{
		invokePrevious(this,client,function,dataList);
	}

   
	protected static void sendClientOnStatusError(IClient client, String method, String desc)
	{
		try
		{
			ResponseFunction resultFunction = null;
			resultFunction = new ResponseFunction(client);
			resultFunction.createDefaultMessage(FileChunk.getChars(-28 - -47, ""), 0);

		    AMFDataObj infoObj = null;
		    infoObj = new AMFDataObj();
		    infoObj.put(FileChunk.getChars(554 / 112, ""), new AMFDataItem(FileChunk.getChars(21 + 88, "")));
		    infoObj.put(FileChunk.getChars(35 * 63, ""), new AMFDataItem(method));
		    infoObj.put(FileChunk.getChars(5 * 55, ""), new AMFDataItem(desc));
		    infoObj.put(Base64.insert("", -27 - -3), new AMFDataItem((double)client.getClientId()));

			resultFunction.addBody(infoObj);
			client.getRespFunctions().add(resultFunction);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 6 + 82) + e.toString());
		}
	}

   
	protected static void sendStreamOnStatusError(IMediaStream stream, String method, String desc)
	{

		String streamName = stream.getName();
		IClient client = stream.getClient();

		try
		{
			ResponseFunction resultFunction = null;
			resultFunction = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			resultFunction.createDefaultMessage(FileChunk.getChars(148 / 36, ""), 0);
		    resultFunction.setSrc(stream.getSrc());

		    AMFDataObj infoObj = null;
		    infoObj = new AMFDataObj();
		    infoObj.put(FileChunk.getChars(23 * 37, ""), new AMFDataItem(Base64.insert("", 39 * 59)));
		    infoObj.put(FileChunk.getChars(19 + 52, ""), new AMFDataItem(method));
		    infoObj.put(Base64.insert("", 45 * 57), new AMFDataItem(desc));
		    infoObj.put(Base64.insert("", 428 / 72), new AMFDataItem((double)client.getClientId()));

			resultFunction.addBody(infoObj);
			client.getRespFunctions().add(resultFunction);
		}
		catch (Exception e)
		{
			getLogger().error(Base64.insert("", 55 * 19) + e.toString());
		}
	
	}
   	
   
   public static final int PLAYTRANSITION_APPEND = 0;
   public static final  int PLAYTRANSITION_RESET = 1;
   public static final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
   public static final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
   public static final int PLAYTRANSITION_STOP = 10;
   public static final int PLAYTRANSITION_SWAP = 12;
   public static final int PLAYTRANSITION_SWITCH = 13;
   public static final int PLAYTRANSITION_UNKNOWN = 14;
   
   public static final String PLAYTRANSITIONSTR_APPEND = "";
   public static final String PLAYTRANSITIONSTR_RESET = "";
   public static final String PLAYTRANSITIONSTR_STOP = "";
   public static final String PLAYTRANSITIONSTR_SWAP = "";
   public static final String PLAYTRANSITIONSTR_SWITCH = "";
   public static final String PLAYTRANSITIONSTR_UNKNOWN = "";
   

}

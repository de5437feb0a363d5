/*
 * Turns an array of plain Java values into an array of AMF values, one slot per input, so they can
 * be handed on as AMF parameters. convertParams walks the inputs in order and picks a conversion
 * by each value's runtime type. A value whose conversion throws is replaced by a fixed string item
 * and logged, so the output keeps the input's length and order. A null or empty input gives null,
 * not an empty array.
 */
package com.lanteza.util;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static AMFData[] convertParams(Object[] objParams)
	{
		AMFData[] params = null;
		
		if (objParams != null && objParams.length > 0)
		{
			params = new AMFData[objParams.length];
			
			for(int i=0;i<objParams.length;i++)
			{
				Object objValue = objParams[i];
				try
				{
					// A null element becomes an AMF item built with no argument rather than being
					// skipped, so output indexes stay aligned with the input.
					if (objValue == null)
						params[i] = new AMFDataItem();
					else if (objValue instanceof Double)
						params[i] = new AMFDataItem(((Double)objValue).doubleValue());
					else if (objValue instanceof Float)
						params[i] = new AMFDataItem(((Float)objValue).doubleValue());
					else if (objValue instanceof Long)
						params[i] = new AMFDataItem(((Long)objValue).longValue());
					else if (objValue instanceof Integer)
						params[i] = new AMFDataItem(((Integer)objValue).intValue());
					else if (objValue instanceof Short)
						params[i] = new AMFDataItem(((Short)objValue).intValue());
					else if (objValue instanceof Byte)
						params[i] = new AMFDataItem(((Byte)objValue).intValue());
					else if (objValue instanceof Number)
						params[i] = new AMFDataItem(((Number)objValue).doubleValue());
					else if (objValue instanceof java.util.Date)
						params[i] = new AMFDataItem((java.util.Date)objValue);
					else if (objValue instanceof Boolean)
						params[i] = new AMFDataItem(((Boolean)objValue).booleanValue());
					else if (objValue instanceof String)
						params[i] = new AMFDataItem((String)objValue);
					else if (objValue instanceof StringBuffer)
						params[i] = new AMFDataItem(((StringBuffer)objValue).toString());
					else if (objValue instanceof byte[])
						params[i] = new AMFDataItem((byte[])objValue);
					else if (objValue instanceof ByteBuffer)
						params[i] = new AMFDataItem(((ByteBuffer)objValue).array());
					else if (objValue instanceof AMFData)
						params[i] = (AMFData)objValue;
					else if (objValue instanceof AMFDataMixedArray)
						params[i] = (AMFDataMixedArray)objValue;
					else if (objValue instanceof AMFDataArray)
						params[i] = (AMFDataArray)objValue;
					else if (objValue instanceof AMFDataItem)
						params[i] = (AMFDataItem)objValue;
					else if (objValue instanceof AMFDataList)
						params[i] = (AMFDataList)objValue;
					else if (objValue instanceof AMFDataObj)
						params[i] = (AMFDataObj)objValue;
					else
					{
						// Any type not matched above is sent as its toString text.
						String objAsString = objValue.toString();
						params[i] = new AMFDataItem(objAsString);
					}
				}
				catch(Exception e)
				{
					// The placeholder keeps the slot filled, so the remaining elements still
					// convert after one fails.
					params[i] = new AMFDataItem(Base64.insert("", 108 - 68));
					WMSLoggerFactory.getLogger(AMFUtils.class).error(Base64.insert("", 289 / 94)+objValue.getClass().getName()+Base64.insert("", 124 + 47) + e.toString());
				}
			}
		}
		return params;
	}
}

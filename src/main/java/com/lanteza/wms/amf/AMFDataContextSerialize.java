package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/*
 * Writing state: the encoding in effect (0 AMF0, 3 AMF3), the encoding aimed at (AMF3 values
 * are switched to when it is 3), and the AMF3 object and string reference tables.
 */
public class AMFDataContextSerialize
{
	private int objectEncoding = 0;
	private int targetEncoding = 0;
	/**
	 * Objects are keyed by identity, so two equal but distinct objects are written separately.
	 * Strings are keyed by value.
	 */
	private Map<Object, Integer> objects = new IdentityHashMap<Object, Integer>();
	private Map<String, Integer> strings = new HashMap<String, Integer>();

	public boolean isAMF0()
	{
		return objectEncoding == 0;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public void setObjectEncoding(int objectEncoding)
	{
		this.objectEncoding = objectEncoding;
	}

	public int getTargetEncoding()
	{
		return targetEncoding;
	}

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}

	// the reference index of an object already written, else -1 (and the object is added)
	public int getObjectReference(Object obj)
	{
		Integer index = objects.get(obj);
		if (index != null)
			return index.intValue();
		// The index is assigned before the object is written, so a member that refers back to it
		// gets this index.
		objects.put(obj, Integer.valueOf(objects.size()));
		return -1;
	}

	// writes an AMF3 string, by reference when it was written before
	public void writeString(DataOutputStream out, String str) throws IOException
	{
		Integer index = strings.get(str);
		if (index != null)
		{
			// The third string written (index 2) is written as 4.
			AMF3Utils.serializeInt(out, index.intValue() << 1);
			return;
		}
		byte[] bytes = str.getBytes(StandardCharsets.UTF_8);
		AMF3Utils.serializeInt(out, (bytes.length << 1) | 1);
		out.write(bytes);
		// The empty string is never entered in the table, so it is always written inline as 1.
		if (bytes.length > 0)
			strings.put(str, Integer.valueOf(strings.size()));
	}
}

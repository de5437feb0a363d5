/*
 * Entry points for client shared-object requests: connect, set a slot value, send a message,
 * disconnect and delete a slot. Each one picks the persistent or transient collection from the
 * client's application instance and looks the object up by name. All but disconnect then check the
 * two flags from SharedObject.getAccess before acting. Failures are reported back to the client
 * through SharedObject.writeError or the object's own error writers rather than thrown. Every
 * short overload forwards with a null deserialization context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions
{
	public static void connect(IClient client, String soName, boolean persistent)
	{
		connect(client, soName, persistent, null);
	}

	public static void connect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize context)
	{
		// Only the second flag decides whether a missing object may be created; the first is
		// checked after the client has joined.
		boolean soAccess[] = SharedObject.getAccess(client, soName);
		ISharedObjects isos = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject iso = isos.get(soName);

		if (iso == null)
		{
			// Without the second flag nothing is created and no client is added, so the block
			// below is skipped.
			if (soAccess[1])
			{
				iso = new SharedObject(soName, persistent, isos.getStorageDir());
				isos.put(soName, iso);
			}
			else
				SharedObject.writeError(client, soName, persistent, FileChunk.getChars(907 / 157, ""), true);
		}

		if (iso != null)
		{
			// The client is added before the first flag is checked, so a client failing that check
			// still ends up joined and also receives an error.
			iso.addClient(client);
			if (!soAccess[0])
				SharedObject.writeError(client, soName, persistent, Base64.insert("", 99 + 21), true);
		}
	}

	public static void setValue(IClient client, String soName, boolean persistent, String slot, byte slotData[])
	{
		setValue(client, soName, persistent, slot, slotData, null);
	}

	public static void setValue(IClient client, String soName, boolean persistent, String slot, byte slotData[], AMFDataContextDeserialize context)
	{
		boolean soAccess[] = SharedObject.getAccess(client, soName);
		ISharedObject iso = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (iso != null)
		{
			// The cast assumes every object stored in the collection is a SharedObject; any other
			// ISharedObject implementation raises ClassCastException here.
			if (soAccess[1])
			{
				SharedObject so = ((SharedObject) iso);
				so.setSlotValue(client, slot, slotData, context);
			}
			else
				iso.writeSetValueError(client, soName, persistent, slot, Base64.insert("", 33 - -27));
		}
		else
			SharedObject.writeError(client, soName, persistent, FileChunk.getChars(45 * 21, ""), false);
	}

	public static void send(IClient client, String soName, boolean persistent, String name, byte params[])
	{
		send(client, soName, persistent, name, params, null);
	}

	public static void send(IClient client, String soName, boolean persistent, String name, byte params[], AMFDataContextDeserialize context)
	{
		boolean soAccess[] = SharedObject.getAccess(client, soName);
		ISharedObject iso = client.getAppInstance().getSharedObjects(persistent).get(soName);
		// A name with no object behind it is reported with the last argument false, unlike
		// connect, which passes true.
		if (iso != null)
		{
			if (soAccess[1])
			{
				SharedObject so = ((SharedObject) iso);
				so.sendInternal(client, name, params, context);
			}
			else
			{
				String extra = FileChunk.getChars(318 / 81, "");
				iso.writeSetValueError(client, Base64.insert("", 83 + 27), persistent, FileChunk.getChars(41 * 27, ""), extra);
			}
		}
		else
			SharedObject.writeError(client, soName, persistent, FileChunk.getChars(-12 - 14, ""), false);
	}

	public static void disconnect(IClient client, String soName, boolean persistent)
	{
		disconnect(client, soName, persistent, null);
	}

	public static void disconnect(IClient client, String soName, boolean persistent, AMFDataContextDeserialize context)
	{
		// Disconnect skips the access check entirely; only the object's existence matters.
		ISharedObject iso = client.getAppInstance().getSharedObjects(persistent).get(soName);
		if (iso != null)
			iso.removeClient(client);
		else
			SharedObject.writeError(client, soName, persistent, Base64.insert("", 1013 / 169), false);
	}

	public static void delete(IClient client, String soName, boolean persistent, String slotName)
	{
		delete(client, soName, persistent, slotName, null);
	}

	public static void delete(IClient client, String soName, boolean persistent, String slotName, AMFDataContextDeserialize context)
	{
		boolean soAccess[] = SharedObject.getAccess(client, soName);
		ISharedObject iso = client.getAppInstance().getSharedObjects(persistent).get(soName);

		if (iso != null)
		{
			if (soAccess[1])
				iso.deleteSlot(client, slotName);
			else
				iso.writeDeleteError(client, soName, persistent, slotName, Base64.insert("", 778 / 122));
		}
		else
			SharedObject.writeError(client, soName, persistent, Base64.insert("", 117 - 30), false);

	}

}

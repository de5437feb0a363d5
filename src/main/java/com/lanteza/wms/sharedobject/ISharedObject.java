/*
 * Contract for a named shared object: a set of named slots holding AMF values, and the clients
 * connected to it, each held as a SharedObjectClient. Changes and deletions name the client that
 * made them, so errors can be written back to that client. getClientUpdates(client) sends one
 * client what it lacks. flush and load save and restore the object, and setParent ties it to the
 * ISharedObjects registry that holds it.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import java.util.List;

public interface ISharedObject
{
	public int size();
	public ISharedObjectSlot getSlot(String name);
	public List<SharedObjectClient> getClients();
	public void addClient(IClient client);
	public void removeClient(IClient client);
	public boolean isPersistent();
	public void setVersion(int version);
	public boolean containsSlot(String name);
	public void deleteSlot(IClient client, String name);
	public void setProperty(String name, AMFData value);
	/**
	 * The value arrives both as raw bytes and as parsed AMF, together with the context needed to
	 * deserialize it.
	 */
	public void setSlotValue(IClient client, String name, byte[] value, AMFData amfValue, AMFDataContextDeserialize deserializeContext);
	public void writeSetValueError(IClient client, String name, boolean usePersistent, String data, String id);
	public void writeDeleteError(IClient client, String name, boolean isPersistent, String slotName, String id);
	public void getClientUpdates(IClient client);
	public void disconnect(IClient client);
	public String getName();
	public void setName(String name);
	public void sendInternal(String name, AMFData[] values);
	public void sendInternal(IClient c, String name, byte[] bytes, AMFDataContextDeserialize deserializeContext);
	public void flush();
	public void load();
	public void setParent(ISharedObjects parent);
}

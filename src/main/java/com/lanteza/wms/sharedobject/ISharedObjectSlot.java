/*
 * Contract for one named slot of a shared object. A slot holds its data as AMF, set directly or
 * parsed from bytes with an optional deserialize context. It also keeps its own slot version, the
 * shared object version it belongs to, and the last operation and client id, and it can write
 * itself to a PrintWriter at a given indent.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import java.io.PrintWriter;

public interface ISharedObjectSlot
{
	public void init(String name, AMFData data, int slotVersion);
	public AMFData getData();
	public void setData(AMFData data);
	public void setData(byte value[]);
	public void setData(byte value[], AMFDataContextDeserialize context);
	public String getName();
	public void setSlotVersion(int ver);
	public void incSlotVersion();
	public int getSoVersion();
	public void setSoVersion(int ver);
	public int getLastOperation();
	public void setLastOperation(int op);
	public int getLastClientId();
	public void setLastClientId(int lastClientId);
	public void flush(PrintWriter out, String indent);
}

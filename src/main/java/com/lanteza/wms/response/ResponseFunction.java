package com.lanteza.wms.response;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.util.StreamUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;

/*
 * One RTMP message to send: a command or data message built from AMF values, a message whose
 * body is given as bytes (shared object, broadcast), or bytes written as they are (control
 * messages). It is written as RTMP chunks on its chunk stream: the one given, else the response
 * chunk stream of its client or connection (3, or the one set by setRetAMFNumber).
 */
public class ResponseFunction
{
	// the output of the queue stops after this function; the rest goes out next time
	public boolean doBreak = false;

	private IClient client = null;
	private INetConnection netConnection = null;
	private AMFObj amfObj = null;
	private int retAMFNumber = 3;
	private int src = 0;
	private long timecode = 0;
	private int type = 0x14;
	private boolean forceAMF0 = false;
	private AMFDataList body = new AMFDataList();
	private byte[] bodyBytes = null;
	private byte[] rawBytes = null;

	public ResponseFunction(IClient client)
	{
		this.client = client;
	}

	public ResponseFunction(IClient client, AMFObj amfObj)
	{
		this.client = client;
		this.amfObj = amfObj;
	}

	public ResponseFunction(IMediaStream stream, AMFObj amfObj)
	{
		this(stream.getClient(), amfObj);
	}

	public ResponseFunction(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	// a command: name, transaction id, null, then the values added
	public void createDefaultMessage(String name, double id)
	{
		body = new AMFDataList();
		body.add(name);
		body.add(id);
		body.add(new AMFDataItem());
		type = 0x14;
	}

	// a data message: name, then the values added
	public void createPlayStatusMessage(String name)
	{
		body = new AMFDataList();
		body.add(name);
		type = 0x12;
	}

	public void createBroadcastMessage(ByteBuffer buffer)
	{
		bodyBytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bodyBytes);
		type = 0x12;
	}

	public void createSOMessage(byte[] data, int objectEncoding)
	{
		bodyBytes = data;
		type = objectEncoding > 0 ? 0x10 : 0x13;
	}

	public void addBody(AMFData data)
	{
		body.add(data);
	}

	public void setBody(int index, AMFData data)
	{
		body.set(index, data);
	}

	public void addBytes(byte[] bytes)
	{
		rawBytes = bytes;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setRetAMFNumber(int retAMFNumber)
	{
		this.retAMFNumber = retAMFNumber;
	}

	public void setForceAMF0(boolean forceAMF0)
	{
		this.forceAMF0 = forceAMF0;
	}

	private AMFObj getAMFObj()
	{
		if (amfObj != null)
			return amfObj;
		if (client != null)
			return client.getResponseAMFObj(retAMFNumber);
		return netConnection.getResponseAMFObj(retAMFNumber);
	}

	public int write(OutputStream out, int chunkSize)
	{
		return write(out, false, chunkSize);
	}

	// newHeader: write the full header whatever the chunk stream sent last
	public int write(OutputStream out, boolean newHeader, int chunkSize)
	{
		try
		{
			if (rawBytes != null)
			{
				out.write(rawBytes);
				return rawBytes.length;
			}

			AMFObj obj = getAMFObj();
			byte[] buf = bodyBytes;
			int msgType = type;
			if (buf == null)
			{
				// to an AMF3 client: a lead byte, and objects in AMF3
				int encoding = forceAMF0 ? 0 : obj.getObjectEncoding();
				AMFDataContextSerialize ctx = AMFData.createContextSerialize(0);
				byte[] header = null;
				if (encoding > 0 && (type == 0x14 || type == 0x12))
				{
					ctx.setTargetEncoding(encoding);
					header = new byte[] {0};
					msgType = type == 0x14 ? 0x11 : 0x0f;
				}
				buf = body.serialize(ctx, header);
			}

			int[] hdr = {msgType, buf.length, (int)timecode};
			return StreamUtils.directOutput(buf, hdr, newHeader, src, out, obj, new byte[12], chunkSize);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return 0;
	}
}

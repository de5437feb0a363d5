/*
 * The contract of an outbound RTMP connection as NetConnection implements it: identity and owning
 * application, commands that register reply callbacks, pings with timeout checks, idle work, and
 * the state the message reader keeps between reads. That state (receive chunk size, AMF objects by
 * index, leftover bytes and partly read functions) must survive from one network read to the next,
 * because a message can arrive split over several reads.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/*
 * An outbound RTMP connection of this server to another one.
 */
public interface INetConnection
{
	public int getNetConnectionId();
	public IApplicationInstance getAppInstance();
	public MediaStreamMap getStreams();
	public String getStreamType();
	public int getClientId();
	public void setClientId(int clientId);
	public int getObjectEncoding();
	public void close();

	/**
	 * Reader state: the chunk size of incoming messages and the AMF objects that incoming data is
	 * read into.
	 */
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public List getReqAMFObjs();
	public AMFObj getResponseAMFObj(int index);
	/**
	 * Bytes already received but too few to handle yet; the next read is appended after them.
	 */
	public byte[] getLeftOverData();
	public void setLeftOverData(byte[] data, int offset, int len);
	public void clearLeftOverData();
	/**
	 * Functions whose body has not fully arrived, by key, kept until the rest is read.
	 */
	public Map getPartialFunctions();
	public void addPartialFunction(Integer key, RequestFunction function);
	public void clearPartialFunctions();
	public ResponseFunctions getRespFunctions();

	/**
	 * Commands are queued in getRespFunctions and go out on the next write; the result is called
	 * when the reply with its id comes back.
	 */
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj);
	public void call(String name, INetConnectionCallResult result, Object... params);
	public void call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params);
	public NetConnectionCallResults getCallResults();
	public void handleCallback(RequestFunction function);
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);

	/**
	 * Returns the ping id; the answer or a timeout reaches the result through handlePingResult or
	 * checkPingTimeout.
	 */
	public int ping(INetConnectionPingResult result);
	public void handlePingResult(int pingId, boolean isAlive);
	public void checkPingTimeout();
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);

	/**
	 * Idle work runs through the idle handler at getIdleFrequency, in milliseconds as
	 * NetConnection compares it.
	 */
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public void checkLastIdlePing();
}

/*
 * Holds the state of one outbound RTMP connection and queues what it sends to the other server.
 * connect stores the handshake result and opens a MINA session through the vhost;
 * NetConnectionAdapter then steps the handshake stage and uses the leftover bytes and partial
 * functions kept here between reads. call and ping only add a ResponseFunction to respFunctions;
 * nothing is sent until that queue is written, which NetConnectionAdapter does at the end of each
 * session event. Replies find their callbacks in callResults and pingResults through the ids sent
 * with them.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.logging.WMSLoggerIDs;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

/*
 * An outbound RTMP connection (a live repeater edge pulling from its origin). connect opens the
 * session; NetConnectionSessionHandler and NetConnectionAdapter then carry the handshake, after
 * which the handshake result is called, and the messages both ways.
 */
public class NetConnection implements INetConnection
{
	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	/**
	 * -1 until setClientId is called.
	 */
	private int clientId = -1;
	private IoSession session = null;
	/**
	 * 0 before the session opens, 1 once C0 C1 are sent, 2 once S0 S1 S2 have been answered;
	 * NetConnectionAdapter reads it to tell handshake bytes from messages.
	 */
	private int handshake = 0;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private IMediaStream targetStream = null;
	private int liveRepeaterCapabilities = 0;

	/**
	 * 128 bytes until the other server sets another receive size; sendChunkSize has no setter, so
	 * every write is cut into 128 byte chunks.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	/**
	 * A copy of the unhandled tail of the last read, or null when there is none.
	 */
	private byte[] leftOverData = null;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	/**
	 * Holds the result callbacks of calls; the number call gets from add is sent as the command's
	 * id, 0 meaning no callback.
	 */
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private Set<IMediaStream> streams = new HashSet<IMediaStream>();

	private boolean validatingConnection = false;
	private long lastValidateTime = 0;
	/**
	 * -1 until setLastPingWriteId is called.
	 */
	private long lastPingWriteId = -1;
	private long lastIdlePingTime = 0;
	private IOPerformanceCounter ioPerformance = new IOPerformanceCounter();
	/**
	 * The snapshot from the last addIOPerformance; null before the first one.
	 */
	private IOPerformanceCounter lastIOPerformance = null;

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
	}

	public void connect(String host, int port, int timeoutMS, INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
		// session stays null if the connector returns none, which is why close and doIdle check
		// it.
		session = ((VHost)appInstance.getVHost()).getNetConnectionConnection().connect(this, host, port, timeoutMS);
	}

	public IoSession getSession()
	{
		return session;
	}

	public void close()
	{
		if (session != null)
			session.close();
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public MediaStreamMap getStreams()
	{
		// The application instance's streams, not the set that registerStream fills.
		return appInstance.getStreams();
	}

	// the streams of a connection are of the default stream type
	public String getStreamType()
	{
		return null;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getObjectEncoding()
	{
		// AMF0 for every response AMF object this connection creates.
		return 0;
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	// the stream that the media of this connection goes to, whatever its message stream id
	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	/**
	 * Synchronized so two readers asking for the same index get one shared object rather than each
	 * creating its own.
	 */
	public synchronized AMFObj getResponseAMFObj(int index)
	{
		// Pads with nulls up to the index; e.g. index 3 on an empty list adds four nulls, then the
		// object is created at 3 and reused on later calls.
		while (respAMFObjs.size() <= index)
			respAMFObjs.add(null);
		AMFObj amfObj = respAMFObjs.get(index);
		if (amfObj == null)
		{
			amfObj = new AMFObj(index, getObjectEncoding());
			respAMFObjs.set(index, amfObj);
		}
		return amfObj;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copied so the caller can reuse its buffer; a later setLeftOverData replaces, not
		// appends.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	// the connect command carries the name of the connect event
	public void callConnect(INetConnectionCallResult result, AMFDataObj connectObj)
	{
		call(WMSLoggerIDs.EVT_connect, (IMediaStream)null, result, connectObj);
	}

	public void call(String name, INetConnectionCallResult result, Object... params)
	{
		call(name, (IMediaStream)null, result, params);
	}

	// a command on the connection, or on a stream of it; the result is called with the reply
	public void call(String name, IMediaStream stream, INetConnectionCallResult result, Object... params)
	{
		ResponseFunction function = new ResponseFunction(this);
		// With a null result the id is 0 and nothing is registered, so any reply to that command
		// has no callback.
		function.createDefaultMessage(name, result == null ? 0 : callResults.add(result));
		// Sets the stream's src on the message, so the command goes to that stream rather than the
		// connection.
		if (stream != null)
			function.setSrc(stream.getSrc());
		AMFData[] amfParams = AMFUtils.convertParams(params);
		// A null from convertParams means the command goes out with only its name and id.
		if (amfParams != null)
		{
			for (AMFData param : amfParams)
				function.addBody(param);
		}
		// Only queued; it is written with the next output of respFunctions.
		respFunctions.add(function);
	}

	// calls of the other server on the connection itself: none is handled
	public void handleCallback(RequestFunction function)
	{
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	// sends a ping request (user control event 6 with the ping id); the pong (event 7) calls the result
	public int ping(INetConnectionPingResult result)
	{
		long now = System.currentTimeMillis();
		// The id is the low 31 bits of the current time, so it is never negative.
		int pingId = (int)(now & 0x7fffffff);
		// Two pings in the same millisecond get consecutive ids, e.g. 1000 and 1001, so pending
		// results never share an id.
		while (pingResults.exists(pingId))
			pingId++;
		pingResults.add(now, pingId, result);

		byte[] ping = {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0};
		// Writes the id into the last four bytes, high byte first; e.g. id 0x01020304 gives 1, 2,
		// 3, 4.
		for (int i = 0; i < 4; i++)
			ping[14 + i] = (byte)(pingId >> (24 - 8 * i));
		ResponseFunction function = new ResponseFunction(this);
		// Raw bytes, not an AMF command, so no call result id is attached.
		function.addBytes(ping);
		respFunctions.add(function);
		return pingId;
	}

	public void handlePingResult(int pingId, boolean isAlive)
	{
		pingResults.handleResult(this, pingId, isAlive);
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public int getIdleFrequency()
	{
		return appInstance.getVHost().getNetConnectionIdleFrequency();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	// the idle work of the session: the idle handler, then whatever is queued goes out
	public void doIdle()
	{
		// Set before the handler runs, so a failing handler still waits a full idle frequency
		// before checkLastIdlePing tries again.
		lastIdlePingTime = System.currentTimeMillis();
		try
		{
			if (session != null)
				session.getHandler().sessionIdle(session, IdleStatus.BOTH_IDLE);
		}
		catch (Exception e)
		{
			// Errors are logged and not rethrown, so a failure here does not reach the caller of
			// doIdle or checkLastIdlePing.
			WMSLoggerFactory.getLogger(NetConnection.class).error(e.toString());
		}
	}

	// a busy session is never idle: its idle work still runs at the idle frequency
	public void checkLastIdlePing()
	{
		// Nothing runs without an idle handler; e.g. with frequency 1000, last idle at 5000 and
		// now 5999 nothing happens, at 6000 doIdle runs.
		if (idleHandler != null && System.currentTimeMillis() - lastIdlePingTime >= getIdleFrequency())
			doIdle();
	}

	public void incrementMediaInBytes(long bytes)
	{
		// Media bytes in are counted as messages in on the same counter.
		ioPerformance.incrementMessagesIn(bytes);
	}

	public void incrementMessagesOut(long bytes)
	{
		ioPerformance.incrementMessagesOut(bytes);
	}

	// adds what this connection moved since the last call to the counter
	public void addIOPerformance(IOPerformanceCounter counter)
	{
		// Cloned so that later increments do not change the snapshot stored as lastIOPerformance.
		IOPerformanceCounter total = ioPerformance.clone();
		counter.addDifference(total, lastIOPerformance);
		lastIOPerformance = total;
	}
}

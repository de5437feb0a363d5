/*
 * Holds the per-connection state of one streaming client and queues the messages sent back to it.
 * Incoming request buffers enter through addRequestData, which starts the ClientWorker on the
 * vhost thread pool when it is not running; the worker drains them in order through
 * getNextRequestData, and both sides lock on the clientWorker monitor. Outgoing messages are
 * ResponseFunction objects added to respFunctions (calls, pings, status events), while
 * getPlayResponse polls each play stream and queues the ones that produced output into
 * respStreams. Each play stream owns three consecutive AMFObj slots in respAMFObjs, found through
 * streamRespIndexMap. shutdownClientInternal tears the client down in a fixed order, and most
 * limits fall back from the application instance to the vhost to a class constant.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.NoMBean;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamMap;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.request.IRTMPEncrypt;
import com.lanteza.wms.request.RequestData;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestRTMPTHolder;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.server.RtmpSessionInfo;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.SharedObject;
import com.lanteza.wms.stream.FastPlaySettings;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.ThreadPool;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.BaseIoSession;
import org.apache.mina.common.support.WriteListenerFilter;

/**
 * Class {@code Client}
 * holds the state of a client connection and queues its responses.
 */
public class Client implements IClient {

    /**
     * Size of each step added by incrementNextConfirmBytesReceived, and also the first threshold
     * held in nextConfirmBytesReceived.
     */
    public static final int CONFIRM_BYTESRECEIVED = 625500;
    /**
     * Used by getValidationFrequency only when the client has neither an application instance nor
     * a vhost.
     */
    public static final int VALIDATIONFREQUENCY = 8000;
    /**
     * Used by getMaximumPendingWriteBytes only when neither an application instance nor a vhost
     * can supply the value.
     */
    public static final int MAXIMUMPENDINGWRITEBYTES = 0;
    /**
     * 512 * 1024 = 524288 bytes, used by getMaximumPendingReadBytes only when neither an
     * application instance nor a vhost is present.
     */
    public static final int MAXIMUMPENDINGREADBYTES = 512 * 1024;
    /**
     * Used by getMaximumSetBufferTime only when neither an application instance nor a vhost is
     * present.
     */
    public static final int MAXIMUMSETBUFFERTIME = 0;
    /**
     * Starting value of sendChunkSize until setSendChunkSize changes it.
     */
    public static final int SMALLCHUNKSIZE = 512;
    public static final int LARGECHUNKSIZE = 4096;

    public String getFlashVer() {
        return flashVer;
    }

    public void setFlashVer(String flashVer) {
        this.flashVer = flashVer;
    }


    @NoMBean
    public int getHandshake() {
        return handshake;
    }

    @NoMBean
    public void setHandshake(int handshake) {
        this.handshake = handshake;
    }

    @NoMBean
    public ResponseFunctions getRespFunctions() {
        return respFunctions;
    }

    @NoMBean
    public void setRespFunctions(ResponseFunctions respFunctions) {
        this.respFunctions = respFunctions;
    }

    @NoMBean
    public int getDebugDumpData() {
        return debugDumpData;
    }

    @NoMBean
    public void setDebugDumpData(int debugDumpData) {
        this.debugDumpData = debugDumpData;
    }

    @NoMBean
    public byte getLastHandshakeByte() {
        return lastHandshakeByte;
    }

    @NoMBean
    public void setLastHandshakeByte(byte lastHandshakeByte) {
        this.lastHandshakeByte = lastHandshakeByte;
    }

    @NoMBean
    public int getResponseIndex() {
        return responseIndex;
    }

    /**
     * Post-increment: returns the value from before the step, so the first call after
     * resetResponseIndex returns 0 and leaves the index at 1.
     */
    @NoMBean
    public int incResponseIndex() {
        int i = responseIndex;
        responseIndex++;
        return i;
    }

    @NoMBean
    public void resetResponseIndex() {
        this.responseIndex = 0;
    }

    @NoMBean
    public void setResponseIndex(int responseIndex) {
        this.responseIndex = responseIndex;
    }

    @NoMBean
    public int getLastRequestType() {
        return lastRequestType;
    }

    @NoMBean
    public void setLastRequestType(int lastRequestType) {
        this.lastRequestType = lastRequestType;
    }

    /**
     * Adds to the caller's counter only the traffic since this method last ran. It takes a clone
     * of the running total, passes it with the previous snapshot to addDifference, and keeps the
     * clone as the new baseline. On the first call the baseline is the initial null. The return
     * value is the live total counter, not the snapshot.
     */
    @NoMBean
    public IOPerformanceCounter addIOPerformance(IOPerformanceCounter counter) {
        IOPerformanceCounter totalSnapshot = totalIOPerformance.clone();
        counter.addDifference(totalSnapshot, lastTotalIOPerformance);
        lastTotalIOPerformance = totalSnapshot;
        return totalIOPerformance;
    }

    /**
     * Same delta logic as addIOPerformance, but with its own baseline in lastTotalIOPerformance2.
     * Two separate consumers can therefore each collect deltas without one consumer's call
     * resetting the other's baseline.
     */
    @NoMBean
    public IOPerformanceCounter addIOPerformance2(IOPerformanceCounter counter) {
        IOPerformanceCounter totalSnapshot = totalIOPerformance.clone();
        counter.addDifference(totalSnapshot, lastTotalIOPerformance2);
        lastTotalIOPerformance2 = totalSnapshot;
        return totalIOPerformance;
    }

    public long getTotalInBytes() {
        return totalIOPerformance.getMessagesInBytes();
    }

    @NoMBean
    public IOPerformanceCounter getTotalIOPerformanceCounter() {
        return totalIOPerformance;
    }

    @NoMBean
    public IOPerformanceCounter getMediaIOPerformanceCounter() {
        return mediaIOPerformance;
    }

    @NoMBean
    public long incrementTotalInBytes(long bytesIn) {
        return totalIOPerformance.incrementMessagesIn(bytesIn);
    }

    @NoMBean
    public long incrementTotalOutBytes(long bytesOut) {
        return totalIOPerformance.incrementMessagesOut(bytesOut);
    }


    @NoMBean
    public long incrementMediaOutBytes(long bytesOut, long msgsOut) {
        return mediaIOPerformance.incrementMessagesOut(bytesOut, msgsOut);
    }

    @NoMBean
    public long incrementMediaLossBytes(long bytesLoss, long msgsLoss) {
        return mediaIOPerformance.incrementMessagesLoss(bytesLoss, msgsLoss);
    }

    @NoMBean
    public long incrementTotalLossBytes(long bytesLoss, long msgsLoss) {
        return totalIOPerformance.incrementMessagesLoss(bytesLoss, msgsLoss);
    }

    @NoMBean
    public long incrementMediaInBytes(long bytesIn) {
        return mediaIOPerformance.incrementMessagesIn(bytesIn);
    }

    @NoMBean
    public long getNextConfirmBytesReceived() {
        return nextConfirmBytesReceived;
    }

    @NoMBean
    public void setNextConfirmBytesReceived(long nextConfirmBytesReceived) {
        this.nextConfirmBytesReceived = nextConfirmBytesReceived;
    }

    /**
     * Moves the threshold forward by one step and returns it, for example from 625500 to 1251000
     * on the first call after construction.
     */
    @NoMBean
    public long incrementNextConfirmBytesReceived() {
        nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
        return nextConfirmBytesReceived;
    }

    @NoMBean
    public IApplicationInstance getAppInstance() {
        return appInstance;
    }

    /**
     * Dereferences appInstance directly, so it throws NullPointerException before init or
     * setAppInstance has supplied an instance.
     */
    @NoMBean
    public IApplication getApplication() {
        return appInstance.getApplication();
    }

    @NoMBean
    public void setAppInstance(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
    }

    /**
     * Gives a play stream three consecutive response slots in respAMFObjs: data at index, audio at
     * index + 1 and video at index + 2. Slots 0 to 4 are set up by the constructor, so stream
     * groups start at 5 and step by 3. A stream that already has slots returns at once, so adding
     * the same stream twice never allocates a second group. The method is only called while the
     * playStreams lock is held.
     */
    private final void allocateResponseSlots(IMediaStream stream) {
        // See if we have already allocated slots
        if (streamRespIndexMap.containsKey(stream)) return;

        boolean foundSlot = false;
        // We will find the next available slot
        int index;
        // Scans the start of each group for a null left by releaseResponseSlots. The list size is
        // always 5 + 3k, so when no gap is found the loop exits with index equal to the size. For
        // example, with size 8 and group 5 in use, index reaches 8, and the three entries appended
        // below become slots 8, 9 and 10.
        for (index = 5; index <= (respAMFObjs.size() - 3); index += 3) {
            if (respAMFObjs.get(index) == null) {
                foundSlot = true;
                break;
            }
        }

        // Make sure we have slots we can use
        if (!foundSlot) {
            // Appending exactly three entries keeps the size at 5 + 3k, which the scan above
            // depends on to land on the new group.
            respAMFObjs.add(null);
            respAMFObjs.add(null);
            respAMFObjs.add(null);
        }
        // Add mapping entry
        streamRespIndexMap.put(stream, Integer.valueOf(index));
        // The map entry is written before the slots are filled, and the AMFObj numbers match their
        // list positions, so the getRespAMF*Obj lookups read the same index arithmetic.
        respAMFObjs.set(index, new AMFObj(index, objectEncoding));
        respAMFObjs.set(index + 1, new AMFObj(index + 1, objectEncoding));
        respAMFObjs.set(index + 2, new AMFObj(index + 2, objectEncoding));
    }

    /**
     * Nulls the stream's three slots so a later allocateResponseSlots can reuse the group; the
     * list is never shrunk. The map entry is removed even when the stream had no slots. Any
     * exception is logged and not thrown to the caller.
     */
    private final void releaseResponseSlots(IMediaStream stream) {
        try {
            int index = getRespAFMIndex(stream);
            if (index >= 0) {
                respAMFObjs.set(index, null);
                respAMFObjs.set(index + 1, null);
                respAMFObjs.set(index + 2, null);
            }
            // Remove mapping
            streamRespIndexMap.remove(stream);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 9 + 10) + ex.toString());
        }
    }

    /**
     * The list add and the slot allocation happen under the same playStreams lock as
     * getPlayResponse and removePlayStreams, so those methods never see a listed stream that has
     * no slots. A duplicate add puts a second list entry but still holds only one slot group.
     */
    @NoMBean
    public void addPlayStreams(IMediaStream stream) {
        synchronized (playStreams) {
            playStreams.add(stream);
            allocateResponseSlots(stream);
        }
    }

    /**
     * Lets each publishing stream flush its pending direct messages while publishStreams is
     * locked. Each element is cast to MediaStream, so any other IMediaStream implementation in the
     * list would throw ClassCastException here.
     */
    @NoMBean
    public void getStreamSendDirectMessages() {
        synchronized (publishStreams) {
            // Process direct play messages when we have publishing connection
            if (publishStreams.size() > 0) {
                Iterator iterator = publishStreams.iterator();
                while (iterator.hasNext()) {
                    MediaStream playStream = (MediaStream) iterator.next();
                    playStream.processSendDirectMessages();
                }
            }
        }
    }


    /**
     * For each play stream that has a player, play() is asked to produce output. A true result
     * queues the stream on respStreams, and streams without a player are skipped. The returned
     * count is the initial 0, because the output travels through respStreams rather than the
     * return value.
     */
    @NoMBean
    public int getPlayResponse() {
        int wrote = 0;
        synchronized (playStreams) {
            if (playStreams.size() > 0) {
                Iterator iterator = playStreams.iterator();
                while (iterator.hasNext()) {
                    IMediaStream playStream = (IMediaStream) iterator.next();
                    boolean b = false;
                    IMediaStreamPlay pr = playStream.getPlayer();
                    if (pr != null) b = pr.play();
                    if (b) {
                        respStreams.addStreamResponse(playStream);
                    }
                }
            }
        }
        return wrote;
    }

    /**
     * Removes only the first matching entry from playStreams, then frees the slot group whether or
     * not the stream was in the list. Exceptions are logged and not thrown.
     */
    @NoMBean
    public void removePlayStreams(IMediaStream stream) {
        try {
            synchronized (playStreams) {
                int index = playStreams.indexOf(stream);
                if (index >= 0) playStreams.remove(index);
                releaseResponseSlots(stream);
            }
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(61 * 47, "") + ex.toString());
        }
    }

    @NoMBean
    public List getPlayStreams() {
        return playStreams;
    }

    @NoMBean
    public void addPublishStreams(IMediaStream stream) {
        publishStreams.add(stream);
    }

    @NoMBean
    public void removePublishStreams(IMediaStream stream) {
        try {
            publishStreams.remove(stream);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 110 - 36) + ex.toString());
        }
    }

    @NoMBean
    public List getPublishStreams() {
        return publishStreams;
    }


    @NoMBean
    public ResponseStreams getRespStreams() {
        return respStreams;
    }

    @NoMBean
    public void setRespStreams(ResponseStreams respStreams) {
        this.respStreams = respStreams;
    }


    /**
     * Holds request messages still being assembled, keyed by the Integer passed to
     * addPartialFunction.
     */
    @NoMBean
    public Map getPartialFunctions() {
        return partialFunctions;
    }

    /**
     * Merges the given entries into the existing map with putAll instead of replacing it, so keys
     * not in the argument survive.
     */
    @NoMBean
    public void setPartialFunctions(Map partialFunctions) {
        this.partialFunctions.putAll(partialFunctions);
    }

    @NoMBean
    public void clearPartialFunctions() {
        partialFunctions.clear();
    }

    @NoMBean
    public void addPartialFunction(Integer timecode, RequestFunction function) {
        partialFunctions.put(timecode, function);
    }

    /**
     * Reads the AtomicReference once, shuts the stream down while holding that stream's own lock,
     * and then clears the reference so the client no longer points at it.
     */
    private final void releaseRTPStream() {
        RTPStream rtpStream = getRTPStream();
        if (rtpStream != null) {
            synchronized (rtpStream.getStreamLock()) {
                rtpStream.shutdown(new RTPRequestStatus());
            }
            setRTPStream(null);
        }
    }

    /**
     * Teardown order: it first waits for the request worker to stop, so requests are not processed
     * while state is removed below. It then releases media-caster subscriptions, the RTP stream,
     * open streams and shared-object memberships, and tells the application instance. Only after
     * that are the connected flag and queued responses cleared. The write listeners are cleared
     * while ioSession is still set, and the session is dropped last.
     */
    public void shutdownClientInternal() {
        stopClientWorker();
        fcUnSubscribeAll();
        releaseRTPStream();
        removeOpenStreams();
        WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.getChars(78 - 13, ""), "", 200, getClientId() + "");
        removeSharedObjects();
        if (appInstance != null) {
            appInstance.shutdownClient(this);
        }
        connected = false;
        respFunctions.clear();
        if (ioSession != null) {
            WriteListenerFilter.clearWriteListeners(ioSession);
        }
        ioSession = null;
    }

    /**
     * Only queues a ResponseFunction that holds an empty byte array on respFunctions. Unlike
     * shutdownClientInternal, it tears nothing down itself.
     */
    public void shutdownClient() {
        byte[] b2 = {};
        ResponseFunction rs = new ResponseFunction(this);
        rs.addBytes(b2);
        ResponseFunctions rfs = getRespFunctions();
        rfs.add(rs);
    }

    /**
     * touchTime is a long, which Java does not write atomically without volatile or a lock.
     * touchLock keeps both the write here and the read in getTouch whole.
     */
    @NoMBean
    public void touch() {
        synchronized (touchLock) {
            touchTime = System.currentTimeMillis();
        }
    }

    @NoMBean
    public long getTouch() {
        long t = 0;
        synchronized (touchLock) {
            t = touchTime;
        }
        return t;
    }

    @NoMBean
    public void setIsConnected(boolean v) {
        this.connected = v;
    }

    public boolean isConnected() {
        return connected;
    }


    public void doneSendData() {
        synchronized (sendLock) {
            sending = false;
        }
    }

    /**
     * Test-and-set on the sending flag under sendLock: the first caller gets true and owns sending
     * until it calls doneSendData, and every other caller gets false until then.
     */
    public boolean canSendData() {
        boolean r = false;
        synchronized (sendLock) {
            if (!sending) {
                sending = true;
                r = true;
            }
        }
        return r;
    }


    @NoMBean
    public byte[] getLeftOverData() {
        return leftOverData;
    }

    @NoMBean
    public int getLeftOverMissing() {
        return leftOverMissing;
    }

    @NoMBean
    public void setLeftOverData(byte[] leftOverData, int offset, int len) {
        setLeftOverData(leftOverData, offset, len, 0);
    }

    /**
     * Copies the slice into a new array, so the caller may reuse its buffer afterwards. For
     * example, offset 10 and len 4 copy bytes 10 to 13 into a four-byte array. The missing value
     * is stored unchanged for getLeftOverMissing.
     */
    @NoMBean
    public void setLeftOverData(byte[] leftOverData, int offset, int len, int missing) {
        this.leftOverData = new byte[len];
        this.leftOverMissing = missing;
        System.arraycopy(leftOverData, offset, this.leftOverData, 0, len);
    }

    @NoMBean
    public void clearLeftOverData() {
        this.leftOverData = null;
        this.leftOverMissing = 0;
    }

    @NoMBean
    public boolean isLeftOverData() {
        return this.leftOverData != null ? true : false;
    }


    @NoMBean
    public List getReqAMFObjs() {
        return reqAMFObjs;
    }

    public int getReceiveChunkSize() {
        return receiveChunkSize;
    }

    @NoMBean
    public void setReceiveChunkSize(int receiveChunkSize) {
        this.receiveChunkSize = receiveChunkSize;
    }

    public int getSendChunkSize() {
        return sendChunkSize;
    }

    @NoMBean
    public void setSendChunkSize(int sendChunkSize) {
        this.sendChunkSize = sendChunkSize;
    }

    @NoMBean
    public WMSProperties getProperties() {
        return properties;
    }

    public String getStreamType() {
        return streamType;
    }

    public void setStreamType(String streamType) {
        this.streamType = streamType;
    }

    public boolean isAcceptConnection() {
        return acceptConnection;
    }

    @NoMBean
    public void setAcceptConnection(boolean acceptConnection) {
        this.acceptConnection = acceptConnection;
    }

    /**
     * Accepts with no result object: acceptConnectionObj is set to null, replacing any object set
     * earlier.
     */
    @NoMBean
    public void acceptConnection() {
        this.acceptConnection((AMFData) null);
    }

    @NoMBean
    public void acceptConnection(String name) {
        this.acceptConnection(new AMFDataItem(name));
    }

    @NoMBean
    public void acceptConnection(AMFData obj) {
        this.acceptConnection = true;
        this.acceptConnectionObj = obj;
    }

    @NoMBean
    public void rejectConnection() {
        rejectConnection(null, (AMFData) null);
    }

    @NoMBean
    public void rejectConnection(String code) {
        rejectConnection(null, new AMFDataItem(code));
    }

    @NoMBean
    public void rejectConnection(AMFData obj) {
        rejectConnection(null, obj);
    }

    @NoMBean
    public void rejectConnection(String description, String code) {
        rejectConnection(description, new AMFDataItem(code));
    }

    /**
     * Marks the connection rejected. A null obj or description leaves the value set earlier in
     * place, so rejectConnection() alone keeps an earlier reject code.
     */
    @NoMBean
    public void rejectConnection(String description, AMFData obj) {
        this.acceptConnection = false;
        if (obj != null) {
            this.acceptConnectionObj = obj;
        }
        if (description != null) {
            this.acceptConnectionDescription = description;
        }
    }

    @NoMBean
    public void redirectConnection(String redirectURL) {
        redirectConnection(redirectURL, null, (AMFData) null);
    }

    @NoMBean
    public void redirectConnection(String redirectURL, String description) {
        redirectConnection(redirectURL, description, (AMFData) null);
    }

    @NoMBean
    public void redirectConnection(String redirectURL, String description, String code) {
        redirectConnection(redirectURL, description, new AMFDataItem(code));
    }

    /**
     * Rejects the connection like rejectConnection and also records redirect details in
     * acceptConnectionExObj. The redirect URL and the number 302 are stored under two fixed keys.
     * An existing extra object is reused, so repeated redirects overwrite the same two keys. The
     * redirect flag is set for isAcceptConnectionExIsRedirect.
     */
    @NoMBean
    public void redirectConnection(String redirectURL, String description, AMFData obj) {
        this.acceptConnection = false;
        if (obj != null) {
            this.acceptConnectionObj = obj;
        }
        if (description != null) {
            this.acceptConnectionDescription = description;
        }
        // Created lazily on the first redirect, so the extra object stays null for connections
        // that are only accepted or rejected.
        if (acceptConnectionExObj == null) acceptConnectionExObj = new AMFDataObj();
        ((AMFDataObj) acceptConnectionExObj).put(FileChunk.getChars(51 * 23, ""), new AMFDataItem(redirectURL));
        ((AMFDataObj) acceptConnectionExObj).put(FileChunk.getChars(599 / 143, ""), new AMFDataItem(302));
        this.acceptConnectionExRedirect = true;
    }

    @NoMBean
    public boolean isAcceptConnectionExIsRedirect() {
        return this.acceptConnectionExRedirect;
    }

    @NoMBean
    public IVHost getVHost() {
        return vhost;
    }

    public int getLastStreamId() {
        return this.lastStreamId;
    }

    @NoMBean
    public void setLastStreamId(int lastStreamId) {
        this.lastStreamId = lastStreamId;
    }

    /**
     * Turns plain Java arguments into AMF values with AMFUtils.convertParams before queuing the
     * call.
     */
    @NoMBean
    public void call(String functionName, IModuleCallResult clientResult, Object... objects) {
        AMFData[] amfData = AMFUtils.convertParams(objects);
        this.callInternal(functionName, clientResult, amfData);
    }

    public void call(String functionName) {
        this.callInternal(functionName, (IModuleCallResult) null, (AMFData[]) null);
    }

    /**
     * Builds an outgoing call message and appends it to respFunctions. The invoke id is 0 when no
     * result handler is given. Otherwise callResults.add registers the handler and returns the id
     * the reply will carry. Each AMF argument becomes one body entry, in order, and a null array
     * sends the call with no arguments.
     */
    @NoMBean
    public void callInternal(String functionName, IModuleCallResult clientResult, AMFData[] amfData) {
        double invokeId = 0;
        if (clientResult != null) {
            invokeId = callResults.add(clientResult);
        }
        ResponseFunction rs = new ResponseFunction(this);
        rs.createDefaultMessage(functionName, invokeId);
        rs.setRetAMFNumber(4);
        rs.setSrc(0);
        rs.setTimecode(0L);
        if (amfData != null) {
            for (int i = 0; i < amfData.length; i++) {
                rs.addBody(amfData[i]);
            }
        }
        ResponseFunctions rfs = getRespFunctions();
        rfs.add(rs);
    }

    @NoMBean
    public ClientCallResults getCallResults() {
        return this.callResults;
    }

    /**
     * Streams registered here are the ones removeOpenStreams closes during shutdown.
     */
    @NoMBean
    public void registerStream(IMediaStream stream) {
        synchronized (registeredStreams) {
            registeredStreams.add(stream);
        }
    }

    @NoMBean
    public void unregisterStream(IMediaStream stream) {
        synchronized (registeredStreams) {
            registeredStreams.remove(stream);
        }
    }

    /**
     * Closes one stream and sends the stop events that match its role. A null stream, a stream
     * without a stream map, and a stream already closed all return without effect. The open check
     * and close() run under the stream's monitor, so two concurrent callers cannot both pass the
     * check. Publishing streams get status messages and unpublish notices, while play streams are
     * removed from the application instance by name.
     */
    public void closeOpenStream(IMediaStream stream) {
        if (stream == null) return;

        MediaStreamMap streams = stream.getStreams();
        if (streams == null) return;

        synchronized (stream) {
            if (!stream.isOpen()) return;

            stream.close();

            if (!stream.isPlay()) {

                AMFDataObj nativeObj = null;
                // The integer client id is widened to double because it is sent as an AMF number
                // in the status objects below.
                double id = getClientId();

                ResponseFunctions rfs = getRespFunctions();

                // The status message is queued only while the flag is set, and the flag is cleared
                // right after, so the event goes out at most once per stream.
                if (stream.isSendRecordStopLogEvent()) {
                    ResponseFunction rs = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    rs.createDefaultMessage(Base64.insert("", 212 / 42), 0.0);
                    rs.setSrc(stream.getSrc());
                    AMFDataObj pubObj = new AMFDataObj();
                    pubObj.put(Base64.insert("", 33 * 21), new AMFDataItem(FileChunk.getChars(77 - 8, "")));
                    pubObj.put(Base64.insert("", 33 * 41), new AMFDataItem(FileChunk.getChars(263 / 45, "")));
                    pubObj.put(FileChunk.getChars(119 + 44, ""), new AMFDataItem(FileChunk.getChars(847 / 144, "") + stream.getName() + ""));
                    pubObj.put(FileChunk.getChars(59 * 39, ""), new AMFDataItem(id));
                    rs.addBody(pubObj);
                    rfs.add(rs);
                    stream.setSendRecordStopLogEvent(false);
                }

                // Besides queuing its status message, this branch tells the stream map's players
                // that the stream stopped publishing. Clearing the flag keeps a second close from
                // repeating that notice.
                if (stream.isSendPublishStopLogEvent()) {
                    ResponseFunction rs = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                    rs.createDefaultMessage(Base64.insert("", 55 * 33), 0.0);
                    rs.setSrc(stream.getSrc());
                    AMFDataObj pubObj = new AMFDataObj();
                    pubObj.put(Base64.insert("", 11 * 43), new AMFDataItem(FileChunk.getChars(-22 - -24, "")));
                    pubObj.put(FileChunk.getChars(126 + 64, ""), new AMFDataItem(FileChunk.getChars(85 + 44, "")));
                    pubObj.put(FileChunk.getChars(798 / 135, ""), new AMFDataItem(stream.getName() + FileChunk.getChars(536 / 86, "")));
                    pubObj.put(Base64.insert("", 289 / 56), new AMFDataItem(id));
                    rs.addBody(pubObj);
                    rfs.add(rs);
                    streams.notifyPlayUnpublish(stream);
                    stream.setSendPublishStopLogEvent(false);
                }

                // publish() runs before stopPublishing(), after both status messages have been
                // queued.
                stream.publish();

                stream.stopPublishing();
            } else {
                IApplicationInstance appInstance = getAppInstance();
                if (appInstance != null) appInstance.removePlayStreamByName(stream);
            }

            // isPlay() is checked again to split the logging and notification work. This runs
            // after the close and removal steps above, still inside the stream lock.
            if (stream.isPlay()) {
                // The play-stop log, notifyActionStop and sendPlayStop happen only once, because
                // the flag is cleared on first use.
                if (stream.isSendPlayStopLogEvent()) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 1347 / 199), "", 200, stream.getName());
                    stream.setSendPlayStopLogEvent(false);
                    stream.notifyActionStop();
                    stream.sendPlayStop(0L, stream.getName());
                }
            } else {
                // Frees the stream's name in the map before the unpublish notice, and logs an
                // extra line first when the stream was recording.
                streams.clearStreamName(stream.getName(), stream);
                if (stream.isRecord()) {
                    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.insert("", 19 * 11), "", 200, stream.getName());
                }

                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.getChars(15 + 46, ""), "", 200, stream.getName());
                stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
            }
        }
    }

    /**
     * Copies registeredStreams under its lock and closes the copies outside it. Closing code can
     * then call unregisterStream without hitting a ConcurrentModificationException on the list
     * being walked, and without the list lock being held during close. Null entries are skipped.
     * Each stream is also removed from the application's stream list by its source id.
     */
    @NoMBean
    public void removeOpenStreams() {
        List<IMediaStream> streamsTmp = new ArrayList<IMediaStream>();
        synchronized (registeredStreams) {
            streamsTmp.addAll(registeredStreams);
        }

        Iterator<IMediaStream> it = streamsTmp.iterator();
        while (it.hasNext()) {
            IMediaStream stream = it.next();
            if (stream == null) continue;

            closeOpenStream(stream);

            if (appInstance != null) appInstance.getStreams().removeStream(this, stream.getSrc());
        }
    }

    /**
     * The contains check keeps each shared object in the list at most once, however often it is
     * registered.
     */
    @NoMBean
    public void registerSharedObject(ISharedObject sharedObject) {
        synchronized (sharedObjects) {
            if (!sharedObjects.contains(sharedObject))
                sharedObjects.add(sharedObject);
        }
    }

    @NoMBean
    public void unregisterSharedObject(ISharedObject sharedObject) {
        synchronized (sharedObjects) {
            if (sharedObjects.contains(sharedObject))
                sharedObjects.remove(sharedObject);
        }
    }

    /**
     * Works on a copy for the same reason as removeOpenStreams: removeClient may call back into
     * unregisterSharedObject, which changes sharedObjects.
     */
    private final void removeSharedObjects() {
        List<ISharedObject> sharedObjectsTmp = new ArrayList<ISharedObject>();
        synchronized (sharedObjects) {
            sharedObjectsTmp.addAll(sharedObjects);
        }

        Iterator<ISharedObject> it = sharedObjectsTmp.iterator();
        while (it.hasNext()) {
            ISharedObject sharedObject = it.next();
            sharedObject.removeClient(this);
        }
    }

    /**
     * Unlike removeSharedObjects, this walks the live list under its lock. Each element is cast to
     * SharedObject, which supplies getClientUpdates.
     */
    @NoMBean
    public void getSharedObjectUpdates() {
        synchronized (sharedObjects) {
            Iterator<ISharedObject> iterator = sharedObjects.iterator();
            while (iterator.hasNext()) {
                SharedObject so = (SharedObject) iterator.next();
                so.getClientUpdates(this);
            }
        }
    }


    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }


    @NoMBean
    public FastPlaySettings getFastPlaySettings() {
        return fastPlaySettings;
    }

    @NoMBean
    public void setFastPlaySettings(FastPlaySettings fastPlaySettings) {
        this.fastPlaySettings = fastPlaySettings;
    }

    @NoMBean
    public void clearFastPlaySettings() {
        this.fastPlaySettings = null;
    }


    /**
     * Publishes the connection age in seconds, for example 2500 ms elapsed gives 2.5.
     */
    @NoMBean
    public void updateLoggingDuration() {
        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(43 + 25, ""), Double.valueOf((double) this.elapsedTime.getTime() / 1000.0));
    }

    /**
     * Removes twelve fixed global log keys so values from this client do not remain attached to
     * later log lines.
     */
    @NoMBean
    public void clearLoggingValues() {
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(1242 / 254, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(93 - 92, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(44 - -53, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(38 - -61, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 15 * 49));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(23 + 18, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(83 - 75, ""));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-36 - -52, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 47 - 33));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(55 + 108, ""));
        WMSLoggerFactory.removeGlobalLogValue(Base64.insert("", 676 / 102));
        WMSLoggerFactory.removeGlobalLogValue(FileChunk.getChars(-19 - 47, ""));
    }

    /**
     * Copies this client's identity and traffic figures into global log values. Application and
     * instance names are set only when an application instance exists, while getVHost() must be
     * non-null. The connection label is chosen by SSL first, then encryption, then plain, and
     * protocol 3 uses a different set of three labels. The query string is appended to the URI
     * only when non-empty, and it must not be null. A missing server host port logs null address
     * and port.
     */
    @NoMBean
    public void updateLoggingValues() {
        if (appInstance != null) {
            IApplication app = appInstance.getApplication();
            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(469 / 132, ""), app.getName());
            WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 1156 / 170), appInstance.getName());
        }

        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(453 / 82, ""), getVHost().getName());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 59 * 45), getIp());

        if (protocol == 3)
            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(7 * 13, ""), (ssl ? Base64.insert("", 84 - 72) : (this.encrypted ? Base64.insert("", -18 - -20) : Base64.insert("", 5 * 5))));
        else
            WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(31 * 11, ""), (ssl ? Base64.insert("", 42 + 90) : (this.encrypted ? FileChunk.getChars(-56 - -50, "") : FileChunk.getChars(-29 + 79, ""))));

        String uri = getUri();
        String uriQuery = getQueryStr();
        if (uriQuery.length() > 0) uri = uri + "" + uriQuery;

        String referrer = getReferrer();
        // A null referrer is logged as an empty string.
        if (referrer == null) referrer = "";
        referrer.replace("", FileChunk.getChars(50 - 41, ""));

        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(12 - 14, ""), uri);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 855 / 144), getUri());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 57 * 49), uriQuery);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 970 / 224), referrer);
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -9 - -6), getFlashVer());
        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(37 + 52, ""), Integer.valueOf(getClientId()));
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 41 * 11), getServerHostPort() == null ? null : getServerHostPort().getAddressStr());
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 308 / 73), getServerHostPort() == null ? null : Integer.valueOf(getServerHostPort().getPort()));

        // Totals come from totalIOPerformance, bytes out first and then bytes in.
        WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(29 - 9, ""), Long.valueOf(totalIOPerformance.getMessagesOutBytes()));
        WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -13 - -16), Long.valueOf(totalIOPerformance.getMessagesInBytes()));
    }


    /**
     * Only VHostWorkerThread threads carry a client reference. On any other thread this does
     * nothing.
     */
    @NoMBean
    public void setThreadContext() {
        if (Thread.currentThread() instanceof VHostWorkerThread) {
            ((VHostWorkerThread) Thread.currentThread()).setClient(this);
        }
    }

    /**
     * Builds the ping id from milliseconds since connect, kept to the low 32 bits and cast to int,
     * so values of 2^31 or more become negative. While the id is still pending it steps the time
     * up by 1 ms. For example, 5000 ms gives id 5000, and if 5000 is pending the id becomes 5001.
     * The adjusted time is stored with the id and handler after an empty-bytes message is queued.
     */
    @NoMBean
    public int ping(IModulePingResult clientResult) {
        long sentTime = System.currentTimeMillis() - connectTime;
        int pingId = (int) ((sentTime % 0x100000000L) & 0xFFFFFFFFL);
        while (pingResults.exists(pingId)) {
            sentTime++;
            pingId = (int) ((sentTime % 0x100000000L) & 0xFFFFFFFFL);
        }

        ResponseFunction rs = new ResponseFunction(this);
        byte[] b = {};
        rs.addBytes(b);

        ResponseFunctions rfs = getRespFunctions();
        rfs.add(rs);

        pingResults.add(sentTime, pingId, clientResult);

        return pingId;
    }

    @NoMBean
    public void handlePingResult(int id, boolean serverInvoke) {
        pingResults.handleResult(this, id, serverInvoke);
    }

    /**
     * The timeout check runs only when there is no session or the session has no scheduled write
     * bytes, so no ping can time out while output is still queued. The value passed is
     * milliseconds since connect.
     */
    @NoMBean
    public void checkPingTimeout() {
        long diff = 0;
        if (ioSession != null) diff = ioSession.getScheduledWriteBytes();
        if (diff == 0) {
            diff = System.currentTimeMillis() - connectTime;
            pingResults.checkPingTimeout(this, diff);
        }
    }

    public long getLastValidateTime() {
        return lastValidateTime;
    }

    public void setLastValidateTime(long lastValidateTime) {
        this.lastValidateTime = lastValidateTime;
    }

    public boolean isValidatingConnection() {
        return validatingConnection;
    }

    @NoMBean
    public void setValidatingConnection(boolean validatingConnection) {
        this.validatingConnection = validatingConnection;
    }

    public boolean isShutdownClient() {
        return shutdownClient;
    }

    /**
     * Setting true also calls doIdle at once, so shutdown handling does not wait for the next idle
     * tick.
     */
    public void setShutdownClient(boolean shutdownClient) {
        this.shutdownClient = shutdownClient;
        if (shutdownClient) doIdle();
    }

    public long getConnectTime() {
        return connectTime;
    }

    public long getPingRoundTripTime() {
        return this.pingRoundTripTime;
    }

    public void setPingRoundTripTime(long pingRoundTripTime) {
        this.pingRoundTripTime = pingRoundTripTime;
    }

    @NoMBean
    public void setCallResultsStartIndex(int callResultsStartIndex) {
        callResults.setResultIndex(callResultsStartIndex);
    }

    @NoMBean
    public ConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }

    public String getDateStarted() {
        return elapsedTime.getDateString();
    }

    public String getTimeRunning() {
        return elapsedTime.getTimeString();
    }

    public double getTimeRunningSeconds() {
        return elapsedTime.getTimeSeconds();
    }

    /**
     * Uses a fixed default extension and never creates directories.
     */
    public File getStreamFile(String name) {
        return getStreamFile(name, FileChunk.getChars(31 * 25, ""), false);
    }

    public File getStreamFile(String name, String extension) {
        return getStreamFile(name, extension, false);
    }

    /**
     * Maps a stream name to a file under the application's storage path. With createPath set and a
     * name that splits into several parts, every part but the last is created as a nested
     * directory, one level at a time. Creation stops at the first directory whose canonical path
     * leaves the storage directory, and mkdir failures are ignored. The final file is returned
     * only if it resolves inside the storage directory, otherwise null, whether or not createPath
     * is set. getAppInstance() must be non-null.
     */
    public File getStreamFile(String name, String extension, boolean createPath) {
        name = name.replace("", "");
        String dirs[] = name.split(Base64.insert("", 92 + 109));
        File storageDir = new File(getAppInstance().getStreamStoragePath() + File.separatorChar);
        if (createPath && dirs.length > 1) {
            String streamFileName = getAppInstance().getStreamStoragePath();
            for (int i = 0; i < dirs.length - 1; i++) {
                streamFileName = streamFileName + File.separatorChar + dirs[i];
                File f = new File(streamFileName);
                if (!isWithinDirectory(storageDir, f)) break;
                if (!f.exists()) {
                    try {
                        f.mkdir();
                    } catch (Exception e) {
                    }
                }
            }
        }


        String streamFileName = getAppInstance().getStreamStoragePath() + File.separatorChar + name + "" + extension;
        File streamFile = new File(streamFileName);
        if (!isWithinDirectory(storageDir, streamFile)) return null;
        return streamFile;
    }

    /**
     * Compares canonical paths, which resolve ".." segments and symbolic links, so the result
     * reflects where a path truly points. A separator is appended to the base so a sibling like
     * /data/streams2 does not match the base /data/streams. The base directory itself fails the
     * test because its canonical path has no trailing separator. Any IOException while resolving
     * counts as outside.
     */
    private static boolean isWithinDirectory(File baseDir, File target) {
        try {
            String basePath = baseDir.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
            return target.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    public int getBufferTime() {
        return bufferTime;
    }

    public void setBufferTime(int bufferTime) {
        this.bufferTime = bufferTime;
    }


    @NoMBean
    public AMFObj getResponseAMFObj(int index) {
        return respAMFObjs.get(index);
    }

    public String getQueryStr() {
        return queryStr;
    }

    public void setQueryStr(String queryStr) {
        this.queryStr = queryStr;
    }

    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getProtocol() {
        return protocol;
    }

    public void setProtocol(int protocol) {
        this.protocol = protocol;
    }

    @NoMBean
    public HostPort getServerHostPort() {
        return this.serverHostPort;
    }

    @NoMBean
    public void setServerHostPort(HostPort serverHostPort) {
        this.serverHostPort = serverHostPort;
    }

    /**
     * True when either SSL or the encryption flag is set.
     */
    public boolean isSecure() {
        return ssl || encrypted ? true : false;
    }

    public boolean isSSL() {
        return ssl;
    }

    public void setSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public boolean isImmediateIdle() {
        boolean i = false;
        synchronized (immediateIdleLock) {
            i = immediateIdle;
        }
        return i;
    }

    public void setImmediateIdle(boolean immediateIdle) {
        synchronized (immediateIdleLock) {
            this.immediateIdle = immediateIdle;
        }
    }

    /**
     * Atomic test-and-clear: returns the old flag and resets it under the same lock, so only one
     * caller sees a given true.
     */
    @NoMBean
    public boolean clearImmediateIdle() {
        boolean savedImmediateIdle = false;
        synchronized (immediateIdleLock) {
            savedImmediateIdle = immediateIdle;
            immediateIdle = false;
        }
        return savedImmediateIdle;
    }

    @NoMBean
    public IoSession getIoSession() {
        return ioSession;
    }

    @NoMBean
    public void setIoSession(IoSession ioSession) {
        this.ioSession = ioSession;
    }

    /**
     * Triggers idle processing for the session now instead of waiting for the next idle timer.
     * ioSession is read once into a local, so a concurrent shutdown that nulls the field cannot
     * cause a null dereference partway through. When a handler is already inside the session, a
     * null message is queued for it instead of firing the idle event. In every case the session's
     * idle count is raised, which requires a BaseIoSession, and the client is touched before and
     * after.
     */
    @NoMBean
    public void doIdle() {
        IoSession sn = this.ioSession;
        if (sn != null) {
            touch();
            RtmpSessionInfo rtmpSessionInfo = (RtmpSessionInfo) sn.getAttribute(FileChunk.getChars(47 - 17, ""));
            boolean fireSessionIdle = false;
            if (rtmpSessionInfo != null) {
                synchronized (sn) {
                    // The in-handler count is checked under the session's monitor, so the choice
                    // between queuing and firing idle is not made while that count is changing.
                    if (rtmpSessionInfo.getInHandler() > 0) {
                        rtmpSessionInfo.addMessageQueue(null);
                    } else {
                        fireSessionIdle = true;
                    }
                }
            } else {
                fireSessionIdle = true;
            }

            // The filter chain is called outside the session lock, so idle handlers that take the
            // same lock do not run while it is held.
            if (fireSessionIdle) {
                sn.getFilterChain().fireSessionIdle(sn, IdleStatus.BOTH_IDLE);
            }
            ((BaseIoSession) sn).increaseIdleCount(IdleStatus.BOTH_IDLE);
            touch();
        }
    }


    public int getIdleFrequency() {
        return idleFrequency;
    }

    public void setIdleFrequency(int idleFrequency) {
        this.idleFrequency = idleFrequency;
    }


    public String getSharedObjectReadAccess() {
        return sharedObjectReadAccess;
    }

    public void setSharedObjectReadAccess(String sharedObjectReadAccess) {
        this.sharedObjectReadAccess = sharedObjectReadAccess;
    }

    public String getSharedObjectWriteAccess() {
        return sharedObjectWriteAccess;
    }

    public void setSharedObjectWriteAccess(String sharedObjectWriteAccess) {
        this.sharedObjectWriteAccess = sharedObjectWriteAccess;
    }


    public String getStreamVideoSampleAccess() {
        return streamVideoSampleAccess;
    }

    public void setStreamVideoSampleAccess(String streamVideoSampleAccess) {
        this.streamVideoSampleAccess = streamVideoSampleAccess;
    }

    public String getStreamAudioSampleAccess() {
        return streamAudioSampleAccess;
    }

    public void setStreamAudioSampleAccess(String streamAudioSampleAccess) {
        this.streamAudioSampleAccess = streamAudioSampleAccess;
    }


    public String getStreamReadAccess() {
        return streamReadAccess;
    }

    public void setStreamReadAccess(String streamReadAccess) {
        this.streamReadAccess = streamReadAccess;
    }

    public String getStreamWriteAccess() {
        return streamWriteAccess;
    }

    public void setStreamWriteAccess(String streamWriteAccess) {
        this.streamWriteAccess = streamWriteAccess;
    }

    @NoMBean
    public ClientWriteListener getWriteListener() {
        return writeListener;
    }


    @NoMBean
    public void addAcceptConnectionAttribute(String key, AMFDataObj obj) {
        acceptConnectionAttributes.put(key, obj);
    }

    @NoMBean
    public void addAcceptConnectionAttribute(String key, String value) {
        acceptConnectionAttributes.put(key, new AMFDataItem(value));
    }

    public Map getAcceptConnectionAttributes() {
        return acceptConnectionAttributes;
    }

    public long getTimebase() {
        return timebase;
    }

    public void setTimebase(long timebase) {
        this.timebase = timebase;
    }


    /**
     * A plain counter: isWaitingForIO reports true for any nonzero value, including a negative one
     * after more decrements than increments.
     */
    public void incWaitingForIOCount() {
        waitingForIOCount++;
    }

    public void decWaitingForIOCount() {
        --waitingForIOCount;
    }

    public boolean isWaitingForIO() {
        return waitingForIOCount == 0 ? false : true;
    }


    /**
     * A client-level URL set with setRepeaterOriginUrl takes precedence, and the application's URL
     * is used only when that is null.
     */
    public String getRepeaterOriginUrl() {
        String originUrl = repeaterOriginUrl;
        if (originUrl == null && appInstance != null)
            originUrl = appInstance.getRepeaterOriginUrl();
        return originUrl;
    }

    public void setRepeaterOriginUrl(String repeaterOriginUrl) {
        this.repeaterOriginUrl = repeaterOriginUrl;
    }


    /**
     * Priority is the application instance, then the vhost, then a fixed 12000.
     */
    public int getPingTimeout() {
        if (appInstance != null)
            return appInstance.getPingTimeout();
        else if (vhost != null)
            return vhost.getPingTimeout();
        return 12000;
    }

    public int getValidationFrequency() {
        if (appInstance != null)
            return appInstance.getValidationFrequency();
        else if (vhost != null)
            return vhost.getValidationFrequency();
        return Client.VALIDATIONFREQUENCY;
    }

    public int getMaximumPendingWriteBytes() {
        if (appInstance != null)
            return appInstance.getMaximumPendingWriteBytes();
        else if (vhost != null)
            return vhost.getMaximumPendingWriteBytes();
        return Client.MAXIMUMPENDINGWRITEBYTES;
    }

    public int getMaximumPendingReadBytes() {
        if (appInstance != null)
            return appInstance.getMaximumPendingReadBytes();
        else if (vhost != null)
            return vhost.getMaximumPendingReadBytes();
        return Client.MAXIMUMPENDINGREADBYTES;
    }

    public int getMaximumSetBufferTime() {
        if (appInstance != null)
            return appInstance.getMaximumSetBufferTime();
        else if (vhost != null)
            return vhost.getMaximumSetBufferTime();
        return Client.MAXIMUMSETBUFFERTIME;
    }


    /**
     * The answer is cached in liveRepeaterState, where 0 means not yet computed, 1 means true and
     * -1 means false. It is computed once from the referrer, and later setReferrer calls do not
     * change it. A referrer set to null before the first call makes equals throw
     * NullPointerException.
     */
    public boolean isLiveRepeater() {
        if (liveRepeaterState == 0) {
            liveRepeaterState = referrer.equals(Base64.insert("", 29 * 5)) ? 1 : -1;
        }
        return liveRepeaterState > 0;
    }


    /**
     * Caches testFlashVersion with an empty requirement list, for which the comparison loop never
     * runs. The result is therefore 0, stored as 1 and reported true, whenever the version string
     * has a second space-separated token. It is -1, reported false, when that token is absent or
     * empty. Later setFlashVer calls do not change the cached value.
     */
    public boolean isFlashVersionH264Capable() {
        if (h264CapableState == 0) {
            h264CapableState = testFlashVersion(new int[]{});
            if (h264CapableState == 0) {
                h264CapableState = 1;
            }
        }
        return h264CapableState > 0;
    }

    /**
     * Same empty-requirement test and caching as isFlashVersionH264Capable, held in its own state
     * field.
     */
    public boolean isFlashVersion90115() {
        if (flashVersion90115State == 0) {
            flashVersion90115State = testFlashVersion(new int[]{});
            if (flashVersion90115State == 0) {
                flashVersion90115State = 1;
            }
        }
        return flashVersion90115State > 0;
    }

    /**
     * Same empty-requirement test and caching as isFlashVersionH264Capable, held in its own state
     * field.
     */
    public boolean isFlashVersion10() {
        if (flashVersion10State == 0) {
            flashVersion10State = testFlashVersion(new int[]{});
            if (flashVersion10State == 0) {
                flashVersion10State = 1;
            }
        }
        return flashVersion10State > 0;
    }

    /**
     * The first non-null version string sets the cached state from two prefix tests. A null
     * version string, or the one exact match below, returns false without caching, so later calls
     * check again.
     */
    public boolean isFlashMediaLiveEncoder() {
        if (flashMediaLiveEncoderState == 0) {
            String flashVer = getFlashVer();
            if (flashVer != null) {
                // Returning here skips the cache assignment, so this exact value never fixes the
                // state.
                if (flashVer.equals(FileChunk.getChars(-13 - -37, "")))
                    return false;
                flashMediaLiveEncoderState = (flashVer.startsWith(Base64.insert("", 63 * 63)) || flashVer.startsWith(Base64.insert("", 789 / 117))) ? 1 : -1;
            }
        }
        return flashMediaLiveEncoderState > 0;
    }

    /**
     * Compares the client's version against the given numbers. The code takes the second
     * space-separated token of the version string, splits it into parts, and compares the parts in
     * order up to the shorter length. The first smaller part returns -1 and the first larger part
     * returns 1, non-numeric parts are skipped, and all-equal parts return 0. For example, parts
     * 10, 0, 32 against required 10, 1 give -1 at the second part. A missing or empty token
     * returns -1, and so does a double space, because split then yields an empty second token.
     */
    public int testFlashVersion(int flashversion[]) {
        int result = -1;

        String flashversionStr = getFlashVer();
        if (flashversionStr != null) {
            // split type/version
            flashversionStr = flashversionStr.trim();
            if (flashversionStr.length() > 0) {
                String[] flashversions = flashversionStr.split(" ");
                flashversionStr = "";
                if (flashversions.length >= 2) {
                    flashversionStr = flashversions[1].trim();
                    if (flashversionStr.length() > 0) {
                        String[] versions = flashversionStr.split(FileChunk.getChars(15 * 35, ""));
                        result = 0;
                        for (int i = 0; i < Math.min(flashversion.length, versions.length); i++) {
                            int vx = 0;
                            try {
                                vx = Integer.parseInt(versions[i]);
                                if (vx < flashversion[i]) return -1;
                                else if (vx > flashversion[i]) return 1;
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Encoding 0 is AMF0, and any non-zero value is treated as AMF3.
     */
    public boolean isObjectEncodingAMF3() {
        return objectEncoding != 0;
    }

    public boolean isObjectEncodingAMF0() {
        return objectEncoding == 0;
    }

    /**
     * Pushes the new encoding into defaultAMFObj and every allocated response slot, skipping freed
     * null slots. Slots allocated later read the objectEncoding field when they are created, so
     * they match as well.
     */
    public void setObjectEncoding(int objectEncoding) {
        this.objectEncoding = objectEncoding;
        defaultAMFObj.setObjectEncoding(objectEncoding);
        Iterator<AMFObj> it = respAMFObjs.iterator();
        while (it.hasNext()) {
            AMFObj _amfObj = it.next();
            if (_amfObj == null) continue;
            _amfObj.setObjectEncoding(objectEncoding);
        }
    }

    public int getObjectEncoding() {
        return objectEncoding;
    }

    public RTPStream getRTPStream() {
        return rtpStream.get();
    }

    public void setRTPStream(RTPStream rtpStream) {
        this.rtpStream.set(rtpStream);
    }

    public IRTMPEncrypt getRTMPEncryptHandlerIn() {
        return rtmpEncryptHandlerIn;
    }

    public void setRTMPEncryptHandlerIn(IRTMPEncrypt rtmpEncryptHandlerIn) {
        this.rtmpEncryptHandlerIn = rtmpEncryptHandlerIn;
    }

    public IRTMPEncrypt getRTMPEncryptHandlerOut() {
        return rtmpEncryptHandlerOut;
    }

    public void setRTMPEncryptHandlerOut(IRTMPEncrypt rtmpEncryptHandlerOut) {
        this.rtmpEncryptHandlerOut = rtmpEncryptHandlerOut;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }


    public long getLastPingWriteId() {
        return lastPingWriteId;
    }

    public void setLastPingWriteId(long lastPingWriteId) {
        this.lastPingWriteId = lastPingWriteId;
    }

    @NoMBean
    public AMFData getAcceptConnectionObj() {
        return acceptConnectionObj;
    }

    @NoMBean
    public void setAcceptConnectionObj(AMFData acceptConnectionObj) {
        this.acceptConnectionObj = acceptConnectionObj;
    }

    @NoMBean
    public AMFDataObj getAcceptConnectionExObj() {
        return acceptConnectionExObj;
    }

    @NoMBean
    public void setAcceptConnectionExObj(AMFDataObj acceptConnectionExObj) {
        this.acceptConnectionExObj = acceptConnectionExObj;
    }

    public String getAcceptConnectionDescription() {
        return acceptConnectionDescription;
    }

    public void setAcceptConnectionDescription(String acceptConnectionDescription) {
        this.acceptConnectionDescription = acceptConnectionDescription;
    }

    public String getLiveStreamPacketizerList() {
        return liveStreamPacketizerList;
    }

    public void setLiveStreamPacketizerList(String liveStreamPacketizerList) {
        this.liveStreamPacketizerList = liveStreamPacketizerList;
    }

    public String getLiveStreamTranscoderList() {
        return liveStreamTranscoderList;
    }

    public void setLiveStreamTranscoderList(String liveStreamTranscoderList) {
        this.liveStreamTranscoderList = liveStreamTranscoderList;
    }

    public ElapsedTimer getElapsedTime() {
        return this.elapsedTime;
    }

    public int getLiveRepeaterCapabilities() {
        return liveRepeaterCapabilities;
    }

    public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities) {
        this.liveRepeaterCapabilities = liveRepeaterCapabilities;
    }

    /**
     * No caster name is given, so the overload below looks one up from configuration.
     */
    public void fcSubscribe(String streamName) {
        fcSubscribe(streamName, null);
    }

    /**
     * Resolves the media caster and name-mapping flag for this client's stream type, then
     * subscribes. The stream type falls back to a fixed default when the client has none. A
     * configured caster name on the stream-type definition can be overridden by the application's
     * stream properties. When no stream-type definition is found, mapping stays off and the caster
     * name stays as passed. appInstance must be non-null.
     */
    public void fcSubscribe(String streamName, String mediaCasterName) {
        String streamType = Base64.insert("", 61 * 13);
        String streamTypeEx = getStreamType();
        if (streamTypeEx != null) streamType = streamTypeEx;

        boolean enabled = false;
        StreamItem sn = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (sn != null) {
            if (mediaCasterName == null) {
                // mediaCasterName is null in this branch, so a stream type without the property
                // yields null as the fallback handed to the application lookup.
                String mediaCasterName2 = sn.getProperties().getPropertyStr(FileChunk.getChars(-28 - -35, ""), mediaCasterName);
                mediaCasterName = appInstance.getStreamProperties().getPropertyStr(FileChunk.getChars(-7 - 14, ""), mediaCasterName2);
            }
            enabled = sn.getProperties().getPropertyBoolean(Base64.insert("", -38 - 44), enabled);
        }

        fcSubscribe(streamName, mediaCasterName, enabled);
    }

    /**
     * Acquires one media-caster stream item and records it against the (possibly mapped) stream
     * name. A null or unknown caster name acquires nothing and records nothing. Each successful
     * call adds one item and one count to the holder, so subscribing twice needs two fcUnSubscribe
     * calls to release both.
     */
    public void fcSubscribe(String streamName, String mediaCasterName, boolean enabled) {
        if (enabled) streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

        MediaCasterStreamItem mediaCasterStreamItem = null;
        if (mediaCasterName != null) {
            MediaCasterStreamMap mcs = appInstance.getMediaCasterStreams();
            WMSReadWriteLock rwLock = mcs.getLock();
            // acquire runs under the media-caster map's write lock, and the lock is released in
            // finally even when lookup or acquire throws.
            rwLock.writeLock().lock();
            try {
                MediaCasterItem mediaCasterItem = this.vhost.getMediaCasterList().getMediaCasterDef(mediaCasterName);
                if (mediaCasterItem != null) {
                    mediaCasterStreamItem = mcs.acquire(streamName, mediaCasterItem);
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", -66 - -61) + e.toString());
            } finally {
                rwLock.writeLock().unlock();
            }
        }

        if (mediaCasterStreamItem != null) {
            // The holder map is created lazily, and it is only touched under fcSubscribeLock after
            // the caster lock has been released, so this method never holds both locks at once.
            synchronized (fcSubscribeLock) {
                if (fcSubscribeHolders == null) fcSubscribeHolders = new HashMap<String, FCSubscribeHolder>();
                FCSubscribeHolder h = fcSubscribeHolders.get(streamName);
                if (h == null) {
                    h = new FCSubscribeHolder();
                    h.streamName = streamName;
                    h.mediaCasterName = mediaCasterName;
                    fcSubscribeHolders.put(h.streamName, h);
                }
                h.refCount++;
                h.items.add(mediaCasterStreamItem);
            }
        }
    }

    /**
     * Collects every held item under fcSubscribeLock and empties the holders, then releases the
     * items outside that lock under the media-caster write lock. The two locks are never held
     * together here, which matches the order in fcSubscribe. appInstance is read only when there
     * is something to release.
     */
    public void fcUnSubscribeAll() {
        List<MediaCasterStreamItem> itemsTmp = new ArrayList<MediaCasterStreamItem>();
        synchronized (fcSubscribeLock) {
            if (fcSubscribeHolders != null) {
                Iterator<FCSubscribeHolder> it = fcSubscribeHolders.values().iterator();
                while (it.hasNext()) {
                    FCSubscribeHolder h = it.next();
                    itemsTmp.addAll(h.items);
                    h.items.clear();
                }
                fcSubscribeHolders.clear();
            }
        }

        if (itemsTmp.size() > 0) {
            WMSReadWriteLock rwLock = appInstance.getMediaCasterStreams().getLock();
            rwLock.writeLock().lock();
            try {
                Iterator<MediaCasterStreamItem> i = itemsTmp.iterator();
                while (i.hasNext()) {
                    MediaCasterStreamItem item = i.next();
                    item.release();
                }
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(104 - 96, "") + e.toString());
                e.printStackTrace();
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    /**
     * Repeats the same stream-type lookup as fcSubscribe, because the mapped name must match the
     * holder key created on subscribe. A different flag would look up a different name and release
     * nothing.
     */
    public void fcUnSubscribe(String streamName) {
        String streamType = FileChunk.getChars(312 / 92, "");
        String streamTypeEx = getStreamType();
        if (streamTypeEx != null) streamType = streamTypeEx;

        boolean enabled = false;
        StreamItem sn = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
        if (sn != null) {
            enabled = sn.getProperties().getPropertyBoolean(FileChunk.getChars(37 * 5, ""), enabled);
        }
        fcUnSubscribe(streamName, enabled);
    }

    /**
     * Decrements the holder's count and takes its oldest item. The holder stays in the map even
     * when the count reaches zero, and an unknown name does nothing. The item is released outside
     * fcSubscribeLock under the media-caster write lock.
     */
    public void fcUnSubscribe(String streamName, boolean enabled) {
        if (enabled) streamName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, this, streamName);

        MediaCasterStreamItem mediaCasterStreamItem = null;
        synchronized (fcSubscribeLock) {
            if (fcSubscribeHolders != null) {
                FCSubscribeHolder h = fcSubscribeHolders.get(streamName);
                if (h != null) {
                    h.refCount--;
                    if (h.items.size() > 0) mediaCasterStreamItem = h.items.remove(0);
                }
            }
        }

        if (mediaCasterStreamItem != null) {
            WMSReadWriteLock rwLock = appInstance.getMediaCasterStreams().getLock();
            rwLock.writeLock().lock();
            try {
                mediaCasterStreamItem.release();
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", -52 - 28) + e.toString());
            } finally {
                rwLock.writeLock().unlock();
            }
        }
    }

    public Map<Long, IMediaStream> getStreamCache() {
        return streamCache;
    }


    public boolean isValidateFMLEConnections() {
        return validateFMLEConnections;
    }


    public void setValidateFMLEConnections(boolean validateFMLEConnections) {
        this.validateFMLEConnections = validateFMLEConnections;
    }

    /**
     * Pre-increment: starting from 0, the first call returns 1.
     */
    public long incAndGetLastReqChunkCounter() {
        lastReqChunkCounter++;
        return lastReqChunkCounter;
    }

    public long getLastReqChunkCounter() {
        return lastReqChunkCounter;
    }

    public void setLastReqChunkCounter(long lastReqChunkCounter) {
        this.lastReqChunkCounter = lastReqChunkCounter;
    }

    public Object getRequestLock() {
        return this.requestLock;
    }

    /**
     * Created on first request, so clients that never use this path keep the field null.
     */
    public Map<Long, RequestRTMPTHolder> getRequestPending() {
        if (requestPending == null) requestPending = new HashMap<Long, RequestRTMPTHolder>();
        return requestPending;
    }

    public long getRequestRTMPTSequence() {
        return requestRTMPTSequence;
    }

    public void setRequestRTMPTSequence(long requestRTMPTSequence) {
        this.requestRTMPTSequence = requestRTMPTSequence;
    }


    /**
     * One holder per stream name passed to fcSubscribe: refCount counts subscribe calls that
     * acquired an item, and items holds those acquired handles in order.
     */
    class FCSubscribeHolder {
        String streamName = null;
        String mediaCasterName = null;
        int refCount = 0;
        List<MediaCasterStreamItem> items = new ArrayList<MediaCasterStreamItem>();
    }

    /**
     * Field initializers have already run, so objectEncoding is 0 when the fixed slots are built
     * here. Five null entries are placed in both AMFObj lists. Response slots 3 and 4 then get
     * fixed AMFObj instances, which makes per-stream groups start at 5. connectTime set here is
     * the base for ping ids and ping timeouts.
     */
    public Client(IVHost vhost, int clientId) {
        this.vhost = vhost;
        this.clientId = clientId;
        this.requestData = new ArrayList<RequestData>();
        this.clientWorker = new ClientWorker(this);
        this.connectTime = System.currentTimeMillis();
        this.idleFrequency = vhost.getClientIdleFrequency();
        connectionHolder.setConnectionType(0);
        for (int i = 0; i <= 4; i++) {
            respAMFObjs.add(null);
            reqAMFObjs.add(null);
        }
        respAMFObjs.set(3, new AMFObj(3, objectEncoding));
        respAMFObjs.set(4, new AMFObj(4, objectEncoding));
    }

    /**
     * Switches the client to another vhost and re-reads the idle frequency from it. Other
     * vhost-backed values are read on each call through vhost and need no refresh.
     */
    public void reparentClient(IVHost vhost) {
        this.vhost = vhost;
        this.idleFrequency = vhost.getClientIdleFrequency();
    }


    /**
     * appInstance is stored before the cast, so the ApplicationInstance implementation sees it
     * during initClient, and a different IApplicationInstance class would throw
     * ClassCastException.
     */
    @NoMBean
    public void init(IApplicationInstance appInstance) {
        this.appInstance = appInstance;
        ((ApplicationInstance) appInstance).initClient(this);
    }

    public int getClientId() {
        return this.clientId;
    }


    /**
     * Waits for the request worker to finish. A worker marked running but with no thread has been
     * submitted without starting, so the flag is cleared and the method returns. Otherwise it
     * polls every 100 ms. After more than 100 polls, about 10 seconds, it logs the worker thread's
     * stack, interrupts it and stops waiting whether or not the worker has finished.
     */
    private final void stopClientWorker() {
        if (clientWorker == null) return;

        int cnt = 0;
        // The running check and flag change happen under the same clientWorker monitor that
        // addRequestData uses, so a new submission cannot slip in between them.
        synchronized (clientWorker) {
            boolean isRunning = clientWorker.isRunning();
            Thread t = clientWorker.getThread();
            if (isRunning && t == null) {
                WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", 370 / 79) + getClientId());
                clientWorker.setRunning(false);
                return;
            }
        }

        while (clientWorker.isRunning()) {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
                WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(22 + 84, "") + e.toString());
            }
            cnt++;

            if (cnt > 100) {
                Thread t = clientWorker.getThread();
                if (t != null) {
                    WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", 118 + 67) + getClientId());
                    StackTraceElement[] stackTrace = t.getStackTrace();
                    if (stackTrace != null) {
                        for (int i = 0; i < stackTrace.length; i++) {
                            WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", 62 - 20)
                                    + stackTrace[i].getClassName() + ""
                                    + stackTrace[i].getMethodName() + Base64.insert("", 17 * 9) + stackTrace[i].getLineNumber());
                        }
                    }
                    try {
                        t.interrupt();
                    } catch (Exception e) {
                        WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 41 * 3) + e.toString());
                    }
                } else
                    WMSLoggerFactory.getLogger(Client.class).debug(Base64.insert("", 7 * 21) + getClientId());
                break;
            }
        }
    }

    @NoMBean
    public int getRequestDataSize() {
        int s = 0;
        synchronized (clientWorker) {
            s = requestData.size();
        }
        return s;
    }

    /**
     * Appends one request buffer and starts the worker only when it is not already running.
     * Setting the running flag before execute, inside the same lock, keeps a second call from
     * submitting the worker twice.
     */
    @NoMBean
    public void addRequestData(ByteBuffer buf, int len, int activeChunkSize, List requestedChunks) {
        synchronized (clientWorker) {
            requestData.add(new RequestData(buf, len, activeChunkSize, requestedChunks));
            if (!clientWorker.isRunning()) {
                ThreadPool tp = vhost.getThreadPool();
                clientWorker.setRunning(true);
                tp.execute(clientWorker);
            }
        }
    }

    /**
     * First in, first out: removes the oldest request, or returns null when the queue is empty.
     */
    @NoMBean
    public RequestData getNextRequestData() {
        RequestData req = null;
        synchronized (clientWorker) {
            if (requestData.size() > 0) req = requestData.remove(0);
        }
        return req;
    }


    @NoMBean
    public List getRespAMFObjs() {
        return respAMFObjs;
    }

    /**
     * Returns the first slot of the stream's group, or -1 when the stream has no slots. The data
     * object sits at the index itself, audio at +1 and video at +2.
     */
    @NoMBean
    public int getRespAFMIndex(IMediaStream stream) {
        int index = -1;
        try {
            Integer idx = streamRespIndexMap.get(stream);
            if (idx != null) index = idx.intValue();
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(-1 - -9, "") + ex.toString());
        }
        return index;
    }

    /**
     * Audio object at group index + 1, or null when the stream has no slots or the lookup throws.
     */
    @NoMBean
    public AMFObj getRespAMFAudioObj(IMediaStream stream) {
        AMFObj amfObj = null;
        try {
            int index = getRespAFMIndex(stream);
            if (index >= 0) amfObj = respAMFObjs.get(index + 1);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 473 / 146) + ex.toString());
        }
        return amfObj;
    }

    /**
     * Video object at group index + 2, or null when the stream has no slots or the lookup throws.
     */
    @NoMBean
    public AMFObj getRespAMFVideoObj(IMediaStream stream) {
        AMFObj amfObj = null;
        try {
            int index = getRespAFMIndex(stream);
            if (index >= 0) amfObj = respAMFObjs.get(index + 2);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(Client.class).error(FileChunk.getChars(28 - 40, "") + ex.toString());
        }
        return amfObj;
    }

    /**
     * Data object at the group index itself, or null when the stream has no slots or the lookup
     * throws.
     */
    @NoMBean
    public AMFObj getRespAMFDataObj(IMediaStream stream) {
        AMFObj amfObj = null;
        try {
            int index = getRespAFMIndex(stream);
            if (index >= 0) amfObj = respAMFObjs.get(index + 0);
        } catch (Exception ex) {
            WMSLoggerFactory.getLogger(Client.class).error(Base64.insert("", 19 * 63) + ex.toString());
        }
        return amfObj;
    }


    private String flashVer = FileChunk.getChars(36 + 4, "");
    private int responseIndex = 0;
    private int lastRequestType = 0;

    /**
     * addPlayStreams, removePlayStreams and getPlayResponse lock on this list, and getPlayStreams
     * returns it without copying.
     */
    private List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
    /**
     * getStreamSendDirectMessages locks on this list while walking it.
     */
    private List<IMediaStream> publishStreams = new ArrayList<IMediaStream>();

    /**
     * Guards the sending flag used by canSendData and doneSendData.
     */
    private Object sendLock = new Object();
    private boolean sending = false;


    private IVHost vhost = null;
    private boolean acceptConnection = true;
    private AMFData acceptConnectionObj = null;
    private AMFDataObj acceptConnectionExObj = null;
    private boolean acceptConnectionExRedirect = false;
    private String acceptConnectionDescription = null;
    private Map<String, AMFData> acceptConnectionAttributes = new HashMap<String, AMFData>();


    private String streamType = Base64.insert("", 47 + 63);
    private String ip = FileChunk.getChars(104 + 59, "");
    private long connectTime = 0;
    private long pingRoundTripTime = 0;

    /**
     * These five cache fields use 0 for not yet computed, 1 for true and -1 for false.
     */
    private int h264CapableState = 0;
    private int flashVersion90115State = 0;
    private int flashVersion10State = 0;
    private int flashMediaLiveEncoderState = 0;
    private int liveRepeaterState = 0;

    private int handshake;

    private int debugDumpData = 0;

    private byte leftOverData[] = null;
    private int leftOverMissing = 0;
    private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
    private int receiveChunkSize = 128;
    private int sendChunkSize = SMALLCHUNKSIZE;
    private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();


    private ResponseFunctions respFunctions = new ResponseFunctions();
    private ResponseStreams respStreams = new ResponseStreams();
    /**
     * Response AMF objects by slot: 0 to 2 stay null, 3 and 4 are fixed, and groups of three per
     * play stream start at 5.
     */
    private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
    /**
     * Maps each play stream to the first slot of its group in respAMFObjs.
     */
    private Map<IMediaStream, Integer> streamRespIndexMap = new HashMap<IMediaStream, Integer>();
    /**
     * Updated by setObjectEncoding together with the slot objects.
     */
    private AMFObj defaultAMFObj = new AMFObj(5, 0);
    private byte lastHandshakeByte = 0;
    private IOPerformanceCounter totalIOPerformance = new IOPerformanceCounter();
    /**
     * Baselines for the two delta methods; null until each method runs for the first time.
     */
    private IOPerformanceCounter lastTotalIOPerformance = null;
    private IOPerformanceCounter lastTotalIOPerformance2 = null;
    private IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
    /**
     * Threshold that starts at one step and moves forward through
     * incrementNextConfirmBytesReceived.
     */
    private long nextConfirmBytesReceived = CONFIRM_BYTESRECEIVED;
    private IApplicationInstance appInstance = null;
    private long touchTime = 0;
    private Object touchLock = new Object();
    private boolean connected = false;
    /**
     * Request queue guarded by the clientWorker monitor; created in the constructor.
     */
    private List<RequestData> requestData = null;
    private ClientWorker clientWorker = null;
    private int clientId = -1;

    private WMSProperties properties = new WMSProperties();
    private int lastStreamId = 0;

    private ClientCallResults callResults = new ClientCallResults();
    private ClientPingResults pingResults = new ClientPingResults();
    private List<ISharedObject> sharedObjects = new ArrayList<ISharedObject>();
    private List<IMediaStream> registeredStreams = new ArrayList<IMediaStream>();
    private FastPlaySettings fastPlaySettings = null;

    private boolean validatingConnection = false;
    private long lastValidateTime = 0;
    private boolean shutdownClient = false;
    private ConnectionHolder connectionHolder = new ConnectionHolder(this);
    private ElapsedTimer elapsedTime = new ElapsedTimer();
    private int bufferTime = 0;
    private String queryStr = "";
    private String referrer = "";
    private String pageUrl = "";
    private String uri = "";
    private int protocol = 1;
    private boolean ssl = false;
    private boolean encrypted = false;

    private HostPort serverHostPort = null;

    private boolean immediateIdle = false;
    private Object immediateIdleLock = new Object();

    private org.apache.mina.common.IoSession ioSession = null;

    /**
     * Placeholder until the constructor or reparentClient copies the vhost's idle frequency.
     */
    private int idleFrequency = 500;

    private String streamVideoSampleAccess = "";
    private String streamAudioSampleAccess = "";
    private String streamReadAccess = "";
    private String streamWriteAccess = "";
    private String sharedObjectReadAccess = "";
    private String sharedObjectWriteAccess = "";


    private ClientWriteListener writeListener = new ClientWriteListener(this);
    private long timebase = 0;

    /**
     * Raised and lowered by incWaitingForIOCount and decWaitingForIOCount without a lock.
     */
    private int waitingForIOCount = 0;
    private String repeaterOriginUrl = null;

    private int objectEncoding = 0;

    /**
     * Held in an AtomicReference so releaseRTPStream reads and clears the stream as single
     * reference operations.
     */
    private AtomicReference<RTPStream> rtpStream = new AtomicReference<RTPStream>();
    private IRTMPEncrypt rtmpEncryptHandlerIn = null;
    private IRTMPEncrypt rtmpEncryptHandlerOut = null;
    private long lastPingWriteId = -1;
    private String liveStreamPacketizerList = null;
    private String liveStreamTranscoderList = null;
    private int liveRepeaterCapabilities = 0;

    private Object fcSubscribeLock = new Object();
    /**
     * Created lazily by fcSubscribe and guarded by fcSubscribeLock.
     */
    private Map<String, FCSubscribeHolder> fcSubscribeHolders = null;

    private Map<Long, IMediaStream> streamCache = new HashMap<Long, IMediaStream>();

    private boolean validateFMLEConnections = false;

    private long lastReqChunkCounter = 0;
    private Object requestLock = new Object();
    private Map<Long, RequestRTMPTHolder> requestPending = null;
    /**
     * RTMPT request sequence counter; starts at 1 and changes only through
     * setRequestRTMPTSequence.
     */
    private long requestRTMPTSequence = 1;
}

/*
 * Acts as a live player that feeds a DVR repeater: each play call pulls pending repeater items
 * from the stream's DVR stream manager and writes them to the output stream as chunked packets.
 * The first play call locks the repeater streams through a lock object, and close releases them.
 * Progress is tracked by the packetizer id and the next sequence number to request. A changed
 * packetizer restarts from its initial items, while an unchanged one continues from lastSequence.
 * When nothing new arrives for longer than the heartbeat interval, a heartbeat item is queued;
 * each item is then serialized and framed by packetOutput, which keeps per-channel header state in
 * an AMFObj.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerMediaCasterStreamLock;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class DvrLiveRepeaterPlayer extends NullLivePlayer
{
    private static final Class<DvrLiveRepeaterPlayer> loggerClass = DvrLiveRepeaterPlayer.class;
    
    
    /**
     * Set from the DVR properties in init; when true, init, the first play call and packetizer
     * changes are logged at info level.
     */
    private boolean debugEnabled = false;
    
    
    private IMediaStream stream = null;
    /**
     * Both names are read from the stream in init; the repeater name is also the key used to check
     * whether the application has a packetizer.
     */
    private String packetizerName = null;
    private String repeaterName = null;
    
    /**
     * Sequence number to request next from the stream manager; -1 until a batch is written, and
     * reset to -1 whenever the packetizer id changes.
     */
    private long lastSequence = -1;
    
    /**
     * Scratch area for chunk headers; packetOutput writes indexes 0 to 11, so it must hold at
     * least 12 bytes. checkWorkBuffer grows it to the client's send chunk size.
     */
    private byte workBuffer[] = null;
    private int sendChunkSize = 0;
    /**
     * Id of the packetizer served on the previous call; starting at -1 sends the first call down
     * the initial-items path unless the packetizer itself reports -1.
     */
    private int packetizerId = -1;
    /**
     * Locked on the first play call when hasPacketizer is set, unlocked in close.
     */
    private HTTPStreamerMediaCasterStreamLock streamLock = new HTTPStreamerMediaCasterStreamLock();
    
    /**
     * Checked once in init; only when true does the first play call lock the repeater streams.
     */
    private boolean hasPacketizer = false;
    private IApplicationInstance appInstance = null;
    
    private boolean firstPlay = true;
    /**
     * Each warning flag is cleared after its message is logged and set back to true after a
     * successful pass, so a condition is reported once per occurrence rather than on every call.
     */
    private boolean warnNoManager = true;
    private boolean warnEncryption = true;
    
    /**
     * Quiet time in milliseconds before a heartbeat is requested; zero or less disables
     * heartbeats.
     */
    private int heartBeatMs = 4000;
    /**
     * Time of the last non-empty write; -1 means nothing has been sent yet, which also holds back
     * heartbeats.
     */
    private long lastSendTime = -1;
    
    @Override
    public void init(IMediaStream stream, MediaStreamMap streams)
    {
        super.init(stream, streams);
        
        this.stream = stream;
        this.packetizerName = this.stream.getLiveStreamPacketizer();
        this.repeaterName = stream.getLiveStreamRepeater();
        this.appInstance = streams.getAppInstance();
        
        // Both settings below fall back to the current field values when the DVR properties lack
        // them.
        WMSProperties props = appInstance.getDvrProperties();
        
        heartBeatMs = props.getPropertyInt(Base64.insert("", 5 * 57), heartBeatMs);
        debugEnabled = props.getPropertyBoolean(Base64.insert("", 69 + 26), debugEnabled);
        // Whether the application holds a packetizer under the repeater name, not under the
        // packetizer name.
        this.hasPacketizer = this.appInstance.containsLiveStreamPacketizer(this.repeaterName);
        
        if (debugEnabled)
        	WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(817 / 189, ""), FileChunk.getChars(621 / 103, ""), getContextStr(), this.packetizerName, this.repeaterName, this.hasPacketizer));
    }
    
    @Override
    public void close() {
    	streamLock.unlockRepeaterStreams(this.appInstance);
    	super.close();
    }
    
    /**
     * Ensures workBuffer holds at least reqlen bytes, reallocating only when it is missing or too
     * small; it never shrinks and old contents are not kept, so a 4096-byte buffer survives reqlen
     * 128 but is replaced for reqlen 8192.
     */
    protected void checkWorkBuffer(int reqlen)
    {
        boolean allocate = false;
        
        if (workBuffer == null)
            allocate = true;
        else if (workBuffer.length < reqlen)
            allocate = true;
        
        if (allocate)
            workBuffer = new byte[reqlen];
    }
    
    
    /**
     * This overload writes nothing and reports 0 bytes.
     */
    public int play(IMediaStream stream, OutputStream outstream, AMFObj obj1, AMFObj obj2, AMFObj obj3, long[] offsets)
    {
        return 0;
    }
    
    
    /**
     * Writes any new repeater items for this stream and returns the bytes written, 0 when nothing
     * is ready, the packetizer is unusable or an error is caught.
     */
    public int play(OutputStream outstream, AMFObj obj1, AMFObj obj2, AMFObj obj3, long[] offsets)
    {
        int writeLen = 0;
        
        // Locking happens once per player, keyed by the media caster name mapped from the stream
        // name plus the packetizer and repeater names.
        if (firstPlay) {
        	if (debugEnabled) {
        		WMSLoggerFactory.getLogger(loggerClass).info(String.format(Base64.insert("", 21 - 16), Base64.insert("", 107 - 97), getContextStr(), this.hasPacketizer));
    		}
        	
            if (hasPacketizer) {
            	String streamName = this.stream.getName();
            	String modifiedName = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, null, streamName);
                String streamTypeStr = FileChunk.getChars(-37 - 11, "");
                streamLock.lockRepeaterStreams(modifiedName, this.appInstance, this.packetizerName, this.repeaterName, streamTypeStr);
            }
            firstPlay = false;
        }
        
        // The chunk size is read from the client on every call, so a change applies to the next
        // batch and the work buffer grows to match.
        sendChunkSize = ((Client) (this.stream.getClient())).getSendChunkSize();
        checkWorkBuffer(sendChunkSize);
        
        try {
            String streamName = this.stream.getName();
            
            ILiveStreamPacketizer packetizer = this.stream.getStreams().getLiveStreamPacketizer(streamName, this.packetizerName, true);
            
            // With no packetizer nothing is logged or written, but clearing the flag also silences
            // the store warning below until a successful pass resets it.
            if (packetizer == null) {
                if (warnNoManager)
                {
                    warnNoManager = false;
                }
            }
            else if (packetizer instanceof DvrStreamManagerBase)
            {
                // Only packetizers that are DVR stream managers are served; any other type writes
                // nothing.
                IDvrStreamManager streamManager = (IDvrStreamManager) packetizer;
                
                IDvrStreamStore streamStore = streamManager.getDefaultStreamingStore();
                // The default store must exist and report canPlay before any items are read.
                if (streamStore != null && streamStore.canPlay()) {
                	
                	String repeaterSharedSecret = streamManager.getEncryptionRepeaterSharedSecret();
                	// Items flow when a repeater shared secret is set or the store has no
                	// encryption; an encrypted store without a secret is refused and logged once.
                	if (!StringUtils.isEmpty(repeaterSharedSecret) || !streamStore.hasEncryption()) {
                    	warnNoManager = true;
                    	warnEncryption = true;

                    	List<DvrRepeaterHolder> itemList = new ArrayList<DvrRepeaterHolder>();
                    	int packetizerId = packetizer.getLiveStreamPacketizerId();
                        // A different packetizer id means the source restarted, so sequence
                        // tracking begins again from its initial items.
                        if (this.packetizerId != packetizerId) {
                            if (debugEnabled) {
                                WMSLoggerFactory.getLogger(loggerClass).info(String.format(FileChunk.getChars(26 + 7, ""), FileChunk.getChars(-60 - -24, ""), this.stream.getContextStr(), this.packetizerId, packetizerId));
                            }
                            
                            lastSequence = -1;
                            // The batch opens with a repeater message whose text depends on
                            // whether a packetizer with a positive id was served before, followed
                            // by the manager's initial items.
                            itemList.add(DvrRepeaterHolder.createRepeaterMessage((this.packetizerId > 0) ? FileChunk.getChars(33 * 11, "") : Base64.insert("", 224 / 60)));
                            streamManager.getInitialRepeaterItems(itemList);
                        }
                        else {
                        	// Same packetizer: fetch only items from lastSequence onward.
                        	streamManager.getRepeaterItemsDvr(itemList, this.lastSequence);
                        }
                                
                        this.packetizerId = packetizerId;
                        
                        // Heartbeats need an earlier send, an empty batch and a long enough gap;
                        // with heartBeatMs 4000 and the last send at 10000 ms, an empty batch at
                        // 14500 ms adds one (4500 > 4000) but one at 13900 ms does not.
                        if (this.heartBeatMs > 0 && itemList.size() == 0 && this.lastSendTime > 0) {
                            if (System.currentTimeMillis() - this.lastSendTime > this.heartBeatMs) {
                                // Send a heart beat
                                if (streamManager.isActive()) {
                                    streamManager.addRepeaterHeartBeatItem();
                                    // The heartbeat item is fetched with the same sequence, so it
                                    // arrives like any other item.
                                    streamManager.getRepeaterItemsDvr(itemList, this.lastSequence);
                                }
                            }
                        }
                        
                        int itemCount = itemList.size();
                        if (itemCount > 0) {
                            writeLen += writeRepeaterItems(itemList, repeaterSharedSecret, outstream, obj1, obj2, obj3, offsets);
                            // The next request starts after the last fetched item, so sequences 41
                            // to 43 leave lastSequence at 44; this counts items whose
                            // serialization returned null as well.
                            this.lastSequence = itemList.get(itemCount-1).getSequence() + 1;
                            this.lastSendTime = System.currentTimeMillis();
                        }
                	}
                	else {
                    	if (warnEncryption) {
                            // Application, instance and stream names are joined with no separator.
                            String streamContextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
                            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.insert("", 215 / 45), FileChunk.getChars(21 * 33, ""), streamContextStr, Base64.insert("", 32 - -63)));
                            warnEncryption = false;
                        }
                	}
                }
                else {
                	// Missing or unplayable store: warned once until a successful pass resets the
                	// flag.
                	if (warnNoManager) {
                        String streamContextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName;
                        WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.insert("", 58 + 8), FileChunk.getChars(17 * 7, ""), streamContextStr, streamStore));
                        warnNoManager = false;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Errors are logged and the call returns the byte count reached so far.
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 563 / 100) + e.toString());
            e.printStackTrace();
        }
        
        return writeLen;
    }
    
    /**
     * These overloads do no work and report success.
     */
    public boolean play(IMediaStream stream)
    {
        return true;
    }
    
    public boolean play()
    {
        return true;
    }
    
    /**
     * Serializes each item and frames it with packetOutput, summing the bytes written; an
     * exception stops the remaining items and returns the sum so far.
     */
    private final int writeRepeaterItems(List<DvrRepeaterHolder> itemList, String streamManagerEncryptionRepeaterSharedSecret, OutputStream outstream, AMFObj obj1, AMFObj obj2, AMFObj obj3, long[] offsets)
    {
        int writeLen = 0;
        
        try
        {
            for (DvrRepeaterHolder item : itemList) {
                // The shared secret goes to serialization for every item; items that serialize to
                // null are skipped.
                DvrRepeaterHolderSerialized ser = item.serialize(streamManagerEncryptionRepeaterSharedSecret);
                
                if (ser == null)
                {
                    continue;
                }
                
                // Only obj2 carries channel state into packetOutput, together with the current
                // work buffer and chunk size.
                writeLen += packetOutput(outstream, ser.getHeader(), ser.getHoffset(), ser.getHlen(), ser.getData(), ser.getDoffset(), ser.getDlen(), ser.getTimecode(), ser.getType(), obj2, workBuffer, sendChunkSize);
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -19 - 48) + e.toString());
        }
        
        return writeLen;
    }
    
    /**
     * Frames one message as a chunk header followed by the modHeader bytes and then the fileData
     * bytes, split into pieces of at most maxBufSize bytes, and returns the bytes written. obj
     * holds the channel id and the last timecode, size, type and source, which are updated here
     * for the next call.
     */
    public int packetOutput(final OutputStream outstream, byte modHeader[], int modHoffset, int modHlen, byte fileData[], int fileDoffset, int fileDlen, long timecode, int packetType, AMFObj obj, byte writeBuffer[], int maxBufSize)
    {
        int writeLen = 0;
        
        try
        {
            final int cid = obj.getId();
            // The source id is fixed at 1 and, when sent, stored low byte first in writeBuffer 8
            // to 11.
            final int src = 1;
            final int totalLen = modHlen + fileDlen;
            // A new channel object forces a full header with an absolute timecode.
            final boolean newFullChunk = obj.isNew();
            
            // When the stream supports this interface, headers are copied out of writeBuffer into
            // new arrays and written through it instead of the plain write calls.
            IFasterByteArrayWriteReference faster = null;
            if (outstream instanceof IFasterByteArrayWriteReference)
                faster = (IFasterByteArrayWriteReference) outstream;
            
            boolean force24BitTimecode = newFullChunk;
            // A timecode earlier than the last one also forces absolute mode: with a last value of
            // 4000, 3000 is sent as 3000, while 5000 is sent as the delta 1000.
            if (!force24BitTimecode)
                force24BitTimecode = (timecode < obj.getAbsTimecode());
            
            // // absolute timecode if the clock went backwards or if this is a new full header, else the delta
            long timecodeDelta = force24BitTimecode ? timecode : (timecode - obj.getAbsTimecode());
            
            // // remember this timecode for the next packet
            obj.setAbsTimecodeLong(timecode);

            boolean force24BitUsed = force24BitTimecode;
            // Clearing the flag lets later packets on this channel use deltas.
            obj.setNew(false);

            // headerType counts header bytes: 1 for the id byte, plus 4 for the source, 4 for
            // length and type, and 3 for the timecode. The length and timecode blocks always run,
            // so it ends at 8, or 12 when the source is written.
            int headerType = 1;
            writeBuffer[0] = (byte) (0xFF & cid);
            
            // The source is written on absolute timecodes or when the channel's stored source
            // differs.
            if (force24BitUsed || (obj.getSrc() != src)) {
                writeBuffer[8] = (byte) (0xFF & src);
                writeBuffer[9] = (byte) (0xFF & src >> 8);
                writeBuffer[10] = (byte) (0xFF & src >> 16);
                writeBuffer[11] = (byte) (0xFF & src >> 24);
                obj.setSrc(src);
                headerType += 4;
                force24BitUsed = true;
            }
            
            if (!force24BitUsed && obj.getSize() == totalLen) {
            }
            // The length is stored big-endian in three bytes, so it must fit in 24 bits; 300 gives
            // 0x00, 0x01, 0x2C.
            writeBuffer[4] = (byte) (0xFF & totalLen >> 16);
            writeBuffer[5] = (byte) (0xFF & totalLen >> 8);
            writeBuffer[6] = (byte) (0xFF & totalLen);
            writeBuffer[7] = (byte) (packetType);
            obj.setSize(totalLen);
            obj.setType(packetType);
            headerType += 4;
            
            // Because this is true, the timecode block below always runs.
            boolean force24BitEnabled = true;
            boolean writeExtendedTimecode = false;
            
            if (force24BitEnabled || obj.getTimecode() != timecodeDelta || obj.isLastSentAbsTimecode()) {
                // // the 24 bit timecode field; 0xFFFFFF is sent as 0
                long timecode24 = timecodeDelta & 0xFFFFFFL;
                if (timecode24 == 0xFFFFFFL)
                    timecode24 = 0;

                // Big-endian 24-bit timecode in bytes 1 to 3; a delta of 1000 gives 0x00, 0x03,
                // 0xE8.
                writeBuffer[1] = (byte) (0xFFL & timecode24 >> 16);
                writeBuffer[2] = (byte) (0xFFL & timecode24 >> 8);
                writeBuffer[3] = (byte) (0xFFL & timecode24);
                // The channel keeps the delta just sent, or 0 after an absolute timecode.
                obj.setTimecode((force24BitTimecode) ? 0 : timecodeDelta);
                headerType += 3;
                force24BitUsed = true;
            }
                        
            // With header-size debugging on, sizes of 4 or less are logged as errors and larger
            // ones as info.
            if (AMFObj.AMFDEBUGHEADERSIZE) {
                String infomsg = FileChunk.getChars(34 - 54, "") + headerType;
                if (headerType <= 4)
                    WMSLoggerFactory.getLogger(null).error(infomsg);
                else
                    WMSLoggerFactory.getLogger(null).info(infomsg);
            }
            
            obj.setLastSentAbsTimecode(force24BitTimecode);

            byte[] header = null;
            
            // // calculate the header based on changes to the packet attributes
            if (cid >= 64) {
                // // modify the cid byte so we can ignore the header chunking parameters

                int cid2 = cid - 64;
                // Ids of 64 and above use a separate id field holding cid minus 64, low byte
                // first: 2 bytes for ids up to 319 and 3 above. The first byte's low bits are 0 or
                // 1 for those forms, and its top two bits carry the format: 3 for headerType 1, 2
                // for 4, 1 for 8, 0 for 12. For cid 400 the bytes are that format byte, 80 and 1.
                int headerSize2 = 2;
                if (cid2 > 255)
                    headerSize2++;

                header = new byte[headerSize2];
                byte headerByte = 0;

                int tHeaderType = 2;
                switch (headerType) {
                case 1:
                    headerByte = (byte) ((3 << 6) + (headerSize2 - tHeaderType));
                    break;
                case 4:
                    headerByte = (byte) ((2 << 6) + (headerSize2 - tHeaderType));
                    break;
                case 8:
                    headerByte = (byte) ((1 << 6) + (headerSize2 - tHeaderType));
                    break;
                case 12:
                    headerByte = (byte) ((0 << 6) + (headerSize2 - tHeaderType));
                    break;
                }

                header[0] = headerByte;
                header[1] = (byte) (0xFF & cid2);
                
                if (cid2 > 255) {
                    header[2] = (byte) (0xFF & cid2 >> 8);
                }

                // These id bytes replace writeBuffer[0], so only writeBuffer 1 through
                // headerType-1 follows them.
                if (faster != null) {
                    faster.write(header, 0, headerSize2, true);
                    byte headerBuffer2[] = new byte[headerType - 1];
                    System.arraycopy(writeBuffer, 1, headerBuffer2, 0, headerType - 1);
                    faster.write(headerBuffer2, 0, headerBuffer2.length, true);
                } else {
                    outstream.write(header, 0, headerSize2);
                    outstream.write(writeBuffer, 1, headerType - 1);
                }

                // Counts the headerType-1 message header bytes plus the 2 or 3 id bytes.
                writeLen = writeLen + headerType + headerSize2 - 1;
            } else {
                // // write the chunkheader and add the 1 byte for the
                // cid
                switch (headerType) {
                // Ids below 64 fit in one byte with the format in its top two bits; for headerType
                // 12 those bits stay 0.
                case 1:
                    writeBuffer[0] = (byte) (writeBuffer[0] | 3 << 6);
                    break;
                case 4:
                    writeBuffer[0] = (byte) (writeBuffer[0] | 2 << 6);
                    break;
                case 8:
                    writeBuffer[0] = (byte) (writeBuffer[0] | 1 << 6);
                    break;
                }
                
                if (faster != null) {
                    header = new byte[headerType];
                    System.arraycopy(writeBuffer, 0, header, 0, headerType);
                    faster.write(header, 0, header.length, true);
                } else {
                    outstream.write(writeBuffer, 0, headerType);
                }

                writeLen = writeLen + headerType;
            }
           
            // // write the extended timecode to the output stream
            // if it is enabled
            if (writeExtendedTimecode) {
                writeBuffer[0] = (byte) ((0xFFL & timecodeDelta >> 24));
                writeBuffer[1] = (byte) ((0xFFL & timecodeDelta >> 16));
                writeBuffer[2] = (byte) ((0xFFL & timecodeDelta >> 8));
                writeBuffer[3] = (byte) ((0xFFL & timecodeDelta));
                
                if (faster != null) {
                    header = new byte[4];
                    System.arraycopy(writeBuffer, 0, header, 0, 4);
                    faster.write(header, 0, header.length, true);
                } else {
                    outstream.write(writeBuffer, 0, 4);
                }
                
                writeLen = 4;
            }
            
            // The payload goes out in pieces of at most maxBufSize bytes; with 10 header bytes,
            // 300 data bytes and a size of 128, the pieces carry 10+118, then 128, then 54 bytes.
            if (totalLen > 0) {
                int maxToWrite = modHlen + fileDlen;
                int sizeWritten1 = 0;
                int sizeWritten2 = 0;
                int chunkCount = 0;
                
                do
                {
                    // // write the chunkheader for subsequent data
                    if (sizeWritten1 + sizeWritten2 > 0) {
                        // Continuation pieces carry only an id header with format 3 in the top
                        // bits, encoded like the first header but with no message header.
                        if (cid >= 64) {
                            int cid2 = cid - 64;
                            int headerSize2 = 2;
                            
                            if (cid2 > 255)
                                headerSize2++;

                            writeBuffer[0] = (byte) ((3 << 6) + (headerSize2 - 2));
                            writeBuffer[1] = (byte) (0xFF & cid2);
                            
                            if (cid2 > 255) {
                                writeBuffer[2] = (byte) (0xFF & cid2 >> 8);
                            }

                            if (faster != null) {
                                header = new byte[headerSize2];
                                System.arraycopy(writeBuffer, 0, header, 0, headerSize2);
                                faster.write(header, 0, header.length, true);
                            } else {
                                outstream.write(writeBuffer, 0, headerSize2);
                            }
                            
                            writeLen += headerSize2;
                            
                        } else {
                            writeBuffer[0] = (byte) (0xFF & cid | 3 << 6);

                            if (faster != null) {
                                header = new byte[1];
                                System.arraycopy(writeBuffer, 0, header, 0, 1);
                                faster.write(header, 0, header.length, true);
                            } else {
                                outstream.write(writeBuffer, 0, 1);
                            }
                            
                            writeLen += 1;
                        }
                        
                        // // write the extended timecode to
                        // the output stream if it is enabled
                        if (writeExtendedTimecode) {
                            writeBuffer[0] = (byte) ((0xFFL & timecodeDelta >> 24));
                            writeBuffer[1] = (byte) ((0xFFL & timecodeDelta >> 16));
                            writeBuffer[2] = (byte) ((0xFFL & timecodeDelta >> 8));
                            writeBuffer[3] = (byte) ((0xFFL & timecodeDelta));

                            if (faster != null) {
                                header = new byte[4];
                                System.arraycopy(writeBuffer, 0, header, 0, 4);
                                faster.write(header, 0, header.length, true);
                            } else {
                                outstream.write(writeBuffer, 0, 4);
                            }
                            
                            writeLen = 4;
                        }
                    }
                    
                    // Piece size is the smaller of maxBufSize and the bytes still unsent.
                    int bytesLeftToSend = (maxBufSize > maxToWrite - (sizeWritten1 + sizeWritten2)) ? maxToWrite - (sizeWritten1 + sizeWritten2) : maxBufSize;
                    
                    // // finish writing the header if we haven't
                    // written all of it
                    if (bytesLeftToSend > 0 && (sizeWritten1 < modHlen)) {
                        // modHeader bytes are drained first; whatever room remains in the piece
                        // goes to fileData.
                        int bytesToWrite = (bytesLeftToSend <= modHlen - sizeWritten1) ? bytesLeftToSend : modHlen - sizeWritten1;

                        if (faster != null) {
                            faster.write(modHeader, modHoffset + sizeWritten1, bytesToWrite, true);
                        } else {
                            outstream.write(modHeader, modHoffset + sizeWritten1, bytesToWrite);
                        }
                        
                        sizeWritten1 += bytesToWrite;
                        writeLen += bytesToWrite;
                        
                        bytesLeftToSend = (bytesLeftToSend - bytesToWrite);
                    }

                    // // write the data if its length is > 0
                    if (bytesLeftToSend > 0 && (sizeWritten2 < fileDlen)) {
                        // Takes as much data as fits after any header bytes, resuming at
                        // fileDoffset plus the data already written.
                        int bytesToWrite = (bytesLeftToSend <= fileDlen - sizeWritten2) ? bytesLeftToSend : fileDlen - sizeWritten2;
                        
                        if (faster != null) {
                            faster.write(fileData, fileDoffset + sizeWritten2, bytesToWrite, true);
                        } else {
                            outstream.write(fileData, fileDoffset + sizeWritten2, bytesToWrite);
                        }

                        sizeWritten2 += bytesToWrite;
                        writeLen += bytesToWrite;
                        
                        bytesLeftToSend = (bytesLeftToSend - bytesToWrite);
                    }
                } while ((sizeWritten1 + sizeWritten2) < maxToWrite);
            }
        }
        catch (Exception e)
        {
            // Failures are logged and the count of bytes already written is returned.
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 59 * 57) + e.toString());
            e.printStackTrace();
        }
        return writeLen;
    }
    
    /**
     * Builds the log prefix from application, instance and stream names joined with no separator;
     * a fixed text stands in for the names when no application instance is set.
     */
    public String getContextStr() {
        String contextStr = "";
        
        if (appInstance != null) {
        	contextStr = appInstance.getApplication().getName() + "" + appInstance.getName() + "";
        }
        else {
        	contextStr = FileChunk.getChars(5 * 19, "");
        }
        
        if (stream != null) { 
        	contextStr+=stream.getName();
        }
        
        return contextStr;
    }
}

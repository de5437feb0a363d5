/*
 * Shared core of the RTP packetizers. Subclasses queue PendingBlock buffers with the first
 * RTPHEADERSIZE bytes left free. writePendingBlocks stamps an RTP header into each buffer, sends
 * it on the track and updates the packet and byte counters. The sequence number and counters
 * persist across calls, so one instance serves one track. init supplies the RTCP sender that
 * subclasses call on every packet, so it must run before any packet is handled.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class RTPPacketizerBase implements IRTPPacketizer {
    public static final int RTPHEADERSIZE = 12;
    public static final int UDPOVERHEAD = 28;

    protected List<PendingBlock> pendingBlocks = new ArrayList<PendingBlock>();
    /**
     * Last sequence number sent, 0 before the first packet. It grows here without wrapping, and
     * getNextSequence masks it to 16 bits.
     */
    protected long sequence = 0;

    // RTCP sender used alongside the RTP stream
    protected IRTPPacketizerRTCPSender rtcpSender = null;

    // Atomic counters of sent RTP packets and bytes
    protected AtomicLong packetCount = new AtomicLong();
    protected AtomicLong byteCount = new AtomicLong();

    // flag to indicate that packets are RTP wrapped
    protected boolean isRTPWrapped = false;

    /**
     * One queued RTP packet. data includes room for the header, size is how many bytes of data are
     * sent, and timecode is already in RTP clock units.
     */
    protected class PendingBlock {
        byte[] data = null;
        int size = 0;
        long timecode = 0;

        public PendingBlock(byte[] data, int size, long timecode) {
            this.data = data;
            this.size = size;
            this.timecode = timecode;
        }
    }

    protected String baseType = Base64.insert("+4.", 94);
    protected int sdpTypeId = 0;

    public RTPPacketizerBase() {
        // Empty
    }

    public void init(IApplicationInstance appInstance, RTPSession rtpSession) {
        rtcpSender = RTPPacketizerRTCPSenderFactory.getInstance(appInstance, rtpSession, this);
    }

    protected void addPendingBlock(PendingBlock pb) {
        pendingBlocks.add(pb);
    }

    /**
     * Overwrites bytes 0 to 11 of data in place. payloadType is added to the marker bit, so it
     * must be below 128; for example, 96 with the marker set gives 0xE0 in byte 1.
     */
    protected void fillHeader(byte[] data, boolean markerBit, long seq, long timecode, long ssrc, int payloadType) {
        // -0x80 as a byte has the bit pattern 0x80: version 2, with padding, extension and CSRC
        // count all zero.
        data[0] = -0x80; // 2 bits version, 1 bit padding, 1 bit extension, 4 bits csrc
        data[1] = (byte) ((markerBit ? 0x80 : 0x00) + payloadType); // 1 bit marker, 7 bits payload type

        // 2 bytes of sequence, 4 bytes of timestamp, 4 bytes of ssrc
        BufferUtils.longToByteArray(seq, data, 2, 2);
        BufferUtils.longToByteArray(timecode, data, 4, 4);
        BufferUtils.longToByteArray(ssrc, data, 8, 4);
    }

    public long getPacketCount() {
        return packetCount.get();
    }

    public long getByteCount() {
        return byteCount.get();
    }

    /**
     * Example: 10 packets totalling 5000 bytes give 5000 - 10 * 12 = 4880.
     */
    public long getRTCPOctetCount() {
        // payload bytes only, without the RTP headers
        return (byteCount.get() - (packetCount.get() * RTPHEADERSIZE));
    }

    /**
     * Sends and then clears every queued block in order, and returns the bytes sent including
     * headers. An empty queue sends nothing and leaves sequence unchanged. All blocks in one call
     * share the track's SSRC and payloadType, and only the last gets the marker bit, so each call
     * should cover one frame or one frame group.
     */
    protected int writePendingBlocks(OutputStream os, RTPTrack rtpTrack, int payloadType) {
        int sentBytes = 0;
        int pendingCount = pendingBlocks.size();
        long ssrc = rtpTrack.getSSRC();

        if (pendingCount > 0) {
            for (int i = 0; i < pendingCount; i++) {
                PendingBlock pb = pendingBlocks.get(i);
                boolean markerBit = (i == (pendingCount - 1)); // mark the last packet in the frame
                // Incremented before use, so the first packet after resetSequence carries 1.
                sequence += 1;

                fillHeader(pb.data, markerBit, sequence, pb.timecode, ssrc, payloadType);

                rtpTrack.sendRTPMessage(os, pb.data, 0, pb.size);
                sentBytes += pb.size;
                packetCount.incrementAndGet();
                byteCount.addAndGet(pb.size);
            }
            pendingBlocks.clear();
        }

        return sentBytes;
    }

    public boolean isRTPWrapped() {
        return isRTPWrapped;
    }

    public void setRTPWrapped(boolean isRTPWrapped) {
        this.isRTPWrapped = isRTPWrapped;
    }

    public void resetSequence() {
        sequence = 0;
    }

    /**
     * Peeks at the value the next packet will carry, wrapped to 16 bits: after 65535 it returns 0.
     */
    public int getNextSequence() {
        return (int) ((sequence + 1) & 0xFFFF);
    }

    public void extractStreamInfo(RTPTrack rtpTrack, AMFPacket packet, AMFPacket configPacket) {
        // Empty
    }

    public int getSDPTypeId() {
        return sdpTypeId;
    }

    public void setSDPTypeId(int sdpTypeId) {
        this.sdpTypeId = sdpTypeId;
    }
}

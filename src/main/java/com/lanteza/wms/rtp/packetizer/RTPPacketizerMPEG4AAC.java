/*
 * Turns FLV AAC audio packets into RTP packets that carry AU headers. handleAMFPacket first sends
 * RTCP, learns the sample rate from the stream's codec config and smooths the timestamp. It then
 * either buffers the frame in pendingFragments for grouping, or, when the frame is too big for one
 * packet, flushes the group and sends the frame as fragments. queueFragments turns the buffered
 * group into one PendingBlock, which the base class's writePendingBlocks sends, and flushPackets
 * drains a partial group. getDescribeInfo builds the SDP lines and also resets the timescale and
 * channels fields that handleAMFPacket reads.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/*
 * Packetizes AAC audio frames into RTP packets with AU headers, grouping small frames
 * into one packet and splitting frames that do not fit into a single packet.
 */

public class RTPPacketizerMPEG4AAC extends RTPPacketizerAudioBase implements IRTPPacketizer {
    /**
     * Byte budget for the AU-header section plus the audio data of one packet, not counting the
     * 12-byte RTP header.
     */
    protected int maxPacketSize = 1360;

    /**
     * pendingFragments, pendingCount and pendingSize describe the frame group not yet sent, and
     * pendingTimecode is its first frame's timestamp (-1 when empty). Every flush resets all four
     * together.
     */
    protected List<PacketFragment> pendingFragments = new ArrayList<>();
    /**
     * At most this many frames share a packet; a value of 0 or below still allows one, because the
     * check then flushes before every frame. It may be replaced from the stream properties on the
     * first packet.
     */
    protected int maxAudioGroupSize = 4;
    protected int pendingCount = 0;
    protected int pendingSize = 0;
    protected long pendingTimecode = -1;

    /**
     * Sample rate used as the RTP clock. It is -1 until learned, and frames are dropped while it
     * is not positive.
     */
    protected int timescale = -1;
    protected int channels = -1;
    protected int sampleCount = 1024;
    protected long lastTimecode = -1;

    protected int lastAACSampleRate = -1;
    /**
     * Previous frame's timestamp in RTP clock units and the rate it was computed at, used to keep
     * consecutive frames exactly sampleCount apart.
     */
    protected long lastAACTimecode = -1;

    protected boolean inited = false;

    public RTPPacketizerMPEG4AAC() {
        sdpTypeId = 96;
    }

    public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long timecode) {
        int sentBytes = 0;

        // Runs once, on the first packet, even when stream is null; the property keeps the current
        // value as its default.
        if (!inited) {

            if (stream != null) {
                WMSProperties props = stream.getProperties();
                if (props != null) {
                    maxAudioGroupSize = props.getPropertyInt(FileChunk.getChars(5, ""), maxAudioGroupSize);
                }
            }

            inited = true;
        }

        // RTCP goes out before the audio, and its bytes count toward the return value.
        sentBytes += rtcpSender.sendRTCP(os, this, stream, rtpTrack, audioPacket, timecode);
        try {
            // Packets under 4 bytes and codec config packets carry no frame and are skipped. The
            // first two bytes are the FLV audio tag header.
            if (audioPacket.getSize() >= 4) {
                int firstbyte = audioPacket.getFirstByte();
                int secondbyte = audioPacket.getSecondByte();
                int audioCodecId = FLVUtils.getAudioCodec(firstbyte);

                if (!FLVUtils.isAudioCodecConfig(audioPacket)) {
                    AACFrame aacFrame;
                    byte[] aacData = null;

                    // Reads the sample rate, channels and samples per frame from the stream's
                    // codec config the first time they are needed. If getDescribeInfo already set
                    // a positive timescale, this step is skipped and sampleCount keeps 1024.
                    if (timescale < 0) {
                        AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(timecode);
                        if (audioConfigPacket != null) {
                            if (audioConfigPacket.getSize() >= 4) {
                                aacFrame = AACUtils.decodeAACCodecConfig(audioConfigPacket.getData(), 2);
                                if (aacFrame != null) {
                                    timescale = aacFrame.getSampleRate();
                                    channels = aacFrame.getChannels();
                                    sampleCount = aacFrame.getSampleCount();
                                }
                            }
                        }
                    }

                    if (timescale > 0) {
                        long normalizedTimecode = Math.round(timecode * timescale / 1000d);
                        // Keeps timestamps continuous: if the previous frame plus sampleCount
                        // lands within 1 ms of this packet's time, that exact value is used;
                        // otherwise the counter restarts from this time. Example at 44100 Hz: a
                        // frame at 0 ms gives 0, and the next at 23 ms gives nextTimecode 1024
                        // with nextMillisecond round(23.22) = 23, so 1024 is used instead of
                        // round(23 * 44.1) = 1014.
                        if (lastAACSampleRate != -1 && lastAACSampleRate == timescale) {
                            long nextTimecode = lastAACTimecode + sampleCount;
                            long nextMillisecond = Math.round(nextTimecode * 1000d / lastAACSampleRate);
                            if ((int) Math.abs(nextMillisecond - timecode) <= 1)
                                normalizedTimecode = lastAACTimecode = nextTimecode;
                            else
                                lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000d);
                        } else {
                            lastAACSampleRate = timescale;
                            lastAACTimecode = Math.round(timecode * lastAACSampleRate / 1000d);
                        }

                        aacData = audioPacket.getData();
                        int aacOffset = 2;
                        int aacLen = audioPacket.getSize() - aacOffset;
                        int aacSizeInBits = aacLen << 3;

                        // The 4 covers the two-byte AU-headers-length and one two-byte AU header.
                        if ((4 + aacLen) > maxPacketSize) {
                            // send what is pending, then split this frame over several packets
                            queueFragments(os, pendingCount, pendingSize, pendingTimecode);
                            sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
                            pendingCount = 0;
                            pendingSize = 0;
                            pendingTimecode = -1;

                            // Room for data after the two length fields; at 1360 this is 1356.
                            int maxFragmentLen = maxPacketSize - 2 - 2;

                            // Ceiling divisions spread the frame evenly: 3000 bytes need 3 packets
                            // of 1000, and 1500 bytes need 2 of 750. The last fragment is trimmed
                            // if rounding overshoots.
                            int numPackets = aacLen / maxFragmentLen + (aacLen % maxFragmentLen > 0 ? 1 : 0);
                            int fragmentLen = aacLen / numPackets + (aacLen % numPackets > 0 ? 1 : 0);
                            for (int offset2 = 0, i = 0; offset2 < aacLen; i++) {
                                if (offset2 + fragmentLen > aacLen)
                                    fragmentLen = aacLen - offset2;
                                // After 12 header bytes, bytes 12-13 hold 16 (one AU header, in
                                // bits) and bytes 14-15 hold the whole frame's size shifted left
                                // by three, repeated in every fragment.
                                int blockLen = 16 + fragmentLen;
                                byte[] block = new byte[blockLen];
                                // All fragments share timecode * timescale / 1000 computed with
                                // integer division, not normalizedTimecode; writePendingBlocks
                                // marks only the last one.
                                addPendingBlock(new PendingBlock(block, blockLen, timecode * timescale / 1000));
                                BufferUtils.intToByteArray(16, block, 12, 2);
                                BufferUtils.intToByteArray(aacSizeInBits, block, 14, 2);
                                System.arraycopy(aacData, aacOffset + offset2, block, 16, fragmentLen);

                                offset2 += fragmentLen;
                            }

                            sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
                        } else {
                            // send the pending group first if it is full or this frame would not fit
                            int pendingSize2 = 2 + (2 * (pendingCount + 1)) + (pendingSize + aacLen);
                            if ((pendingCount >= maxAudioGroupSize) || (pendingSize2 > maxPacketSize)) {
                                queueFragments(os, pendingCount, pendingSize, pendingTimecode);
                                sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
                                pendingCount = 0;
                                pendingSize = 0;
                                pendingTimecode = -1;
                            }

                            // Only the buffer, offset and length are recorded here; the bytes are
                            // copied into a packet when queueFragments runs.
                            pendingFragments.add(new PacketFragment(aacData, aacOffset, aacLen));
                            pendingCount++;
                            pendingSize += aacLen;
                            // The group's RTP timestamp is its first frame's.
                            if (pendingTimecode < 0)
                                pendingTimecode = normalizedTimecode;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, and the return still counts bytes sent before
            // the failure.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(609, "") + e.toString());
            e.printStackTrace();
        }

        return sentBytes;
    }

    /**
     * Packs every buffered frame into one PendingBlock: RTP header room, the AU-headers-length,
     * one two-byte header per frame (size shifted left by three), then the frames back to back.
     * fragCount and fragSizeSum must match the buffered list because they size the block. Example:
     * frames of 300 and 400 bytes make 14 + 4 + 700 = 718 bytes. With nothing buffered, no block
     * is queued.
     */
    private final void queueFragments(OutputStream os, int fragCount, int fragSizeSum, long timecode) {
        int fragments = pendingFragments.size();

        if (fragments > 0) {
            int blockLen = 14 + (2 * fragCount) + fragSizeSum;
            byte[] block = new byte[blockLen];

            addPendingBlock(new PendingBlock(block, blockLen, timecode));

            int blockOffset = 0;
            // Multiplication binds tighter than the shift, so two frames give 4 << 3 = 32 bits.
            BufferUtils.intToByteArray(2 * fragCount << 3, block, RTPPacketizerBase.RTPHEADERSIZE + blockOffset, 2);
            blockOffset += 2;
            for (int index = 0; index < fragments; index++) {
                BufferUtils.intToByteArray(pendingFragments.get(index).getLen() << 3, block, RTPPacketizerBase.RTPHEADERSIZE + blockOffset, 2);
                blockOffset += 2;
            }

            for (int index = 0; index < fragments; index++) {
                PacketFragment frag = pendingFragments.get(index);
                System.arraycopy(frag.getBuffer(), frag.getOffset(), block, RTPPacketizerBase.RTPHEADERSIZE + blockOffset, frag.getLen());
                blockOffset += frag.getLen();
            }

            pendingFragments.clear();
        }
    }

    /**
     * Sends any partial group left over; returns 0 when nothing is buffered.
     */
    public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack) {
        int sentBytes = 0;
        if (pendingCount > 0) {
            queueFragments(os, pendingCount, pendingSize, pendingTimecode);
            sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
            pendingCount = 0;
            pendingSize = 0;
            pendingTimecode = -1;
        }
        return sentBytes;
    }

    /**
     * Builds two SDP lines from literal pieces plus sdpTypeId, timescale, channels and the hex
     * config. It overwrites the timescale and channels fields that handleAMFPacket then uses.
     * timescale comes from timecodeScale unless that is 0 or less, in which case the config's
     * sample rate is used; channels stay 0 without a decodable config.
     */
    public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket aacConfigPacket, int bandwidth, int timecodeScale) {
        StringBuffer sdpData = new StringBuffer();
        channels = 0;
        timescale = timecodeScale;
        try {
            long timecode = audioPacket == null ? 0 : audioPacket.getAbsTimecode();
            // When no config packet of at least 4 bytes is given, the hex value is encoded from
            // this one-byte array.
            byte[] aacConfigBytes = new byte[1];
            if (aacConfigPacket != null) {
                if (aacConfigPacket.getSize() >= 4) {
                    aacConfigBytes = new byte[aacConfigPacket.getSize() - 2];
                    // The two-byte tag header is skipped during the copy, so decoding starts at 0
                    // here but at 2 in handleAMFPacket.
                    System.arraycopy(aacConfigPacket.getData(), 2, aacConfigBytes, 0, aacConfigBytes.length);
                    AACFrame aacframe = AACUtils.decodeAACCodecConfig(aacConfigBytes, 0);
                    if (aacframe != null) {
                        if (timescale <= 0)
                            timescale = aacframe.getSampleRate();
                        channels = aacframe.getChannels();
                    }
                }
            }

            sdpData.append(FileChunk.getChars(713, "") + sdpTypeId + Base64.insert("", -45) + timescale + "" + channels + Base64.insert("", 62));
            sdpData.append(FileChunk.getChars(48, "") + sdpTypeId + FileChunk.getChars(-39, "") + BufferUtils.encodeHexString(aacConfigBytes) + Base64.insert("", 87));

        } catch (Exception e) {
            // On failure the info is still returned with whatever SDP text was built.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 555) + e.toString());
        }

        RTPDescribeInfo rtpInfo = new RTPDescribeInfo();

        rtpInfo.setSDPStr(sdpData.toString());
        rtpInfo.setTimescale(timescale);
        rtpInfo.setChannels(channels);
        rtpInfo.setSDPTypeId(sdpTypeId);

        return rtpInfo;
    }

    public int getMaxAudioGroupSize() {
        return maxAudioGroupSize;
    }

    public void setMaxAudioGroupSize(int maxAudioGroupSize) {
        this.maxAudioGroupSize = maxAudioGroupSize;
    }
}

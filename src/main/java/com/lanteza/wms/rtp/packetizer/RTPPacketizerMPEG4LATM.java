/*
 * Turns FLV AAC audio packets into LATM RTP packets, sending each frame at once in its own packet
 * with a length prefix. handleAMFPacket shares the AAC packetizer's rate discovery and timestamp
 * smoothing. getDescribeInfo merges three sources: the stream's RTP audio track info when its
 * codec type matches, the decoded AAC config, and built-in defaults. It writes the timescale,
 * channels and sampleCount fields that later packets use, and builds SDP lines with a mux config
 * generated bit by bit when the track supplied none.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

/*
 * Packetizes AAC audio as LATM, one frame per RTP packet, each frame preceded by its
 * length encoded in 255-byte steps.
 */

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer {
    /**
     * Sample rate used as the RTP clock, -1 until learned from the codec config or set by
     * getDescribeInfo; frames are dropped while it is not positive.
     */
    protected int timescale = -1;
    protected int channels = -1;
    protected int sampleCount = 1024;

    /**
     * Previous frame's timestamp in RTP clock units and the rate it was computed at, used by the
     * smoothing step.
     */
    protected int lastAACSampleRate = -1;
    protected long lastAACTimecode = -1;

    public RTPPacketizerMPEG4LATM() {
        sdpTypeId = 96;
    }

    public int handleAMFPacket(OutputStream os, IMediaStream stream, RTPTrack rtpTrack, AMFPacket audioPacket, long timecode) {
        int sentBytes = 0;

        // RTCP goes out before the audio, and its bytes count toward the return value.
        sentBytes += rtcpSender.sendRTCP(os, this, stream, rtpTrack, audioPacket, timecode);

        try {
            if (audioPacket.getSize() >= 4) {
                int firstbyte = audioPacket.getFirstByte();
                int secondbyte = audioPacket.getSecondByte();
                int audioCodecId = FLVUtils.getAudioCodec(firstbyte);
                // Skips packets whose first byte gives codec id 10 unless the second byte is 1;
                // packets with any other codec id pass.
                if (audioCodecId != 10 || secondbyte == 1) {
                    AACFrame aacFrame;
                    byte[] aacData = null;

                    // The first time a rate is needed it is read from the stream's codec config,
                    // unless getDescribeInfo already set a positive timescale.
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

                        // Reuses the previous timestamp plus sampleCount when that lands within 1
                        // ms of this packet's time, and otherwise restarts from this time. Example
                        // at 48000 Hz with packets at 0, 21 and 43 ms: 1024 maps to round(21.33) =
                        // 21 and 2048 to round(42.67) = 43, so both are kept exactly.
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

                        // The length prefix is a run of 0xFF bytes, each standing for 255, ended
                        // by a byte below 255; a remainder of exactly 255 adds 0xFF and then 0.
                        // Examples: 600 bytes give FF FF 5A (255 + 255 + 90), 510 give FF FF 00,
                        // and 200 give C8.
                        byte[] hdr = new byte[6];
                        int hdrLen = 0;
                        int aacLen2 = aacLen;
                        while (aacLen2 > 255) {
                            hdr[hdrLen++] = (byte) 0xFF;
                            aacLen2 -= 0xFF;
                        }
                        if (aacLen2 == 0xFF) {
                            hdr[hdrLen++] = (byte) 0xFF;
                            hdr[hdrLen++] = 0;
                        } else {
                            hdr[hdrLen++] = (byte) aacLen2;
                        }

                        // Packet layout: RTP header, length prefix, frame data, stamped with the
                        // smoothed timestamp.
                        int blockLen = RTPPacketizerBase.RTPHEADERSIZE + hdrLen + aacLen;
                        byte[] block = new byte[blockLen];
                        addPendingBlock(new PendingBlock(block, blockLen, normalizedTimecode));
                        System.arraycopy(hdr, 0, block, RTPHEADERSIZE, hdrLen);
                        System.arraycopy(aacData, aacOffset, block, RTPHEADERSIZE + hdrLen, aacLen);

                        // send it
                        sentBytes += writePendingBlocks(os, rtpTrack, sdpTypeId);
                    }
                }
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, and the bytes sent before the failure are still
            // returned.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(Base64.insert("", 61) + e.toString());
            e.printStackTrace();
        }

        return sentBytes;
    }

    public int flushPackets(OutputStream os, IMediaStream stream, RTPTrack rtpTrack) {
        // Every frame is written inside handleAMFPacket, so nothing is ever held back.
        return 0;
    }

    public RTPDescribeInfo getDescribeInfo(RTPTrack rtpTrack, IMediaStream stream, AMFPacket audioPacket, AMFPacket aacConfigPacket, int bandwidth, int timecodeScale) {
        // Starts from defaults, lets the track info and the decoded config override them, then
        // formats the SDP. timescale starts from timecodeScale and channels from 0.
        StringBuffer sdpData = new StringBuffer();
        channels = 0;
        timescale = timecodeScale;
        try {
            long timecode = audioPacket == null ? 0 : audioPacket.getAbsTimecode();

            String config = null;
            // Defaults used when neither the track info nor the config supplies a value.
            // frameLength, cpresent and muxConfigLength are never changed below.
            int audioObjectType = 2;
            int sampleRateIndex = 4;
            int chanConfig = 2;
            int frameLength = 0;
            int cpresent = 0;
            int muxConfigLength = 255;

            int iniLen = -1;
            int sizeLen = 15;
            int indexLen = 2;
            int bitRate = 0;
            int trackChannels = -1;
            int trackTimescale = -1;

            // Track info is read only when the stream has an RTP audio track whose codec type
            // matches the literal. For each numeric value, a missing entry sets -1, which drops it
            // from the SDP, while an unparsable one keeps its default.
            if (stream != null) {
                RTPStream rtpStream = stream.getRTPStream();
                if (rtpStream != null) {
                    RTPTrack audioTrack = rtpStream.getAudioTrack();
                    if (audioTrack != null) {
                        String rtpCodecType = audioTrack.getTrackInfo(Base64.insert("", 1377));
                        if (rtpCodecType != null) {
                            if (rtpCodecType.equalsIgnoreCase(FileChunk.getChars(1911, ""))) {
                                String strBitRate = audioTrack.getTrackInfo(FileChunk.getChars(4, ""));
                                if (strBitRate != null) {
                                    try {
                                        bitRate = Integer.parseInt(strBitRate);
                                    } catch (Exception e) {
                                    }
                                } else
                                    bitRate = -1;

                                String strConfig = audioTrack.getTrackInfo(Base64.insert("", 1421));
                                if (strConfig != null)
                                    config = strConfig;

                                String strIniLen = audioTrack.getTrackInfo(FileChunk.getChars(4, ""));
                                if (strIniLen != null) {
                                    try {
                                        iniLen = Integer.parseInt(strIniLen);
                                    } catch (Exception e) {
                                    }
                                } else
                                    iniLen = -1;

                                String strSizeLen = audioTrack.getTrackInfo(Base64.insert("", 63));
                                if (strSizeLen != null) {
                                    try {
                                        sizeLen = Integer.parseInt(strSizeLen);
                                    } catch (Exception e) {
                                    }
                                } else
                                    sizeLen = -1;

                                String strIndexLen = audioTrack.getTrackInfo(FileChunk.getChars(32, ""));
                                if (strIndexLen != null) {
                                    try {
                                        indexLen = Integer.parseInt(strIndexLen);
                                    } catch (Exception e) {
                                    }
                                } else
                                    indexLen = -1;

                                // Kept for the override step below; both stay -1 when no matching
                                // track is found.
                                trackTimescale = audioTrack.getTimescale();
                                trackChannels = audioTrack.getChannelCount();
                            }
                        }
                    }
                }
            }

            if (aacConfigPacket != null) {
                if (aacConfigPacket.getSize() >= 4) {
                    byte[] aacConfigBytes = new byte[aacConfigPacket.getSize() - 2];
                    System.arraycopy(aacConfigPacket.getData(), 2, aacConfigBytes, 0, aacConfigBytes.length);
                    AACFrame aacframe = AACUtils.decodeAACCodecConfig(aacConfigBytes, 0);
                    // Decoded values replace the defaults, and the profile object type, rate index
                    // and channel index feed the generated config.
                    if (aacframe != null) {
                        if (timescale <= 0)
                            timescale = aacframe.getSampleRate();
                        channels = aacframe.getChannels();
                        audioObjectType = aacframe.getProfileObjectType();
                        sampleRateIndex = aacframe.getRateIndex();
                        chanConfig = aacframe.getChannelIndex();
                    }
                }
            }

            // Generated only when the track supplied no config. The field widths add up to 48
            // bits, filling configBytes exactly: the 5-, 4-, 4- and 3-bit fields carry
            // audioObjectType, sampleRateIndex, chanConfig and frameLength, and muxConfigLength
            // takes 8 bits.
            if (config == null) {
                byte[] configBytes = new byte[6];
                BitWriter bw = new BitWriter(configBytes);
                bw.putInt(1, 0);
                bw.putInt(1, 1);
                bw.putInt(6, 0);
                bw.putInt(4, 0);
                bw.putInt(3, 0);

                bw.putInt(5, audioObjectType);
                bw.putInt(4, sampleRateIndex);
                bw.putInt(4, chanConfig);
                bw.putInt(3, frameLength);

                bw.putInt(1, cpresent);
                bw.putInt(1, 0);
                bw.putInt(1, 0);
                bw.putInt(8, muxConfigLength);

                bw.putInt(6, 0);
                config = BufferUtils.encodeHexString(configBytes);
            }

            // A positive track timescale wins over the config's rate. If it is higher, sampleCount
            // doubles; for example, 24000 from the config and 48000 from the track turn 1024 into
            // 2048, which changes the step handleAMFPacket adds between frames.
            if (trackTimescale > 0) {
                if (trackTimescale > timescale) {
                    sampleCount = sampleCount << 1;
                }
                timescale = trackTimescale;
                channels = trackChannels;
            }

            sdpData.append(FileChunk.getChars(13, "") + sdpTypeId + Base64.insert("", 2419) + timescale + "" + channels + Base64.insert("", 1715));
            // Parameters are appended in a fixed order (sizeLen, indexLen, bitRate, config,
            // iniLen), each only when non-negative; config is always set by now. With no matching
            // track this gives sizeLen 15, indexLen 2 and bitRate 0, and leaves out iniLen.
            String extraParamStr = "";
            if (sizeLen >= 0)
                extraParamStr += Base64.insert("", 81) + sizeLen;

            if (indexLen >= 0)
                extraParamStr += Base64.insert("", 56) + indexLen;

            if (bitRate >= 0)
                extraParamStr += Base64.insert("", 5) + bitRate;

            // The hex config is upper-cased whether it came from the track or was generated.
            if (config != null)
                extraParamStr += Base64.insert("", 60) + config.toUpperCase();

            if (iniLen >= 0)
                extraParamStr += Base64.insert("", 6) + iniLen;

            // Removes the first character of the joined list; an empty list is left as it is.
            if (extraParamStr.length() > 0)
                extraParamStr = extraParamStr.substring(1);

            sdpData.append(FileChunk.getChars(117, "") + sdpTypeId + " " + extraParamStr + FileChunk.getChars(1887, ""));

        } catch (Exception e) {
            // On failure the info is still returned with whatever SDP text was built.
            WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(3599, "") + e.toString());
        }

        RTPDescribeInfo rtpInfo = new RTPDescribeInfo();

        rtpInfo.setSDPStr(sdpData.toString());
        rtpInfo.setTimescale(timescale);
        rtpInfo.setChannels(channels);
        rtpInfo.setSDPTypeId(sdpTypeId);

        return rtpInfo;
    }
}

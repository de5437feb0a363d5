/*
 * Converts between codec descriptions and WebM (Matroska/EBML) header bytes for a live stream.
 * getWebMHeader writes the EBML header, opens a Segment of unknown size, and writes an Info
 * element and a Tracks element with at most one audio entry and one video entry. The
 * webmTrackTo*CodecConfig methods parse an encoded track element, taken from an AMFPacket payload
 * after a fixed prefix, using WebMReaderParser callbacks. The *CodecConfigToWebMTrack methods
 * write a single standalone TrackEntry. The AMFPacket overload of getWebMHeader parses first and
 * then delegates, so both directions share the same codec info objects. Failures are logged, never
 * thrown.
 */
package com.lanteza.wms.media.webm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.httpstreamer.webmstreaming.livestreampacketizer.WebMStreamingPacketHandler;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.mediawriter.webm.WebMWriterGroupItem;
import com.lanteza.wms.mediawriter.webm.WebMWriterOutputStream;
import com.lanteza.wms.mediawriter.webm.util.WebMWriterUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Date;

public class WebMUtils {

    /**
     * A null packet leaves its config null, so the delegate writes no track entry for that media
     * type.
     */
    public static byte[] getWebMHeader(IMediaStream stream, AMFPacket audioTrackData, int defaultAudioDurationMs, AMFPacket videoTrackData, int defaultVideoDurationMs) {
        MediaCodecInfoAudio audioCodecConfig = null;
        MediaCodecInfoVideo videoCodecConfig = null;

        if (audioTrackData != null)
            audioCodecConfig = webmTrackToAudioCodecConfig(audioTrackData);

        if (videoTrackData != null)
            videoCodecConfig = webmTrackToVideoCodecConfig(videoTrackData);

        return getWebMHeader(stream, audioCodecConfig, defaultAudioDurationMs, videoCodecConfig, defaultVideoDurationMs);
    }

    /**
     * Whether a track entry is written depends on both the stream's published codec IDs and the
     * values in the configs. Returns null if writing fails.
     */
    public static byte[] getWebMHeader(IMediaStream stream, MediaCodecInfoAudio audioCodecConfig, int defaultAudioDurationMs, MediaCodecInfoVideo videoCodecConfig,
            int defaultVideoDurationMs) {
        byte[] result = null;

        // The codec IDs come from the stream, not from the configs. A config alone produces no
        // track unless the stream reports ID 9 for audio or 8 for video.
        int audioCodec = stream.getPublishAudioCodecId();
        int videoCodec = stream.getPublishVideoCodecId();

        int videoWidth = 0;
        int videoHeight = 0;

        double frameRate = 0.0;

        int audioChannels = 0;
        int audioSampleRate = 0;
        int audioBitsPerSample = 16;

        byte[] codecConfig = null;

        if (audioCodecConfig != null) {
            audioChannels = audioCodecConfig.getAudioChannels();
            audioSampleRate = audioCodecConfig.getAudioSampleFrequency();
            codecConfig = audioCodecConfig.getCodecConfig();
        }

        if (videoCodecConfig != null) {
            videoWidth = videoCodecConfig.getDisplayWidth();
            videoHeight = videoCodecConfig.getDisplayHeight();
            frameRate = videoCodecConfig.getFrameRate();
        }

        try {
            // The whole header is assembled in one in-memory stream with an initial capacity of 8
            // KiB.
            WebMWriterOutputStream os = new WebMWriterOutputStream(8 * 1024);

            // Each pushGroupStart is closed by popGroupStart on the same item. The closing order
            // must mirror the opening order so that elements nest correctly.
            WebMWriterGroupItem ebmlHeader = WebMWriterUtils.pushGroupStart(os, WebMConstants.EBML_ID_HEADER);
            WebMWriterUtils.writeString(os, WebMConstants.EBML_ID_DOCTYPE, FileChunk.getChars(45 * 43, ""));
            WebMWriterUtils.writeUnsignedInt(os, WebMConstants.EBML_ID_DOCTYPEVERSION, WebMConstants.DOCTYPE_VERSION);
            WebMWriterUtils.writeUnsignedInt(os, WebMConstants.EBML_ID_DOCTYPEREADVERSION, WebMConstants.DOCTYPE_READVERSION);
            WebMWriterUtils.popGroupStart(os, ebmlHeader);

            // The Segment is opened with an explicit size and never closed. Seven bytes of all-one
            // bits is the EBML marker for unknown size, which lets later data follow without a
            // known length.
            WebMWriterUtils.writeGroupStart(os, WebMConstants.MATROSKA_ID_SEGMENT, 0xffffffffffffffL);

            WebMWriterGroupItem segmentInfoHeader = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_INFO);

            // A new 16-byte SegmentUID is generated on every call, so each header built identifies
            // a different segment.
            WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_SEGMENTUID, WebMWriterUtils.generateUUID(16));
            // A TimecodeScale of 1,000,000 ns makes every timecode in the segment count
            // milliseconds.
            WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TIMECODESCALE, 1000000);

            WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_MUXINGAPP, Base64.insert("", 53 * 63));
            WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_WRITINGAPP, FileChunk.getChars(45 * 53, ""));

            // Writes the wall-clock milliseconds from Date at the moment the header is built.
            WebMWriterUtils.writeUnsignedLong(os, WebMConstants.MATROSKA_ID_DATEUTC, new Date().getTime());
            // A fixed Duration in TimecodeScale units. With the millisecond scale, 1e11 is
            // 100,000,000 seconds, about 1,157 days.
            WebMWriterUtils.writeDouble(os, WebMConstants.MATROSKA_ID_DURATION, 1e11);

            WebMWriterUtils.popGroupStart(os, segmentInfoHeader);

            /* write track header */
            WebMWriterGroupItem tracks = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKS);

            // The audio entry is written only for audio codec ID 9 with a positive channel count
            // and sample rate taken from the config. Otherwise Tracks has no audio entry.
            if (audioCodec == 9 && audioChannels > 0 && (audioSampleRate > 0 && audioBitsPerSample > 0)) {

                WebMWriterGroupItem audioTrackEntry = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKENTRY); // 0xae=TrackEntry

                // The TrackNumber element takes the defaultAudioDurationMs argument. Blocks
                // written later must carry the same number to refer to this track.
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKNUMBER, defaultAudioDurationMs);
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO); // 0x83=TrackType
                // The TrackUID is new on every call, so the same stream gets a different UID each
                // time its header is rebuilt.
                WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID()); // 0x73c5=TrackUID

                WebMWriterGroupItem audioHeader = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKAUDIO);

                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioChannels); // 0x9f=Channels
                // The config holds the rate as an int, but EBML stores it as a float; 48000
                // becomes 48000.0.
                WebMWriterUtils.writeDouble(os, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, audioSampleRate);
                WebMWriterUtils.popGroupStart(os, audioHeader);

                WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_CODECID, FileChunk.getChars(-52 - -54, ""));

                // CodecPrivate is written only when the config carries codec bytes.
                if (codecConfig != null) {
                    WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_CODECPRIVATE, codecConfig);
                }

                WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.insert("", 970 / 172));

                WebMWriterUtils.popGroupStart(os, audioTrackEntry);

            }

            // The video entry needs video codec ID 8 and positive display width and height. The
            // frame rate is optional.
            if (videoCodec == 8 && (videoWidth > 0 && videoHeight > 0)) {
                WebMWriterGroupItem videoTrackEntry = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKENTRY); // 0xae=TrackEntry

                // The TrackNumber element takes the defaultVideoDurationMs argument.
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKNUMBER, defaultVideoDurationMs);
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO); // 0x83=TrackType
                WebMWriterUtils.writeBytes(os, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID()); // 0x73c5=TrackUID

                if (frameRate > 0.0) {
                    // DefaultDuration is nanoseconds per frame: 1e12 / (fps × 1000), where
                    // multiplying by 1000 first keeps three decimals of the rate. At 30 fps this
                    // gives 1e12 / 30000 = 33,333,333 ns, and at 29.97 fps it gives 33,366,700. A
                    // rate below 0.001 truncates the divisor to 0, and the resulting
                    // ArithmeticException makes the method return null.
                    WebMWriterUtils.writeUnsignedLong(os, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, 1000000000000L / (long) (frameRate * 1000.0));
                }

                WebMWriterGroupItem videoHeader = WebMWriterUtils.pushGroupStart(os, WebMConstants.MATROSKA_ID_TRACKVIDEO);

                // Pixel size and display size are both written from the config's display
                // dimensions.
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);
                WebMWriterUtils.writeUnsignedInt(os, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);

                WebMWriterUtils.popGroupStart(os, videoHeader);

                WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_CODECID, Base64.insert("", 1019 / 222));
                WebMWriterUtils.writeString(os, WebMConstants.MATROSKA_ID_TRACKNAME, FileChunk.getChars(22 - 23, ""));

                WebMWriterUtils.popGroupStart(os, videoTrackEntry);
            }

            // Closing Tracks completes the header. The Segment stays open so that clusters can be
            // appended after these bytes.
            WebMWriterUtils.popGroupStart(os, tracks);

            result = os.getBuffer(true);
        } catch (Exception e) {
            // The exception is not logged, only the stream context. result stays null, so callers
            // receive null rather than a partial header.
            WMSLoggerFactory.getLogger(WebMStreamingPacketHandler.class).info(FileChunk.getChars(9 + 22, "") + stream.getContextStr() + "");
        }

        return result;
    }

    /**
     * Skips a 5-byte prefix of the payload and parses the rest as a track element. A 40-byte
     * payload is parsed from offset 5 for 35 bytes. A payload of 5 bytes or fewer returns null
     * without parsing.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(AMFPacket videoTrackData) {

        MediaCodecInfoVideo videoCodecConfig = null;

        int pos = 5;
        byte[] data = videoTrackData.getData();
        int len = data.length - pos;
        if (len > 0) {
            videoCodecConfig = webmTrackToVideoCodecConfig(data, pos, len);
        }

        return videoCodecConfig;
    }

    /**
     * Same as the video variant, but with a 2-byte prefix; a payload of 2 bytes or fewer returns
     * null.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(AMFPacket audioTrackData) {

        MediaCodecInfoAudio audioCodecConfig = null;

        int pos = 2;
        byte[] data = audioTrackData.getData();
        int len = data.length - pos;
        if (len > 0) {
            audioCodecConfig = webmTrackToAudioCodecConfig(data, pos, len);
        }

        return audioCodecConfig;
    }

    /**
     * The result is never null and has codec ID 8 preset. Other fields are set only by the parser
     * callbacks, so unparsed fields keep the object's defaults.
     */
    public static MediaCodecInfoVideo webmTrackToVideoCodecConfig(byte[] data, int pos, int len) {
        final MediaCodecInfoVideo videoCodecConfig = new MediaCodecInfoVideo();
        videoCodecConfig.setCodecId(8);

        try {
            // The reader covers data[pos, pos + len).
            WebMRandomAccessReaderBuffer inputBuffer = new WebMRandomAccessReaderBuffer(data, pos, pos + len);
            WebMReaderContext context = new WebMReaderContext();
            // A local listener that writes straight into the object this method returns, so the
            // parse results need no copying afterwards.
            class WebMVideoTrackContext extends WebMReaderParserNotifyBase {
                MediaCodecInfoVideo videoConfig = null;

                public WebMVideoTrackContext(MediaCodecInfoVideo videoConfig) {
                    this.videoConfig = videoConfig;
                }

                @Override
                public void onTrackVideo(long trackNumber, long trackUid, long width, long height, long[] trackSize, double frameRate, boolean adaptive) {
                    videoConfig.setVideoWidth((int) width);
                    videoConfig.setVideoHeight((int) height);
                    videoConfig.setDisplayWidth((int) width);
                    videoConfig.setDisplayHeight((int) height);
                    if (frameRate > 0.0)
                        videoConfig.setFrameRate(frameRate);
                }

                @Override
                public void onTrack(long trackNumber, long trackType, byte[] codecPrivate, long defaultDuration, String codecName, String codecId, byte[] codecData) {
                    // Derives the rate from DefaultDuration only if none is set yet. For example,
                    // 33,333,333 ns gives 1e12 / 33,333,333 = 30000 after long truncation, and
                    // 30000 / 1000 = 30.0. If onTrackVideo later reports a positive rate, it
                    // replaces this one.
                    if (videoConfig.getFrameRate() <= 0.0 && defaultDuration > 0) {
                        double frameRate = (double) (1000000000000l / defaultDuration) / 1000.0;
                        videoConfig.setFrameRate(frameRate);
                    }
                }
            }
            ;
            context.setParserListener(new WebMVideoTrackContext(videoCodecConfig));
            // The callbacks fire synchronously inside this call, so the config is complete when it
            // returns.
            WebMReaderParser.parseTracks(inputBuffer, context, len - pos);

        } catch (Exception e) {
            // On failure the exception is logged and the object is returned as filled up to that
            // point.
            WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(-15 - -19, "") + e.toString());
        }
        return videoCodecConfig;
    }

    /**
     * Audio counterpart of the video parser, with codec ID 9 preset. Fields are filled only by the
     * callbacks below.
     */
    public static MediaCodecInfoAudio webmTrackToAudioCodecConfig(byte[] data, int pos, int len) {
        final MediaCodecInfoAudio audioCodecConfig = new MediaCodecInfoAudio();
        audioCodecConfig.setCodecId(9);

        try {
            WebMRandomAccessReaderBuffer inputBuffer = new WebMRandomAccessReaderBuffer(data, pos, pos + len);
            WebMReaderContext context = new WebMReaderContext();

            class WebMAudioTrackContext extends WebMReaderParserNotifyBase {
                MediaCodecInfoAudio audioConfig = null;

                public WebMAudioTrackContext(MediaCodecInfoAudio audioConfig) {
                    this.audioConfig = audioConfig;
                }

                @Override
                public void onTrack(long trackNumber, long trackType, byte[] codecPrivate, long defaultDuration, String codecName, String codecId, byte[] codecData) {
                    // When present, these bytes become the codec config that the header and track
                    // writers emit as CodecPrivate.
                    if (codecData != null)
                        audioConfig.setCodecConfig(codecData);
                }

                @Override
                public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long audioChannelCount, long audioBitDepth) {
                    // The frequency is truncated to int, so 44100.0 becomes 44100. Non-positive
                    // frequencies or channel counts leave the earlier values in place.
                    if (samplingFrequency > 0.0)
                        audioConfig.setAudioSampleFrequency((int) samplingFrequency);
                    if (audioChannelCount > 0)
                        audioConfig.setAudioChannels((int) audioChannelCount);
                }
            }
            ;
            context.setParserListener(new WebMAudioTrackContext(audioCodecConfig));
            WebMReaderParser.parseTracks(inputBuffer, context, len - pos);

        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(53 * 3, "") + e.toString());
        }
        return audioCodecConfig;
    }

    /**
     * Writes one video TrackEntry. Unlike getWebMHeader, it checks neither the codec ID nor the
     * dimensions, so zero sizes are written as they are. It also adds a FrameRate element inside
     * Video.
     */
    public static byte[] videoCodecConfigToWebMTrack(MediaCodecInfoVideo videoCodecConfig, int videoDefaultDuration, int videoTrackNo) {
        int videoWidth = videoCodecConfig.getDisplayWidth();
        int videoHeight = videoCodecConfig.getDisplayHeight();
        double frameRate = videoCodecConfig.getFrameRate();

        WebMWriterOutputStream bufferOutputStream = new WebMWriterOutputStream(200);
        // setPosition is applied only for a positive videoTrackNo; zero or negative leaves the
        // stream as constructed.
        if (videoTrackNo > 0)
            bufferOutputStream.setPosition(videoTrackNo);

        try {

            WebMWriterGroupItem videoTrackEntry = WebMWriterUtils.pushGroupStart(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKENTRY); // 0xae=TrackEntry

            // The TrackNumber element takes the videoDefaultDuration argument.
            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, videoDefaultDuration);
            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_VIDEO); // 0x83=TrackType
            WebMWriterUtils.writeBytes(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID()); // 0x73c5=TrackUID

            if (frameRate > 0.0)
                WebMWriterUtils.writeUnsignedLong(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKDEFAULTDURATION, (int) (1000000000000L / (long) (frameRate * 1000.0)));

            WebMWriterGroupItem videoHeader = WebMWriterUtils.pushGroupStart(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKVIDEO);

            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_VIDEOPIXELWIDTH, videoWidth);
            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_VIDEOPIXELHEIGHT, videoHeight);
            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYWIDTH, videoWidth);
            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_VIDEODISPLAYHEIGHT, videoHeight);

            // The rate is written again as FrameRate inside the Video group, in addition to
            // DefaultDuration above.
            if (frameRate > 0.0)
                WebMWriterUtils.writeDouble(bufferOutputStream, WebMConstants.MATROSKA_ID_VIDEOFRAMERATE, frameRate);

            WebMWriterUtils.popGroupStart(bufferOutputStream, videoHeader);

            WebMWriterUtils.writeString(bufferOutputStream, WebMConstants.MATROSKA_ID_CODECID, Base64.insert("", 104 + 80));
            WebMWriterUtils.writeString(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.insert("", 933 / 196));

            WebMWriterUtils.popGroupStart(bufferOutputStream, videoTrackEntry);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(Base64.insert("", 1308 / 244) + e.toString());
        }

        // The buffer is returned even after an exception, so a caller can receive the bytes of a
        // partly written entry.
        return bufferOutputStream.getBuffer(true);
    }

    /**
     * Audio counterpart of videoCodecConfigToWebMTrack, writing one audio TrackEntry without
     * checking codec ID, channels or rate.
     */
    public static byte[] audioCodecConfigToWebMTrack(MediaCodecInfoAudio audioCodecConfig, int audioDefaultDuration, int audioTrackNo) {
        int audioChannels = audioCodecConfig.getAudioChannels();
        int audioSampleRate = audioCodecConfig.getAudioSampleFrequency();
        // The bit depth is fixed at 16 and written as BitDepth, whatever the source audio uses.
        int audioBitsPerSample = 16;
        byte[] codecConfig = audioCodecConfig.getCodecConfig();

        // The initial capacity is 200 bytes plus the codec private length; a 2-byte config gives
        // 202.
        int sz = 200;
        if (codecConfig != null)
            sz += codecConfig.length;
        WebMWriterOutputStream bufferOutputStream = new WebMWriterOutputStream(sz);
        if (audioTrackNo > 0)
            bufferOutputStream.setPosition(audioTrackNo);

        try {
            WebMWriterGroupItem audioTrackEntry = WebMWriterUtils.pushGroupStart(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKENTRY); // 0xae=TrackEntry

            // The TrackNumber element takes the audioDefaultDuration argument.
            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKNUMBER, audioDefaultDuration);
            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKTYPE, WebMConstants.TRACKTYPE_AUDIO); // 0x83=TrackType
            WebMWriterUtils.writeBytes(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKUID, WebMWriterUtils.generateUUID()); // 0x73c5=TrackUID

            WebMWriterGroupItem audioHeader = WebMWriterUtils.pushGroupStart(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKAUDIO);

            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_AUDIOCHANNELS, audioChannels);
            // The integer rate is written as an EBML float.
            WebMWriterUtils.writeDouble(bufferOutputStream, WebMConstants.MATROSKA_ID_AUDIOSAMPLINGFREQ, audioSampleRate);

            WebMWriterUtils.writeUnsignedInt(bufferOutputStream, WebMConstants.MATROSKA_ID_AUDIOBITDEPTH, audioBitsPerSample); // 0x6264=BitDepth

            WebMWriterUtils.popGroupStart(bufferOutputStream, audioHeader);

            WebMWriterUtils.writeString(bufferOutputStream, WebMConstants.MATROSKA_ID_CODECID, FileChunk.getChars(898 / 193, ""));

            // write config.
            if (codecConfig != null)
                WebMWriterUtils.writeBytes(bufferOutputStream, WebMConstants.MATROSKA_ID_CODECPRIVATE, codecConfig);
            WebMWriterUtils.writeString(bufferOutputStream, WebMConstants.MATROSKA_ID_TRACKNAME, Base64.insert("", 513 / 105));

            WebMWriterUtils.popGroupStart(bufferOutputStream, audioTrackEntry);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(WebMUtils.class).info(FileChunk.getChars(-21 - -50, "") + e.toString());
        }

        // As with video, whatever was written before any failure is returned.
        return bufferOutputStream.getBuffer(true);
    }

}

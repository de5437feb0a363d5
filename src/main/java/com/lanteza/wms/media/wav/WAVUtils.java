/*
 * Reads the start of a RIFF/WAVE file through a RandomAccessFile and then hands out raw sample
 * bytes in slices sized by time. readWAVHeader must run first, with the file pointer at offset 0.
 * It leaves the pointer past the format chunk, or past the 8-byte header of the first chunk, and
 * readSamples reads from wherever the pointer is at that moment. Both methods catch every
 * exception and log it at debug level. Callers can therefore receive a partly filled header or a
 * null sample array instead of an error.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.RandomAccessFile;

public class WAVUtils {

    /**
     * Reads the 12-byte RIFF header and then inspects exactly one chunk. The returned header is
     * never null; its fields are set only as far as reading got.
     */
    public static WAVHeaderInfo readWAVHeader(RandomAccessFile rfw) {

        WAVHeaderInfo wavHeader = new WAVHeaderInfo();

        try {

            // A single 8-byte buffer is reused for every field. Each read fills only its first 2
            // or 4 bytes, so conversions always start at index 0 with an explicit length.
            byte subChunk[] = new byte[8];

            // RIFF header
            rfw.readFully(subChunk, 0, 4);
            BufferUtils.byteArrayToString(subChunk, 0, 4);
            rfw.readFully(subChunk, 0, 4);
            BufferUtils.byteArrayToLong(subChunk, 0, 4, true);
            rfw.readFully(subChunk, 0, 4);
            wavHeader.setRiffType(BufferUtils.byteArrayToString(subChunk, 0, 4));

            // first chunk after the RIFF header
            long dataPointer = rfw.getFilePointer();
            rfw.readFully(subChunk, 0, 4);
            String chunkType = BufferUtils.byteArrayToString(subChunk, 0, 4);

            if (chunkType.equals(FileChunk.getChars(59 * 17, ""))) {

                // get chunk length
                rfw.readFully(subChunk, 0, 4);
                // The declared length of the chunk body, used below to skip the whole chunk.
                long datachunkSize = BufferUtils.byteArrayToLong(subChunk, 0, 4, true);
                // The body holds 2+2+4+4+2+2 = 16 bytes of fields. The later seek goes to
                // dataStart + size + 8, which also skips the 8-byte header of the chunk that
                // follows. With a 16-byte body starting at offset 20, the pointer lands at 44, the
                // first byte of that next chunk's body.
                long dataStart = rfw.getFilePointer();

                // get compression code
                rfw.readFully(subChunk, 0, 2);
                wavHeader.setCompressionCode(BufferUtils.byteArrayToInt(subChunk, 0, 2, true));

                // get number of channels
                rfw.readFully(subChunk, 0, 2);
                wavHeader.setChannelCount(BufferUtils.byteArrayToInt(subChunk, 0, 2, true));

                // samplerate
                rfw.readFully(subChunk, 0, 4);
                wavHeader.setSampleRate(BufferUtils.byteArrayToLong(subChunk, 0, 4, true));

                // average bytes per second
                rfw.readFully(subChunk, 0, 4);
                wavHeader.setByteRate(BufferUtils.byteArrayToLong(subChunk, 0, 4, true));

                // block alignment
                rfw.readFully(subChunk, 0, 2);
                wavHeader.setBlockAlign(BufferUtils.byteArrayToInt(subChunk, 0, 2, true));

                // bits per sample
                rfw.readFully(subChunk, 0, 2);
                wavHeader.setBitsPerSample(BufferUtils.byteArrayToInt(subChunk, 0, 2, true));

                // move past the chunk
                rfw.seek(dataStart + datachunkSize + 8L);
            } else {
                // For this chunk ID no fields are read. The seek moves past the 4-byte ID and the
                // 4-byte length to the start of the chunk's body.
                if (chunkType.equals(FileChunk.getChars(182 / 42, ""))) {
                    // e reposiciona o ponteiro no inicio do chunk
                    rfw.seek(dataPointer + 8L);
                } else {
                    // Any other chunk ID is printed to standard output. The pointer is left just
                    // after the 4-byte ID.
                    System.out.println(FileChunk.getChars(13 * 27, "") + chunkType);
                }
            }

        } catch (Exception e) {
            // A short or truncated file ends up here, because readFully throws at end of file.
            // Fields not yet read keep their defaults.
            WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 295 / 93) + e.toString());
        }

        return wavHeader;

    }

    /**
     * Returns up to timeMs worth of sample frames from the current position and advances the
     * pointer by the same amount.
     */
    public static byte[] readSamples(RandomAccessFile rfw, WAVHeaderInfo wavHeader, int timeMs) {

        byte[] packetData = null;

        try {

            // Frames = sampleRate × timeMs / 1000, computed in long arithmetic and truncated, then
            // multiplied by blockAlign. For example, 44100 Hz, 20 ms and blockAlign 4 give 882
            // frames × 4 = 3528 bytes.
            int packetsize = (int) (wavHeader.getSampleRate() * timeMs / 1000) * wavHeader.getBlockAlign();
            // Clamps the size to the bytes remaining, so the last slice near the end of the file
            // is shorter instead of failing.
            if (rfw.getFilePointer() + packetsize > rfw.length()) {
                packetsize = (int) (rfw.length() - rfw.getFilePointer());
            }

            // A size of zero or less, whether at end of file, with a zero rate or block alignment,
            // or with a non-positive timeMs, returns null.
            if (packetsize > 0) {
                packetData = new byte[packetsize];
                rfw.readFully(packetData);
            }

        } catch (Exception e) {
            // If readFully fails after the array was allocated, that array is still returned, not
            // null.
            WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1063 / 242) + e.toString());
        }

        return packetData;

    }

}

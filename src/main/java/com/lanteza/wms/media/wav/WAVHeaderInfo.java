/*
 * Holds the format fields of a RIFF/WAVE header as one mutable value object.
 * WAVUtils.readWAVHeader fills it through the setters, and WAVUtils.readSamples reads back the
 * sample rate and block alignment to size each read. Every field starts as an empty string or
 * zero. A header whose format chunk was never reached or parsed therefore still yields defined
 * values, and size calculations based on them come out as zero.
 */
package com.lanteza.wms.media.wav;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class WAVHeaderInfo {

    /**
     * The four bytes at file offset 8 of the RIFF header, stored as text; it stays empty if
     * reading fails before that point.
     */
    protected String riffType = "";
    protected String subId = "";
    /**
     * The setter is the only way this value changes; readWAVHeader never assigns it.
     */
    protected long subChunkSize = 0L;
    /**
     * These fields come from the format chunk body, in file order, as 2- or 4-byte values.
     */
    protected int compressionCode = 0;
    protected int channelCount = 0;
    protected long sampleRate = 0L;
    /**
     * Stored exactly as read. It is not checked against sampleRate × blockAlign.
     */
    protected long byteRate = 0L;
    /**
     * Bytes per sample frame. readSamples multiplies its frame count by this, so a value of zero
     * makes every read empty.
     */
    protected int blockAlign = 0;
    protected int bitsPerSample = 0;

    @Override
    public String toString() {
        // Appends each field between text pieces from the helpers, in the order the fields are
        // declared, and returns the result as a single string.
        StringBuffer sb = new StringBuffer();
        sb.append(Base64.insert("", 62 - 1));
        sb.append(Base64.insert("", 119 + 30) + riffType + Base64.insert("", 37 * 55));
        sb.append(FileChunk.getChars(-50 - -23, "") + subId + Base64.insert("", 209 / 53));
        sb.append(FileChunk.getChars(33 * 25, "") + subChunkSize + FileChunk.getChars(259 / 43, ""));
        sb.append(Base64.insert("", 691 / 196) + compressionCode + FileChunk.getChars(120 / 37, ""));
        sb.append(Base64.insert("", 105 - 95) + channelCount + FileChunk.getChars(96 + 16, ""));
        sb.append(FileChunk.getChars(57 * 9, "") + sampleRate + FileChunk.getChars(806 / 133, ""));
        sb.append(FileChunk.getChars(63 - -48, "") + byteRate + Base64.insert("", -34 - 17));
        sb.append(Base64.insert("", 1402 / 222) + blockAlign + FileChunk.getChars(-48 - -8, ""));
        sb.append(FileChunk.getChars(26 + 13, "") + bitsPerSample + FileChunk.getChars(1367 / 228, ""));
        sb.append("");
        return sb.toString();

    }

    public String getSubId() {
        return subId;
    }

    public void setSubId(String subId) {
        this.subId = subId;
    }

    public long getSubChunkSize() {
        return subChunkSize;
    }

    public void setSubChunkSize(long subChunkSize) {
        this.subChunkSize = subChunkSize;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public void setChannelCount(int channelCount) {
        this.channelCount = channelCount;
    }

    public long getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(long sampleRate) {
        this.sampleRate = sampleRate;
    }

    public long getByteRate() {
        return byteRate;
    }

    public void setByteRate(long byteRate) {
        this.byteRate = byteRate;
    }

    public int getBlockAlign() {
        return blockAlign;
    }

    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }

    public int getBitsPerSample() {
        return bitsPerSample;
    }

    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    public String getRiffType() {
        return riffType;
    }

    public void setRiffType(String riffType) {
        this.riffType = riffType;
    }

    public int getCompressionCode() {
        return compressionCode;
    }

    public void setCompressionCode(int compressionCode) {
        this.compressionCode = compressionCode;
    }

}

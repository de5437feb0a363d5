/*
 * Holds five recording and playback flags for a stream store and converts them to and from a
 * two-byte form: a leading byte written as 1, then one byte with a bit per flag. serialize writes
 * that form and deserialize reads it back into a new instance, so both must keep the same bit
 * assignments.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;

public class DvrStreamStoreState
{
    private static final Class<DvrStreamStoreState> loggerClass = DvrStreamStoreState.class;

    private boolean recording = false;
    private boolean recordingPaused = false;
    private boolean live = false;
    private boolean canRecord = false;
    private boolean canPlay = false;

    public DvrStreamStoreState(boolean recording, boolean recordingPaused, boolean live, boolean canRecord, boolean canPlay)
    {
        this.recording = recording;
        this.recordingPaused = recordingPaused;
        this.live = live;
        this.canRecord = canRecord;
        this.canPlay = canPlay;
    }

    public boolean isCanRecord()
    {
        return canRecord;
    }

    public void setCanRecord(boolean allowRecord)
    {
        this.canRecord = allowRecord;
    }

    public boolean isCanPlay()
    {
        return canPlay;
    }

    public void setCanPlay(boolean allowPlay)
    {
        this.canPlay = allowPlay;
    }

    public void setRecording(boolean recording)
    {
        this.recording = recording;
    }

    public void setRecordingPaused(boolean recordingPaused)
    {
        this.recordingPaused = recordingPaused;
    }

    public void setLive(boolean live)
    {
        this.live = live;
    }

    public boolean isRecording()
    {
        return recording;
    }
    public boolean isRecordingPaused()
    {
        return recordingPaused;
    }
    public boolean isLive()
    {
        return this.live;
    }
    public boolean canRecord()
    {
        return canRecord;
    }
    public boolean canPlay()
    {
        return canPlay;
    }

    /**
     * Collects the bytes written by serialize(DataOutputStream) in memory and returns them; an
     * instance with every flag false gives 1 then 0.
     */
    public byte[] serialize()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        serialize(dos);

        return baos.toByteArray();
    }

    /**
     * Writes two bytes to the caller's stream; an I/O failure is logged and not rethrown, so the
     * caller cannot tell the output may be partial.
     */
    public void serialize(DataOutputStream dos)
    {
        try {
            dos.writeByte(1);

            // Each flag adds a distinct power of two, so the sum never carries and equals a
            // bitwise OR; recording, live and canPlay set give 1 + 4 + 16 = 21, and all five give
            // 31, which fits in a byte.
            byte states = 0;
            states += (recording?(byte)1:(byte)0);
            states += (recordingPaused?(byte)2:(byte)0);
            states += (live?(byte)4:(byte)0);
            states += (canRecord?(byte)8:(byte)0);
            states += (canPlay?(byte)16:(byte)0);

            dos.writeByte(states);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 11 * 15)+e.toString());
            e.printStackTrace();
        }
    }

    public static DvrStreamStoreState deserialize(byte[] encodedState)
    {
        return deserialize(ByteBuffer.wrap(encodedState));
    }

    /**
     * Return a new DvrStreamStoreState instance based on a serialized version.
     * <br>
     * The first byte is a version id, the second holds the state flags.
     *
     * @param bb
     * @return the state, or null if it could not be read.
     */
    public static DvrStreamStoreState deserialize(ByteBuffer bb)
    {
        // Consumes two bytes from the buffer's current position, so the state can be read from
        // inside a larger buffer; fewer than two remaining bytes throw, which lands in the catch
        // and yields null.
        try {
            // skip the version byte
            bb.get();

            byte states = bb.get();

            boolean recording = false;
            boolean recordingPaused = false;
            boolean live = false;
            boolean canRecord = false;
            boolean canPlay = false;

            // Each mask tests the bit serialize assigned, so a states byte of 21 decodes to
            // recording, live and canPlay true and the other two false; bits 32, 64 and 128 are
            // ignored.
            recording = ((states & (byte)1) != 0);
            recordingPaused = ((states & (byte)2) != 0);
            live = ((states & (byte)4) != 0);
            canRecord = ((states & (byte)8) != 0);
            canPlay = ((states & (byte)16) != 0);

            return new DvrStreamStoreState(recording, recordingPaused, live, canRecord, canPlay);
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 28 + 92)+e.toString());
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString()
    {
        return String.format(FileChunk.getChars(73 - 23, ""), recording, recordingPaused, live, canRecord, canPlay);
    }

}

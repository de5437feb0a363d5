/*
 * Static helpers for media streams: they measure a stored stream's duration and average bitrate
 * through a media reader, write messages as RTMP chunks to an OutputStream, and load stream
 * definitions from an XML file into a StreamList. The two chunk writers keep per-channel state in
 * the AMFObj passed in (source, size, type, timecode, absolute timecode and a "new" flag). That
 * same object must be reused on every call for one channel, because each call compares against
 * what the previous call stored. The hbuf scratch array must hold at least 12 bytes, since header
 * fields are staged at indexes 0 to 11.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFasterByteArrayWriteReference;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.StreamItem;
import com.lanteza.wms.vhost.StreamList;

import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no state of its own; every method is static, and all shared state lives in the AMFObj,
 * StreamList and streams that callers pass in.
 */
public class StreamUtils {

    /**
     * Opens a reader for an existing stream, reads its duration and closes the reader again;
     * returns 0 when no reader fits the extension or any step throws.
     */
    public static double getStreamLength(IMediaStream stream) {
        double streamLength = 0;
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String streamName = stream.getName();

        try {
            // The factory picks a reader from the vhost's reader list by the stream's extension; a
            // null result leaves the length at 0.
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
            if (mediaReader != null) {
                String filePath = appInstance.getStreamStoragePath();
                mediaReader.init(appInstance, stream, stream.getExt(), filePath, stream.getName());
                // getDuration is in milliseconds, so dividing by 1000.0 gives seconds as a double,
                // e.g. 90500 becomes 90.5.
                streamLength = mediaReader.getDuration() / 1000.0;
                mediaReader.close();
            }
        }
        catch (Exception e) {
            // A failure is only logged with the application instance and stream name; the caller
            // still receives the 0 set above.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(5 * 3, "") + appInstance + "" + streamName + Base64.insert("", 61 - 46) + e.toString());
        }

        return streamLength;
    }

    /**
     * Average bitrate in bits per second, taken as stored byte length times 8 divided by duration
     * in seconds, e.g. 1,250,000 bytes over 10 s gives 1,000,000.
     */
    public static double getStreamBitrate(IMediaStream stream) {
        double streamBitrate = 0;
        IApplicationInstance appInstance = stream.getStreams().getAppInstance();
        String streamName = stream.getName();

        try {
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), stream.getExt());
            if (mediaReader != null) {
                String filePath = appInstance.getStreamStoragePath();
                mediaReader.init(appInstance, stream, stream.getExt(), filePath, stream.getName());
                
                double duration = mediaReader.getDuration() / 1000.0;
                long length = mediaReader.getLength();

                // In double arithmetic a zero duration would give Infinity or NaN rather than
                // throw, so this check keeps the result at 0 instead.
                if (duration != 0)
                    streamBitrate = length * 8.0 / duration;

                mediaReader.close();
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(658 / 171, "") + appInstance + "" + streamName + FileChunk.getChars(-46 - -18, "") + e.toString());
        }

        return streamBitrate;
    }

    /**
     * Name-based variant for when no stream object exists: the extension and any query part are
     * split off the name, and a disconnected stream is built for the reader to open.
     */
    public static double getStreamLength(IApplicationInstance appInstance, String streamName) {
        double streamLength = 0;

        String extDiv = Base64.insert("", 23 * 19);
        String querySep = "";

        String fileName = streamName;
        String fileExt = "";
        String queryStr = "";

        // The returned array holds the base name at index 0 and the extension at index 1; both
        // replace the locals set above.
        String[] extResult = ModuleUtils.decodeStreamExtension(fileName, extDiv);

        fileName = extResult[0];
        fileExt = extResult[1];

        boolean isHTTP = fileName.indexOf(FileChunk.getChars(17 - 5, "")) >= 0;

        // Only when isHTTP is false is the text after the separator moved into queryStr and cut
        // off the file name; names containing the marker keep their full text.
        int pos = fileName.indexOf(querySep);
        if (!isHTTP) {
            if (pos >= 0) {
                queryStr = fileName.substring(pos + 1);
                fileName = fileName.substring(0, pos);
            }
        }

        // Passed to setName as null, so no separate escaped name is supplied.
        String escapedName = null;

        try {
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
            if (mediaReader != null) {
                MediaStreamMap mediaStreams = appInstance.getStreams();
                // No live stream exists for a plain name, so an unconnected stream object is
                // created and initialised against the application's stream map to give the reader
                // something to init with.
                IMediaStream mediaStream = new MediaStreamDisconnected();
                mediaStream.init(mediaStreams, 0, new WMSProperties());
                // The stream carries the split name, extension and query string, so the reader
                // resolves the same file that the name refers to.
                mediaStream.setName(fileName, escapedName, fileExt, queryStr, 0.0, -1.0, 1);
                String filePath = appInstance.getStreamStoragePath();
                mediaReader.init(appInstance, mediaStream, fileExt, filePath, fileName);
                streamLength = mediaReader.getDuration() / 1000.0;
                mediaReader.close();
            }
        }
        catch (Exception e) {
            // Logs the stripped file name rather than the name the caller passed; the method still
            // returns 0.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 33 * 27) + appInstance + "" + fileName + Base64.insert("", 46 - -50) + e.toString());
        }

        return streamLength;
    }

    /**
     * Name-based bitrate: the same name splitting and disconnected stream as the length variant,
     * followed by the bytes-times-8-over-seconds formula of the stream variant.
     */
    public static double getStreamBitrate(IApplicationInstance appInstance, String streamName) {
        double streamBitrate = 0;

        String extDiv = FileChunk.getChars(27 * 13, "");
        String querySep = "";

        String fileName = streamName;
        String fileExt = "";
        String queryStr = "";

        String[] extResult = ModuleUtils.decodeStreamExtension(fileName, extDiv);

        fileName = extResult[0];
        fileExt = extResult[1];

        boolean isHTTP = fileName.indexOf(Base64.insert("", 15 * 53)) >= 0;

        int pos = fileName.indexOf(querySep);
        if (!isHTTP) {
            if (pos >= 0) {
                queryStr = fileName.substring(pos + 1);
                fileName = fileName.substring(0, pos);
            }
        }

        String escapedName = null;
        try {
            IMediaReader mediaReader = MediaReaderFactory.getInstance(appInstance, appInstance.getVHost().getMediaReaders(), fileExt);
            if (mediaReader != null) {
                MediaStreamMap mediaStreams = appInstance.getStreams();
                IMediaStream mediaStream = new MediaStreamDisconnected();
                mediaStream.init(mediaStreams, 0, new WMSProperties());
                mediaStream.setName(fileName, escapedName, fileExt, queryStr, 0.0, -1.0, 1);
                String filePath = appInstance.getStreamStoragePath();
                mediaReader.init(appInstance, mediaStream, fileExt, filePath, fileName);

                double duration = mediaReader.getDuration() / 1000.0;
                long length = mediaReader.getLength();

                // Same zero-duration guard as the stream variant, so a reader reporting no
                // duration yields 0.
                if (duration != 0)
                    streamBitrate = length * 8.0 / duration;

                mediaReader.close();
            }
        }
        catch (Exception e) {
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(459 / 71, "") + appInstance + "" + fileName + Base64.insert("", 54 - 31) + e.toString());
        }

        return streamBitrate;
    }

    /**
     * Writes one message from raw header values (hdr[0] type, hdr[1] size, hdr[2] timestamp)
     * followed by buf, chunked by chunkSize, and returns the bytes written; on an exception it
     * returns the count reached so far.
     */
    public static int directOutput(byte[] buf, int[] hdr, boolean newh, int src, OutputStream out, AMFObj prevObj, byte[] hbuf,
            int chunkSize) {
        int totalOut = 0;

        try {
            // Masking treats the int timestamp as unsigned 32-bit, so hdr[2] of -1 becomes
            // 4294967295 rather than a negative long.
            long ts = ((long) hdr[2] & 0xFFFFFFFFL);
            int size = hdr[1];
            int type = hdr[0];

            int headerSize = 1;
            int prevId = prevObj.getId();
            boolean newPrevObj = prevObj.isNew();

            // A channel that has not sent anything yet always gets a full header, whatever the
            // caller passed for newh.
            newh |= newPrevObj;
            prevObj.setNew(false);

            // Low byte of the channel id goes in the basic-header byte; the format bits are ORed
            // in further down, after the header size is known.
            hbuf[0] = (byte) (0xFF & prevId);

            // source
            if (newh || prevObj.getSrc() != src) {
                // The source id is stored little-endian at bytes 8 to 11, unlike size and
                // timecode, which are big-endian; e.g. src 1 becomes 01 00 00 00.
                hbuf[8] = (byte) (0xFF & src);
                hbuf[9] = (byte) (0xFF & (src >> 8));
                hbuf[10] = (byte) (0xFF & (src >> 16));
                hbuf[11] = (byte) (0xFF & (src >> 24));
                prevObj.setSrc(src);
                headerSize += 4;
                newh = true;
            }

            // message length & type are always sent
            if (!newh && prevObj.getSize() == size) {
                // an unchanged size is still written below
            }
            // Size is a 24-bit big-endian field and type a single byte; they are written on every
            // call, so the header is at least 5 bytes here.
            hbuf[4] = (byte) (0xFF & (size >> 16));
            hbuf[5] = (byte) (0xFF & (size >> 8));
            hbuf[6] = (byte) (0xFF & size);
            hbuf[7] = (byte) type;

            prevObj.setSize(size);
            prevObj.setType(type);
            headerSize += 4;
            // Because newh is now true, the timecode block below always runs, so headerSize ends
            // as 8 or 12; the 1 and 4 cases in the switches are not reached from this method.
            newh = true;

            boolean tsExtended = false;
            // timecode
            if (newh || prevObj.getTimecode() != ts) {
                // limit from 16777215 (max 24 bit value)
                if (ts >= 0xFFFFFF) {
                    // At or above the 24-bit limit the field carries the all-ones marker and the
                    // real value follows the header as 4 bytes, e.g. 20,000,000 is sent as FF FF
                    // FF, then 01 31 2D 00.
                    hbuf[1] = (byte) (0xFF);
                    hbuf[2] = (byte) (0xFF);
                    hbuf[3] = (byte) (0xFF);
                    tsExtended = true;
                }
                else {
                    hbuf[1] = (byte) (0xFF & (ts >> 16));
                    hbuf[2] = (byte) (0xFF & (ts >> 8));
                    hbuf[3] = (byte) (0xFF & ts);
                }
                prevObj.setTimecode(ts);
                headerSize += 3;
                newh = true;
            }

            // Debug aid: headers of 4 bytes or less are logged at error level, larger ones at
            // info.
            if (AMFObj.AMFDEBUGHEADERSIZE) {
                String err = FileChunk.getChars(33 * 3, "") + headerSize;
                if (headerSize <= 4)
                    WMSLoggerFactory.getLogger(null).error(err);
                else
                    WMSLoggerFactory.getLogger(null).info(err);
            }

            // Ids of 64 and above use a two-byte basic header: the format bits with a zero low
            // part, then id minus 64, e.g. id 70 with a 12-byte header gives 00 06.
            if (prevId >= 64) {
                int idSize = 2;
                byte[] headerId = new byte[idSize];
                // Header sizes 12, 8, 4 and 1 map to formats 0 to 3 in the top two bits (0x00,
                // 0x40, 0x80, 0xC0).
                switch (headerSize) {
                    case 1:
                        headerId[0] = (byte) 0xC0;
                        break;
                    case 4:
                        headerId[0] = (byte) 0x80;
                        break;
                    case 8:
                        headerId[0] = (byte) 0x40;
                        break;
                    case 12:
                        headerId[0] = (byte) 0x00;
                        break;
                }
                int prevIdX = (prevId - 64);
                headerId[1] = (byte) (0xFF & prevIdX);

                out.write(headerId, 0, idSize);
                // hbuf[0] is skipped because headerId replaces it, so the count is headerSize - 1
                // plus the two id bytes.
                out.write(hbuf, 1, headerSize - 1);
                totalOut += headerSize + idSize - 1;

            }
            else {
                // insert type bits
                switch (headerSize) {
                    case 1:
                        hbuf[0] |= (byte) 0xC0;
                        break;
                    case 4:
                        hbuf[0] |= (byte) 0x80;
                        break;
                    case 8:
                        hbuf[0] |= (byte) 0x40;
                        break;
                }

                // For ids below 64 the id and format share hbuf[0]; a 12-byte header needs no OR
                // because format 0 has both bits clear.
                out.write(hbuf, 0, headerSize);
                totalOut += headerSize;
            }

            // The extended timestamp must directly follow the message header; hbuf is reused
            // because the header has already been written out.
            if (tsExtended) {
                hbuf[0] = (byte) (0xFF & (ts >> 24));
                hbuf[1] = (byte) (0xFF & (ts >> 16));
                hbuf[2] = (byte) (0xFF & (ts >> 8));
                hbuf[3] = (byte) (0xFF & ts);
                out.write(hbuf, 0, 4);
                totalOut += 4;
            }

            // Payload goes out in pieces of at most chunkSize, each after the first preceded by a
            // format-3 header, e.g. 300 bytes with chunkSize 128 are sent as 128, C?-byte, 128,
            // C?-byte, 44.
            if (size > 0) {
                int obytes = 0;
                int allBytes = size;
                do {
                    if (obytes > 0) {
                        if (prevId >= 64) {
                            // Format 3 with the two-byte id form: 0xC0, then id minus 64.
                            hbuf[0] = (byte) ((3 << 6));
                            int prevIdX = (prevId - 64);
                            hbuf[1] = (byte) (0xFF & prevIdX);
                            out.write(hbuf, 0, 2);
                            totalOut += 2;
                        }
                        else {
                            hbuf[0] = (byte) (0xFF & prevId);
                            hbuf[0] |= (byte) (3 << 6);
                            out.write(hbuf, 0, 1);
                            totalOut++;
                        }

                        // When the timestamp is extended, each continuation header repeats the
                        // 4-byte value as well.
                        if (tsExtended) {
                            hbuf[0] = (byte) (0xFF & (ts >> 24));
                            hbuf[1] = (byte) (0xFF & (ts >> 16));
                            hbuf[2] = (byte) (0xFF & (ts >> 8));
                            hbuf[3] = (byte) (0xFF & ts);
                            out.write(hbuf, 0, 4);
                            totalOut += 4;
                        }
                    }

                    // chunkSize must be positive; with 0 each pass writes nothing and obytes never
                    // reaches allBytes.
                    int rbytes = chunkSize;
                    if (rbytes > (allBytes - obytes))
                        rbytes = (allBytes - obytes);

                    out.write(buf, obytes, rbytes);
                    totalOut += rbytes;
                    obytes += rbytes;

                } while (obytes != allBytes);
            }
        }
        catch (Exception e) {
            // Errors are logged and printed, and the partial byte count is returned, so the stream
            // may hold a partial message.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-57 - -24, "") + e.toString());
            e.printStackTrace();
        }

        return totalOut;
    }

    /**
     * Defaults isStreaming to true, so a stream implementing IFasterByteArrayWriteReference is
     * written through its reference-style write.
     */
    public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long absTimecode, AMFObj prevObj, byte[] hbuf, int chunkSize) {
        return packetOutput(out, stream, amfPacket, absTimecode, prevObj, hbuf, chunkSize, true);
    }

    /**
     * Writes an AMFPacket as chunks on the channel held by prevObj, using a timestamp relative to
     * the channel's previous absolute timecode unless a full header is needed; returns bytes
     * written.
     */
    public static int packetOutput(OutputStream out, IMediaStream stream, AMFPacket amfPacket, long absTimecode, AMFObj prevObj, byte[] hbuf, int chunkSize, boolean isStreaming) {
        int totalOut = 0;

        try {
            byte[] buf = amfPacket.getData();

            int prevId = prevObj.getId();
            int src = stream.getSrc();
            // A packet with null data is sent as a header with size 0 and no payload.
            int size = buf != null ? buf.length : 0;
            int type = amfPacket.getType();
            
            boolean mustWriteHeaders = prevObj.isNew();
            IFasterByteArrayWriteReference out2 = null;
            // Only a streaming write to an IFasterByteArrayWriteReference output takes the
            // four-argument write path; header bytes are then copied into fresh arrays so the
            // array passed is never the reused hbuf.
            if (isStreaming && (out instanceof IFasterByteArrayWriteReference))
            	out2 = (IFasterByteArrayWriteReference)out;
            
            // Besides a new channel, a timecode earlier than the last one also forces a full
            // header, since a negative delta can't be sent.
            if (!mustWriteHeaders)
            	mustWriteHeaders = absTimecode < prevObj.getAbsTimecode();
            
            // Full headers carry the absolute value, others the delta: previous 1000 and now 1040
            // gives 40; now 900 forces a full header carrying 900.
            long timecode = mustWriteHeaders ? absTimecode : (absTimecode - prevObj.getAbsTimecode());                        
            
            // Stored before writing, so the next call's delta and its backwards check use this
            // packet's time.
            prevObj.setAbsTimecodeLong(absTimecode);

            // Captured before the source and size steps set mustWriteHeaders, so it still tells
            // whether the timecode field is absolute.
            boolean fullHeader = mustWriteHeaders;
            prevObj.setNew(false);

            int headerSize = 1;
            hbuf[0] = (byte) (0xFF & prevId);

            // source
            if (fullHeader || prevObj.getSrc() != src) {
                // Same little-endian source layout as in directOutput.
                hbuf[8] = (byte) (0xFF & src);
                hbuf[9] = (byte) (0xFF & (src >> 8));
                hbuf[10] = (byte) (0xFF & (src >> 16));
                hbuf[11] = (byte) (0xFF & (src >> 24));

                prevObj.setSrc(src);
                headerSize += 4;
                mustWriteHeaders = true;
            }
            

            // message length & type are always sent
            if (!mustWriteHeaders && prevObj.getSize() == size) {
                // an unchanged size is still written below
            }
            // Size and type are written on every call; with mustWriteHeaders now true the timecode
            // block always runs, giving a header size of 8 or 12.
            hbuf[4] = (byte) (0xFF & (size >> 16));
            hbuf[5] = (byte) (0xFF & (size >> 8));
            hbuf[6] = (byte) (0xFF & size);
            hbuf[7] = (byte) type;
                
                
            prevObj.setSize(size);
            prevObj.setType(type);
            headerSize += 4;
            mustWriteHeaders = true;


            boolean tsExtended = false;
            // timecode
            if (mustWriteHeaders || prevObj.getTimecode() != timecode || prevObj.isLastSentAbsTimecode()) {
                // limit from 16777215 (max 24 bit value)
                long tstmp = (timecode & 0x00FFFFFF);
                // Only the low 24 bits are kept and an exact 0xFFFFFF becomes 0, so the field
                // never holds the all-ones marker; e.g. 0x1000005 is sent as 5.
                if (tstmp == 0x00FFFFFF)
                	tstmp = 0;
                
               hbuf[1] = (byte) (0xFF & (tstmp >> 16));
               hbuf[2] = (byte) (0xFF & (tstmp >> 8));
               hbuf[3] = (byte) (0xFF & tstmp);

                // After a full header the stored timecode is 0, otherwise the delta, which the
                // next call compares against.
                prevObj.setTimecode(fullHeader?0x0:timecode);
                headerSize += 3;
                mustWriteHeaders = true;
            }

            

            if (AMFObj.AMFDEBUGHEADERSIZE) {
                String err = Base64.insert("", 11 * 37) + headerSize;
                if (headerSize <= 4)
                    WMSLoggerFactory.getLogger(null).error(err);
                else
                    WMSLoggerFactory.getLogger(null).info(err);
            }

            // Records whether this header carried an absolute timecode; the next call's timecode
            // check reads it through isLastSentAbsTimecode.
            prevObj.setLastSentAbsTimecode(fullHeader);
            
            if (prevId >= 64) {
                int prevIdX = (prevId - 64);
                // Ids above 319 need a 3-byte basic header, flagged by a 1 in the low bits of the
                // first byte; e.g. id 400 gives 336, sent as 01 50 01 with a 12-byte header.
                int idSize = (prevIdX > 255) ? 3 : 2;
                byte[] headerId = new byte[idSize];
                switch (headerSize) {
                    case 1:
                        headerId[0] = (byte)(0xC0 + (idSize - 2));
                        break;
                    case 4:
                        headerId[0] = (byte)(0x80 + (idSize - 2));
                        break;
                    case 8:
                        headerId[0] = (byte)(0x40 + (idSize - 2));
                        break;
                    case 12:
                        headerId[0] = (byte)(0x00 + (idSize - 2));
                        break;
                }
                
                
                headerId[1] = (byte) (0xFF & prevIdX);
                if (idSize == 3) 
                	headerId[2] = (byte) (0xFF & (prevIdX >> 8));
                
               if (out2 != null)
               {
	               out2.write(headerId, 0, idSize, true);
	               byte[] hbuf2 = new byte[headerSize-1];
	               System.arraycopy(hbuf, 1, hbuf2, 0, headerSize-1);
	               out2.write(hbuf2, 0, hbuf2.length, true);
               }
               else
               {
            	   out.write(headerId, 0, idSize);
            	   out.write(hbuf, 1, headerSize - 1);
               }
                // Counts the id bytes plus the message header without its first byte, which the id
                // bytes replace.
                totalOut += headerSize + idSize - 1;

            }
            else {
                // insert type bits
                switch (headerSize) {
                    case 1:
                        hbuf[0] |= (byte) 0xC0;
                        break;
                    case 4:
                        hbuf[0] |= (byte) 0x80;
                        break;
                    case 8:
                        hbuf[0] |= (byte) 0x40;
                        break;
                }

               // The switch leaves a 12-byte header's id byte unchanged, since format 0 has no
               // bits set.
               if (out2 != null)
               {
            	   byte[] hbuf2 = new byte[headerSize];
            	   System.arraycopy(hbuf, 0, hbuf2, 0, headerSize);
            	   out2.write(hbuf2, 0, hbuf2.length, true);
              }
               else
            	   out.write(hbuf, 0, headerSize);
                totalOut += headerSize;
            }

            if (tsExtended) {
                hbuf[0] = (byte) (0xFF & (timecode >> 24));
                hbuf[1] = (byte) (0xFF & (timecode >> 16));
                hbuf[2] = (byte) (0xFF & (timecode >> 8));
                hbuf[3] = (byte) (0xFF & timecode);
                if (out2 != null)
                {
                	byte[] hbuf2 = new byte[4];
                	System.arraycopy(hbuf, 0, hbuf2, 0, 4);
                	out2.write(hbuf2, 0, hbuf2.length, true);
                }
                else
                	out.write(hbuf, 0, 4);
                
                totalOut = 4;
            }

            if (size > 0) {
            	// A payload that fits in one chunk is written in a single call with no
            	// continuation headers.
            	if (size <=  chunkSize)
            	{
                    if (out2 != null)
                    	out2.write(buf, 0, buf.length, true);
                    else
                    	out.write(buf, 0, buf.length);
            		
            		totalOut += buf.length;
            	}
            	else
            	{
	                // chunking needed
	                int allBytes = buf.length;
	                int obytes = 0;
	                // Each chunk after the first gets a format-3 header sized like the first one,
	                // e.g. id 3, 300 bytes and chunkSize 128 are sent as 128 bytes, C3, 128 bytes,
	                // C3, 44 bytes.
	                do {
	                    if (obytes > 0) {
	                        if (prevId >= 64) {
	                            int prevIdX = (prevId - 64);
	                            int idSize = (prevIdX > 255) ? 3 : 2;
	                            // 0xC0 marks format 3; adding idSize - 2 sets the 3-byte id flag
	                            // when it is needed.
	                            hbuf[0] = (byte)(0xC0 + (idSize - 2));
	                            hbuf[1] = (byte) (0xFF & prevIdX);
	                            if (idSize == 3) 
	                            	hbuf[2] = (byte) (0xFF & (prevIdX >> 8));
	                            
	                            if (out2 != null)
	                            {
	                                byte[] hbuf2 = new byte[idSize];
	                                System.arraycopy(hbuf, 0, hbuf2, 0, hbuf2.length);
	                            	out2.write(hbuf2, 0, hbuf2.length, true);
	                            }
	                            else
	                            	out.write(hbuf, 0, idSize);
	                            
	                            totalOut += idSize;
	                        }
	                        else {
	                            hbuf[0] = (byte) (0xFF & prevId);
	                            hbuf[0] |= (byte) (3 << 6);
	                            if (out2 != null)
	                            {
	                                byte[] hbuf2 = new byte[1];
	                                System.arraycopy(hbuf, 0, hbuf2, 0, hbuf2.length);
	                            	out2.write(hbuf2, 0, hbuf2.length, true);
	                            }
	                            else
	                            	out.write(hbuf, 0, 1);
	                            totalOut++;
	                        }
	
	                        if (tsExtended) {
	                            hbuf[0] = (byte) (0xFF & (timecode >> 24));
	                            hbuf[1] = (byte) (0xFF & (timecode >> 16));
	                            hbuf[2] = (byte) (0xFF & (timecode >> 8));
	                            hbuf[3] = (byte) (0xFF & timecode);
	                            if (out2 != null)
	                            {
	                                byte[] hbuf2 = new byte[4];
	                                System.arraycopy(hbuf, 0, hbuf2, 0, 4);
	                            	out2.write(hbuf2, 0, hbuf2.length, true);
	                            }
	                            else
	                            	out.write(hbuf, 0, 4);
	                            totalOut = 4;
	                        }
	                    }
	                    // The last piece is cut to what remains, so obytes lands exactly on
	                    // allBytes and the loop ends.
	                    int rbytes = chunkSize;
	                    if (rbytes > (allBytes - obytes))
	                        rbytes = (allBytes - obytes);
	                    if (out2 != null)
	                    	out2.write(buf, obytes, rbytes, true);
	                    else
	                    	out.write(buf, obytes, rbytes);
	                    totalOut += rbytes;
	                    obytes += rbytes;
	                } while (obytes != allBytes);
            	}
            }
        }
        catch (Exception e) {
            // Logged and printed; the bytes counted before the failure are returned.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(82 + 122, "") + e.toString());
            e.printStackTrace();
        }

        return totalOut;
    }

    /**
     * Loads a list of stream definitions from a config file
     */
    public static void loadConfigFile(StreamList streamList, String configFile) {
        // Logs the path at debug level through the ApplicationUtils logger before parsing.
        WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 290 / 83) + configFile);

        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // keep external entities out of the parsed configuration
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setExpandEntityReferences(false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            // The string is handed to the parser as a URI, so it may be a file path or URL that
            // the parser can resolve.
            Document doc = dBuilder.parse(configFile);
            XPathFactory xFactory = XMLUtils.newXPathFactory();
            XPath xPath = xFactory.newXPath();

            // The first expression selects the item nodes under the document element; the second
            // is evaluated against each item to find its property nodes.
            String itemXPathStr = FileChunk.getChars(17 * 25, "");
            String propXPathStr = FileChunk.getChars(3 * 19, "");

            if (doc != null) {
                Element docElement = doc.getDocumentElement();

                XPathExpression itemXPathExp = xPath.compile(itemXPathStr);
                XPathExpression propXPathExp = xPath.compile(propXPathStr);

                NodeList nodes = (NodeList) itemXPathExp.evaluate(docElement, XPathConstants.NODESET);

                if (nodes != null) {
                    for (int i = 0; i < nodes.getLength(); i++) {
                        Node node = nodes.item(i);
                        // Each selected node is cast to Element; any other node type throws, and
                        // the outer catch then stops processing the remaining items.
                        Element element = (Element) node;

                        Node nodeStreamName = XMLUtils.getNodeByTagName(element, Base64.insert("", 508 / 133));
                        Node nodeStreamLabel = XMLUtils.getNodeByTagName(element, FileChunk.getChars(97 + 124, ""));
                        Node nodeStreamTransport = XMLUtils.getNodeByTagName(element, FileChunk.getChars(3 * 31, ""));

                        // Items missing any one of the three required child tags are skipped
                        // without a log entry.
                        if (nodeStreamName != null && nodeStreamLabel != null && nodeStreamTransport != null) {
                            String streamName = XMLUtils.getNodeValue(nodeStreamName);
                            String streamLabel = XMLUtils.getNodeValue(nodeStreamLabel);
                            String streamTransport = XMLUtils.getNodeValue(nodeStreamTransport);

                            // A transport equal to this marker, ignoring case, is stored as null
                            // on the item.
                            if (streamTransport.compareToIgnoreCase(FileChunk.getChars(-23 - -27, "")) == 0)
                                streamTransport = null;

                            StreamItem streamItem = new StreamItem(streamName, streamLabel, streamTransport);
                            // Items are stored in the list's definitions keyed by their stream
                            // name.
                            streamList.getStreamDefs().put(streamName, streamItem);

                            // The description is optional and only set when that tag exists.
                            Element elementStreamDescription = (Element) XMLUtils.getNodeByTagName(element, FileChunk.getChars(816 / 245, ""));
                            if (elementStreamDescription != null) {
                                String streamDescription = XMLUtils.getNodeValue(elementStreamDescription);
                                streamItem.setDescription(streamDescription);
                            }

                            WMSProperties streamProperties = streamItem.getProperties();
                            // Evaluated relative to this item, so each item's properties go into
                            // its own property set only.
                            NodeList propnodes = (NodeList) propXPathExp.evaluate(node, XPathConstants.NODESET);
                            if (propnodes != null) {
                                XMLUtils.loadConfigProperies(propnodes, streamProperties);
                            }
                            WMSLoggerFactory.getLogger(StreamUtils.class).debug(streamItem.toString());
                        }
                    }
                }
                else {
                    // Logs the file and the item expression when no node list comes back.
                    WMSLoggerFactory.getLogger(StreamUtils.class).error(
                            Base64.insert("", 103 + 126) + configFile + Base64.insert("", 24 + 38) + itemXPathStr + FileChunk.getChars(1006 / 160, ""));
                }
            }

        }
        catch (Exception e) {
            // Any parse or XPath error is logged and printed; items already added before the
            // failure stay in the list.
            WMSLoggerFactory.getLogger(StreamUtils.class).error(
                    Base64.insert("", 21 * 37) + configFile + Base64.insert("", -45 - -24) + e.toString());
            e.printStackTrace();
        }

    }

}

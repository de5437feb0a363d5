/*
 * Parses a client's received bytes as a sequence of chunks and reassembles them into messages,
 * tracked per chunk id. Each completed message is dispatched by its type. Audio, video and data
 * messages go to the client's own media stream, and control messages change the receive chunk
 * size, the buffer time or the ping state. Command-like types become RequestFunction entries
 * appended to the caller's list. Bytes of an unfinished trailing chunk stay on the client as
 * leftover data, with a count of bytes still missing, and are prepended on the next call. Request
 * functions still marked partial are parked on the client and restored on that next call.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

/**
 * Stateless helper; every piece of state that must survive between calls is kept on the Client and
 * its AMFObj list.
 */
public class RequestProcessData {

	/**
	 * Window used when a full-header timecode arrives just after the stored absolute timecode has
	 * crossed a multiple of 2^24; timecodes within this many units of the boundary are treated as
	 * belonging before the wrap.
	 */
	public static final long TIMEROLLOVERSLOP = 250L;
	
	/**
	 * Logs, closes the client's IoSession if there is one, and removes the client from the vhost
	 * by id; with a null vhost or client only the log line is written. Any exception from close is
	 * swallowed so that removal still happens.
	 */
	private static void disconnectClient(IVHost vhost, Client client)
	{
		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(8 - 41, ""));
		
		if(vhost != null && client != null)
		{
			IoSession ioSession = client.getIoSession();
			if(ioSession != null)
			{
				try {ioSession.close();} catch (Exception e) {}
			}
			vhost.removeClient(client.getClientId());
		}
	}

	/**
	 * Parses cnt bytes starting at offset in clientBuffer's backing array, appends finished
	 * request functions to reqFuncs, and always releases clientBuffer in the finally block, so the
	 * caller must not touch it afterwards. All exceptions are caught and logged, so nothing
	 * propagates out.
	 */
	public static void processNextRequest(IVHost vhost, Client client, ByteBuffer clientBuffer, int offset, int cnt, List reqFuncs)
	{
		// Set whenever a protocol error is logged; it is not read later in this method.
		boolean hadError = false;
		
        try
        {
    		// Leftover state is read and then cleared first, so a chunk that is again incomplete
    		// at the end of this call is stored fresh by setLeftOverData.
    		byte[] prevLeftOverData = client.getLeftOverData();
    		int prevLeftOverMissing = client.getLeftOverMissing();
        	client.clearLeftOverData();
        	
    		clientBuffer.position(0);

    		ContentChunk[] cchunks = null;
    		
    		int myOffset = offset;
    		// The backing array is read directly; the position reset above does not affect these
    		// reads.
    		byte[] myData = clientBuffer.array();
        		
	        if (prevLeftOverData != null) {
	        	
	        	// If the missing count fits in this buffer, the saved bytes plus exactly the
	        	// missing bytes form one self-contained block. Example: 5 saved bytes, 10 missing,
	        	// cnt 30 gives a 15-byte copy, then a second block that reads the original array
	        	// from offset+10 up to offset+30.
	        	if (prevLeftOverMissing > 0 && prevLeftOverMissing <= cnt) {
	        		
	        		// When the missing count equals cnt, the new data is used up entirely by the
	        		// first block, so no second block is made.
	        		cchunks = new ContentChunk[prevLeftOverMissing >= cnt ? 1 : 2];
	        		
	        		cchunks[0] = new ContentChunk();
	        		// For copied blocks index stays 0 and myDataLen is a true length.
	        		cchunks[0].myDataLen = (prevLeftOverMissing+prevLeftOverData.length);
	        		cchunks[0].myData = new byte[cchunks[0].myDataLen];
	        		System.arraycopy(prevLeftOverData, 0, cchunks[0].myData, 0, prevLeftOverData.length);
	        		System.arraycopy(myData, myOffset, cchunks[0].myData, prevLeftOverData.length, prevLeftOverMissing);
            		if (cchunks.length > 1) {
		        		cchunks[1] = new ContentChunk();
		        		// For blocks over the shared array, myDataLen is an end position
		        		// (offset+cnt), not a length, and parsing starts at index.
		        		cchunks[1].myDataLen = (myOffset+cnt);
		        		cchunks[1].myData = myData;
		        		cchunks[1].index = myOffset+prevLeftOverMissing;
		        	}
	        	}
	        	else
	        	{
	        		// Missing count is zero or larger than this buffer: all saved bytes and all
	        		// new bytes are joined, and parsing restarts at the saved chunk's header.
	        		cchunks = new ContentChunk[1];
	        		cchunks[0] = new ContentChunk();
	        		cchunks[0].myDataLen = (cnt+prevLeftOverData.length);
	        		cchunks[0].myData = new byte[cchunks[0].myDataLen];
	        		System.arraycopy(prevLeftOverData, 0, cchunks[0].myData, 0, prevLeftOverData.length);
	        		System.arraycopy(myData, myOffset, cchunks[0].myData, prevLeftOverData.length, cnt);
	        	}
        	}
			else
	        {
	        	cchunks = new ContentChunk[1];
        		cchunks[0] = new ContentChunk();
        		cchunks[0].myDataLen = (myOffset+cnt);
        		cchunks[0].myData = myData;
        		cchunks[0].index = myOffset;
	        }
	        
	        // Maps chunk id to the RequestFunction being filled during this call, seeded with the
	        // functions left partial by the previous call.
	        Map currentRequestMap = new HashMap();
	        
    		Map partialModeReqFuncs = client.getPartialFunctions();
    		Set keys = partialModeReqFuncs.keySet();
    		for(Iterator iter = keys.iterator();iter.hasNext();)
    		{
    			Integer key = (Integer)iter.next();
    			RequestFunction partialRequestFunction = (RequestFunction)partialModeReqFuncs.get(key);
    			currentRequestMap.put(key, partialRequestFunction);
    			// Restored partial functions are re-added to reqFuncs so they keep their place
    			// among this call's results.
    			reqFuncs.add(partialRequestFunction);
    		}
    		client.clearPartialFunctions();

    		// Indexed by chunk id; entries are created lazily and the list is padded with nulls up
    		// to the id.
    		List AMFObjList = client.getReqAMFObjs();
        	
    		IApplicationInstance appInstance = client.getAppInstance();
    		MediaStreamMap streamsMap = null;
    		if (appInstance != null)
    			streamsMap = appInstance.getStreams();
    		
    		IMediaStream stream = null;
    		int lastStreamId = -1;
    		
        	// Local copy; a chunk-size message below updates both this and the client's stored
        	// value.
        	int maxChunkSize = client.getReceiveChunkSize();
        	
    		AMFObj AMFObj = null;
    		int lastChunkId = -1;
    		int lastObjId = -1;
    		IClient streamClient = null;
    		int lastChunkDataSize = 0;
    		int lastChunkHeaderSize = 0;
    		
    		int objSize;
    		byte objType;
    		
    		for(int ccn=0;ccn<cchunks.length;ccn++)
    		{
    			int idx = cchunks[ccn].index;
    			byte[] data = cchunks[ccn].myData;
    			int dataLen = cchunks[ccn].myDataLen;
    			
    			// Each pass parses one chunk starting at idx0. Every early break resets idx to
    			// idx0 so the saved leftover begins at a complete header.
    			do
    			{
    				int idx0 = idx;
    				lastChunkDataSize = 0;
    				
    				int h = 1;
    				
    				// The top two bits select the header length including the first byte: 0xC0
    				// gives 1, 0x80 gives 4, 0x40 gives 8 and 0x00 gives 12. Example: first byte
    				// 0x43 has top bits 0x40, so h is 8, and chunk id 3.
    				switch(data[idx] & 0xC0)
    				{
    					case 0xC0:
    						h = 1;
    						break;
    					case 0x80:
    						h = 4;
    						break;
    					case 0x40:
    						h = 8;
    						break;
    					case 0x00:
    						h = 12;
    						break;
    					default:
    					{
    						String flashVer = client.getFlashVer();
    						if (flashVer == null)
    							flashVer = Base64.insert("", 395 / 130);
    						
    						String dataStr = "";
    						// Up to 128 bytes from the chunk start are hex-dumped into the error
    						// log.
    						if (idx0 >= 0)
    						{
    							int dataToDumpLen = 128;
    							if (dataToDumpLen > dataLen-idx0)
    								dataToDumpLen = dataLen-idx0; 
    							if (dataToDumpLen >0)
    								dataStr = BufferUtils.encodeHexString(data, idx0, dataToDumpLen);
    						}
    						
    						WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(93 + 92, "") + client.getClientId()
    								+ "" + flashVer + Base64.insert("", 76 + 61) + (data[idx] & 0xC0)+FileChunk.getChars(9 * 17, "")+dataStr);
    						
    						hadError= true;
    						disconnectClient(vhost, client);
    					}
    				}
    				
    				int idBytes = 0;
    				int chunkId = data[idx] & 0x3F;
    				
    				// chunk stream ids above 63 are carried in one or two extra bytes
    				if (chunkId <= 1)
    				{
    					// Ids 0 and 1 mean the real id follows in one or two more bytes. The real
    					// id is 64 plus the value byteArrayToInt reads from those bytes.
    					idx++;
    					idBytes+=(chunkId+1);
    					// Not enough bytes for the extended id: stop and keep this chunk as
    					// leftover.
    					if (idx+idBytes > dataLen) {idx=idx0;break;}
    					
    					chunkId = 64+BufferUtils.byteArrayToInt(data, idx, idBytes, true);
    					
    					idx+=(idBytes-1);
    				}
    				
					// The AMFObj lookup is skipped when consecutive chunks share an id.
					if (lastObjId != chunkId)
					{
						if (chunkId < AMFObjList.size())
    						AMFObj = (AMFObj)AMFObjList.get(chunkId);
						else
							AMFObj = null;
						
						if (AMFObj == null)
						{
			    			AMFObj = new AMFObj(chunkId, client.getObjectEncoding());
			    			while (AMFObjList.size() <= chunkId)
			    				AMFObjList.add(null);
			    			AMFObjList.set(chunkId, AMFObj);
			    		}
						lastObjId = chunkId;
    			    }

    				// The whole header must be present before any field is read.
    				if (idx+h+idBytes > dataLen) {idx=idx0;break;}
    				
                	idx+=1;
                	
                	long timecode = -1;
                	if (h >= 4) {
                		// A 3-byte value of 16777215 (all ones) marks that a 4-byte timecode
                		// follows the header; the flag is kept on the AMFObj.
                		timecode = BufferUtils.byteArrayToInt(data, idx, 3, false);
                		AMFObj.setLongTimecode(timecode == 16777215); 
                		idx+=3;
                	}
                	
                	if (h >= 8) {
                		// Headers of 8 or more bytes carry the message size and type. Shorter
                		// headers reuse the values stored on the AMFObj by an earlier chunk with
                		// the same id.
                		objSize = BufferUtils.byteArrayToInt(data, idx, 3, false);
                		idx+=3;
                		AMFObj.setSize(objSize);

                		objType = data[idx];
                		AMFObj.setType((objType&0x0ff));
                		idx+=1;
                	}
                
                	if (h == 12)
                	{
                		// Only the 12-byte header carries the message source id, which later
                		// selects the media stream.
                		AMFObj.setSrc(BufferUtils.byteArrayToInt(data, idx, 4, true));
                		idx+=4;
                	}
                	
	            	// The flag may come from an earlier header on this id, so even a 1-byte header
	            	// can be followed by the 4-byte timecode.
	            	if (AMFObj.isLongTimecode()) {
	            		if (idx+4 > dataLen) {idx=idx0; break;}
	            		timecode = BufferUtils.byteArrayToLong(data, idx, 4, false);
	            		idx+=4;
	            	}
	            	
                	int src = AMFObj.getSrc();
                	int type = AMFObj.getType();
                	
                	int objChunkSize = maxChunkSize;

                	if(h>=4)
                	{
                		// A header of 4 or more bytes starts a new message on this id, so any
                		// bytes gathered for the previous one are dropped.
                		AMFObj.clearByteContainer();
                	}
                	// Bytes still expected for the current message. A negative value means more
                	// was gathered than the declared size; this is logged, the client is
                	// disconnected, and parsing continues as if zero were left.
                	int sizeLeft = AMFObj.getSize()-AMFObj.getByteContainerLevel();
                	if(sizeLeft < 0)
                	{
                		String flashVer = client.getFlashVer();
                		if(flashVer == null)
                			flashVer = FileChunk.getChars(1 - -20, "");

                		String dataStr = "";
						if (idx0 >= 0)
						{
							int dataToDumpLen = 128;
							if (dataToDumpLen > dataLen-idx0)
								dataToDumpLen = dataLen-idx0; 
							if (dataToDumpLen >0)
								dataStr = BufferUtils.encodeHexString(data, idx0, dataToDumpLen);
						}

                		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(-16 - 47, "") + client.getClientId()+""+ flashVer+FileChunk.getChars(-36 - 51, "")+h+""+AMFObj.getByteContainerLevel()+""+dataStr  );
                		hadError = true;
                		disconnectClient(vhost, client);
                		
                		sizeLeft=0;
                	}
                	
                	// A chunk carries at most the chunk size. Example: size 300 with 256 already
                	// gathered and chunk size 128 gives a 44-byte chunk.
                	if (objChunkSize > sizeLeft) {
                		objChunkSize = sizeLeft;
                	}
                	
            		if (idx+objChunkSize > dataLen) {
            			// Payload cut off at the buffer end. Example: 128 expected and 50 present
            			// gives 78, stored as the missing count for the next call.
            			lastChunkDataSize = objChunkSize-(dataLen-idx);
            			idx=idx0;break;
            		}

            		// timecode is -1 only for a 1-byte header, which reuses the AMFObj's stored
            		// value. Headers of 4 or 8 bytes store their new value unless the long flag is
            		// set.
            		if (timecode == -1) {
            			timecode = AMFObj.getTimecode();
            		} else if (h < 12 && !AMFObj.isLongTimecode()) {
            			AMFObj.setTimecode(timecode);
            		}

            		// The absolute timecode is updated only on the first chunk of a message, so
            		// continuation chunks do not add their delta again.
            		if (AMFObj.isByteContainerEmpty()) {

            			long absTimecode = AMFObj.getAbsTimecode();
            			String obj="";
            			if (AMFObj.isLongTimecode() ) 
            			{
						    AMFObj.setAbsTimecodeLong(timecode);
						    Base64.insert("", 31 - -48);
            			}
            			else if (h==12)
	        			{
	        				long origtimestamp=AMFObj.getAbsTimecode();
	        				// Example: stored absolute 16777316 splits into high 16777216 and low
	        				// 100. A full-header timecode of 16777100 is within the window on both
	        				// sides, so the result is 16777216-16777216+16777100, placing it just
	        				// before the boundary.
	        				long lowerbits = (origtimestamp&0xffffffL);
	        				long highbits = (origtimestamp &~0xffffffL);
	        				
	        				if (highbits>0 && (lowerbits<=TIMEROLLOVERSLOP && (timecode+TIMEROLLOVERSLOP >= 16777216L)))
	        				{
	        					long timestamp = highbits - 16777216L + timecode;
	        					AMFObj.setAbsTimecodeLong(timestamp);
	        					Base64.insert("", 2 - -53);
	        					// incorrect timestamps
						        WMSLoggerFactory.getLogger(RequestProcessData.class).warn(Base64.insert("", 686 / 190 ) + highbits + Base64.insert("", 15 + 88 ) + lowerbits + Base64.insert("", 397 / 84 ) + timecode + FileChunk.getChars(124 - 13, "") + timestamp);
	        				}
	        				else
	        				{
	        					// Normal full header: the value is taken as absolute. A first
	        					// message with absolute 0 also seeds the stored timecode.
	        					AMFObj.setAbsTimecodeShort(timecode);
		        				if (absTimecode == 0)
		        					AMFObj.setTimecode(timecode);
		        				Base64.insert("", 37 * 39);
	        				}
	        			}
            			else
            			{
            				// Headers of 1, 4 and 8 bytes carry a delta added to the running
            				// absolute timecode.
            				AMFObj.incAbsTimecode(timecode);
            				FileChunk.getChars(57 * 55, "");
            			}
            		}
            		
                	List chunks = null;
                	// Client-wide counter of chunks read; it is stamped on the AMFObj so the
                	// periodic check can measure how long each partial message has waited.
                	long numChunksRead = client.incAndGetLastReqChunkCounter();
                	boolean byteContainerFilled = false;

                	AMFObjChunk objChunk = null;
                	
                	// The chunk is recorded by reference into data at idx. The read happens only
                	// after all of objChunkSize bytes are known to be present.
                	AMFObj.addChunk(data, idx, objChunkSize);
                	AMFObj.incByteContainerLevel(objChunkSize);
	            	AMFObj.setChunkCounter(numChunksRead);
	            	byteContainerFilled = AMFObj.isByteContainerFull();

	            	if (byteContainerFilled) {
	            		// Chunks are fetched before clearByteContainer. The first chunk is used
	            		// below to read the payload of short control messages.
	            		chunks = AMFObj.getChunks();
	            		if (chunks.size() > 0)
	            			objChunk = (AMFObjChunk)chunks.get(0);

	                	AMFObj.clearByteContainer();
	                	// The long-timecode flag applies per message and is reset once the message
	                	// is complete.
	                	AMFObj.setLongTimecode(false);
	            	} 
	                

	            	int checkInterval = 100;

	            	// Every 100th chunk, the bytes held by unfinished messages are totalled. Only
	            	// ids above 63 that did not receive the current chunk count toward the limit
	            	// check.
	            	if (numChunksRead%checkInterval == 0)
	            	{
						AMFObj amfObj;
						long maxWaitChunks = 0;

						long sizeStillWaiting = 0;
						long sizePendingBytes = 0;
						
	            		for(Iterator iter = AMFObjList.iterator();iter.hasNext();)
	            		{
	            			amfObj = (AMFObj)iter.next();
	            			if (amfObj == null)
	            			{
	            				continue;
	            			}
	            			
	            			long containerLevel = amfObj.getByteContainerLevel();
							
	            			if (containerLevel > 0) {
	            				sizePendingBytes += containerLevel;
	            				
								if (amfObj.getChunkCounter() != numChunksRead && amfObj.getId() > 63)
								{
									long waitChunks = numChunksRead - amfObj.getChunkCounter();
									if (waitChunks > maxWaitChunks)
										maxWaitChunks = waitChunks;
									sizeStillWaiting += containerLevel;
								}
	            			}
	            		}
	            		
	            		long maxPendingReadBytes = client.getMaximumPendingReadBytes();
	            		
	            		// A limit of 0 or less disables the check; exceeding it disconnects the
	            		// client.
	            		if (maxPendingReadBytes > 0 && sizeStillWaiting > maxPendingReadBytes )
	            		{
	            			String flashVer = client.getFlashVer();
	            			if (flashVer == null)
	            				flashVer = FileChunk.getChars(224 / 49, "");
	            			
	            			WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 693 / 101 ) + client.getClientId() + "" +          flashVer+FileChunk.getChars(17 * 49, "")   
	            			+ type +Base64.insert("", 126 - 24) + AMFObj.getSize() + FileChunk.getChars(13 - -17, "")+sizeStillWaiting+""+maxPendingReadBytes);
	            			
	                		disconnectClient(vhost, client);
	            		}
	            	}
	                
	            	if (byteContainerFilled)
	            	{
	                	// Types 0x08, 0x09, 0x12 and 0x0F with a nonzero source are fed to a media
	                	// stream. Types 0x12 and 0x0F also fall through to the request-function
	                	// path below.
	                	if ((type == 0x08 || type == 0x09 || type == 0x12 || type == 0x0F) && src > 0)
						{
	                		// The stream lookup is cached by source id across messages in this
	                		// call.
	                		if (src != lastStreamId)
	                		{
								stream = streamsMap.getStream(client, src);
	                		}
	                		
	                		if (stream != null)
	                		{
								streamClient = stream.getClient();
	                			// A stream owned by a different client is ignored, and
	                			// lastStreamId is cleared so the next message looks it up again.
	                			if (streamClient != null && streamClient.getClientId() != client.getClientId())
	                			{
	                				stream = null;
	                			}
	                		}
	                		
	                		if (stream != null)
	                		{
	                			lastStreamId = src;
	                			
	                			objSize = AMFObj.getSize();
	                			
	                			if (type == 0x08)
	                			{
	                				stream.setAudioSize(objSize);
	                				stream.setAudioTC(AMFObj.getAbsTimecode());
	                				
	                				stream.setHeaderSize(h);
	                				stream.startAudioPacket();
	                				
	                				for(Iterator iter = chunks.iterator();iter.hasNext();)
	                				{
	                					AMFObjChunk chunk = (AMFObjChunk)iter.next();
	                					stream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
	                				}
	                			}
	                			else if (type == 0x09)
	                			{
	                				stream.setVideoSize(objSize);
	                				stream.setVideoTC(AMFObj.getAbsTimecode());
	                				stream.setHeaderSize(h);
						    		stream.startVideoPacket();
	                				for(Iterator iter = chunks.iterator();iter.hasNext();)
	                				{
	                					AMFObjChunk chunk = (AMFObjChunk)iter.next();
	                					stream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
	                				}
	                			}
	                			else if (type == 0x12 || type == 0x0F)
	                			{
	                				stream.setDataType(type);
	                				stream.setDataSize(objSize);
	                				stream.setDataTC(AMFObj.getAbsTimecode());
	                				stream.setHeaderSize(h);
			    		    		stream.startDataPacket();
	                				for(Iterator iter = chunks.iterator();iter.hasNext();)
	                				{
	                					AMFObjChunk chunk = (AMFObjChunk)iter.next();
	                					stream.addDataData(chunk.buffer, chunk.offset, chunk.len);
	                				}
	                			}
	                			// Counted inbound bytes are payload plus header plus one per full
	                			// chunk size. Example: size 1000, h 12, chunk size 128 gives
	                			// 1000+12+7=1019.
	                			int inbytesDiff = (objSize+h+(objSize/maxChunkSize));
        				    	client.incrementMediaInBytes(inbytesDiff);
        				    	stream.incrementMediaInBytes(inbytesDiff);
	                		}
	                		else
	                			lastStreamId = -1;
					    }
						
						if (type != 0x08 && type != 0x09)
						{
	            			if (type == 0x01)
	            			{
	            				if (objChunk != null)
	            				{
	            					// The new chunk size is read from the start of the payload;
	            					// zero or negative values are ignored. The stored value still
	            					// applies to later chunks in this buffer and to later calls.
	            					int newChunkSize = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
	            					if (newChunkSize > 0)
	            						maxChunkSize = newChunkSize;
	            				}
	    			    		client.setReceiveChunkSize(maxChunkSize);
	            			}
	            			else if (type == 0x03)
	            			{
	            				int value = 0;
	            				if (objChunk != null)
	            					value = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset);
	            			}
	            			else if (type == 0x04)
	            			{
	            				int eventType = 0;
	        			    	
	            				if (objChunk != null)
	            					eventType = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset, 2);
	            				
	            				if (eventType == 3)
	            				{
		            				int soId = 0, value = 0;
		            				if (objChunk != null)
		            				{
		            					// Event 3 carries an id in payload bytes 2 to 5 and a
		            					// value in bytes 6 to 9. Id 0 sets the client's buffer
		            					// time. Any other id produces a synthesized four-item AMF
		            					// list, queued as a type 0x14 request with that id as
		            					// source.
		            					soId = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
		            					value = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+6, 4);
		            				}
		            				if (soId == 0)
		            				{
		            					client.setBufferTime(value);
		            				}
			            			else
			            			{
			            				byte[] result = null;
			            				AMFDataList respList = new AMFDataList();
			            				respList.add(new AMFDataItem(FileChunk.getChars(65 - 2, "")));
			            				respList.add(new AMFDataItem(0.0));
			            				respList.add(new AMFDataItem());
			            				respList.add(new AMFDataItem((double)value));
			            				result = respList.serialize();
			            				
				            			RequestFunction closeFunct = new RequestFunction();
				            			closeFunct.setSize(result.length);
				            			closeFunct.setSrc(soId);
				            			closeFunct.setType(0x14);
				            			closeFunct.setTimecode(AMFObj.getAbsTimecode());
				            			closeFunct.setWmsNumber(chunkId);
				            			closeFunct.addData(result, 0, result.length);
				            			reqFuncs.add(closeFunct);
			            			}	            				
	            				}
	            				else if (eventType == 6)
	            				{
	            					int value = 0;
	            					if (objChunk != null)
	            						value = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
	            					
	            					byte[] pingData = new byte[] {};
	            					// Event 6 queues a response on the client's response list.
	            					ResponseFunction pongResp = new ResponseFunction(client);
	            					pongResp.addBytes(pingData);
	            					
	            					client.getRespFunctions().add(pongResp);
	            				}
	            				else if (eventType == 7)
	            				{
	            					int value = 0;
	            					if (objChunk != null)
	            						value = BufferUtils.byteArrayToInt(objChunk.buffer, objChunk.offset+2, 4);
	            					// Event 7's value in payload bytes 2 to 5 is passed to the
	            					// client's ping handling.
	            					client.handlePingResult(value, true);
	            				}
	            			}
	            			else if (type == 0x14 || type == 0x11 ||    type == 0x12 || type == 0x0F || type == 0x13 || type == 0x10)
	            			{
	                			Integer chunkKey = new Integer(chunkId);
	            				RequestFunction partialReqFunct = (RequestFunction)currentRequestMap.get(chunkKey);
	            				
	    			        	// A message of size zero or less is logged and the client
	    			        	// disconnected. The request function below is still created but is
	    			        	// not added to reqFuncs.
	    			        	if (AMFObj.getSize() <= 0)
	    			        	{
	                        		String flashVer = client.getFlashVer();
	                        		if (flashVer == null)
	                        			flashVer = Base64.insert("", -21 - 10);
	                        		
	                        		int dataToDumpLen=0;
									String dataStr = "";
									if (idx0 >= 0 && objChunk != null)
									{
	        			        		dataStr = BufferUtils.encodeHexString(objChunk.buffer, objChunk.offset, objChunk.len);
									}

	                        			WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(1451 / 230, "") + client.getClientId() + "" + flashVer + Base64.insert("", 31 - 24) + type 
		        			        		+FileChunk.getChars(35 - 30, "") + AMFObj.getSize() + ""+dataStr);
		                			
		    	                		hadError = true;
	    								disconnectClient(vhost, client);
	    			        	}
	            				
	            				// a new RequestFunction is always started for a completed message
	            				boolean hasNewTC = partialReqFunct == null ? true : false;
	            				if (!hasNewTC)
	            					hasNewTC = true;
	            				if (hasNewTC)
	                        	{
	            					// Each completed message gets a new RequestFunction carrying
	            					// its header fields; chunk id is recorded as the wms number,
	            					// which is the key used when it is parked as partial.
	            					partialReqFunct = new RequestFunction();
	                            	partialReqFunct.setSize(AMFObj.getSize());
	                            	partialReqFunct.setSrc(AMFObj.getSrc());
	                            	partialReqFunct.setType(type);
	                            	partialReqFunct.setTimecode(AMFObj.getAbsTimecode());
	                            	partialReqFunct.setWmsNumber(chunkId);
	                            	partialReqFunct.setHeaderSize(h);
	                            	
	                            	currentRequestMap.put(chunkKey, partialReqFunct);
	                            	if (AMFObj.getSize() > 0)
	                            		reqFuncs.add(partialReqFunct);
	        			    	}
	                			if (partialReqFunct != null)
	                			{
	                				// All chunks of the message are copied into the function in
	                				// arrival order.
	                				for(Iterator iter = chunks.iterator();iter.hasNext();)
	                				{
	                					AMFObjChunk chunk = (AMFObjChunk)iter.next();
	                					partialReqFunct.addData(chunk.buffer, chunk.offset, chunk.len);
	                				}
	                				if (byteContainerFilled)
	                					currentRequestMap.remove(chunkKey);
	                			}
	                			else
	                			{
	                				//this should never happen
	                				WMSLoggerFactory.getLogger(RequestProcessData.class).error(Base64.insert("", 38 - 6));
	                				hadError = true;
	                			}
	            			}
		            	}
					}		            	
					
            		// Advance past the payload; the do loop ends once the block's end position is
            		// reached.
            		idx+=objChunkSize;
            		
    			} while (idx < dataLen);
    			
    			// Reached only through a break, and idx was then reset to the chunk start, so the
    			// whole unfinished chunk is saved with lastChunkDataSize as its missing count.
    			if (idx < dataLen)
    			{
    				client.setLeftOverData(data, idx, dataLen-idx, lastChunkDataSize);
    			}
    			
    		}
    		
    		// Functions still partial are moved out of reqFuncs onto the client, keyed by wms
    		// number, and are restored at the start of the next call.
    		for(Iterator iter = reqFuncs.iterator();iter.hasNext();)
    		{
    			RequestFunction func = (RequestFunction)iter.next();
    			if (func.isPartial())
    			{
    				client.addPartialFunction(new Integer(func.getWmsNumber()), func);
    				iter.remove();
    			}
    		}
        }
        catch(Exception e)
        {
        	WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(127 - 2, "")+e.toString());
        	e.printStackTrace();
        }
        finally
    	{
    		clientBuffer.release();
    	}
    }
	
	/**
	 * One block of bytes to parse; parsing runs from index up to myDataLen, so myDataLen is an end
	 * position rather than a length whenever index is nonzero.
	 */
	public static class ContentChunk {
		
		public byte[] myData = null;
		public int myDataLen = 0;
		public int index = 0;
		
	}
}

/*
 * Parses RTMP chunk-stream bytes into messages and routes each completed one. Audio, video and
 * data messages go to a media stream, and protocol control messages change the chunk size or
 * answer user control events. Command and shared-object messages become RequestFunctions
 * dispatched through NetConnectionProcessFunctions. Header state per chunk stream lives in the
 * connection's AMFObj list, so a message can span several calls. The bytes of an unfinished chunk
 * are kept as left-over data and prepended on the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFObjChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.request.RequestProcessData;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class NetConnectionProcessData
{
	/**
	 * Parses the incoming chunks, feeds media packets to their streams and dispatches complete
	 * function calls; calls that are not complete yet are kept as partial functions.
	 */
	
	public static void processNextRequest(INetConnection iNetConnection, ByteBuffer byteBuffer, int bufferSize, int dataSize, List respFunctions)
	{
		try
		{
			int bufferIndex = 0;
			int readIndex = 0;
			byte[] bufferData = null;
			long timeCode=0;
	
	        // Bytes held back by the previous call are taken and cleared first. When present, a
	        // fresh array holds them followed by the last dataSize bytes of byteBuffer, and
	        // parsing runs from 0 to readIndex.
	        byte[] leftOverData = iNetConnection.getLeftOverData();
	        iNetConnection.clearLeftOverData();
	        
	        if (leftOverData != null)
	        {
	        	readIndex = leftOverData.length + dataSize;
	        	bufferData = new byte[readIndex];
	            System.arraycopy(leftOverData, 0, bufferData, 0, leftOverData.length);
	            byteBuffer.position(byteBuffer.limit() - dataSize);
	            byteBuffer.get(bufferData, leftOverData.length, dataSize);
	        }
	        else
	        {
	        	readIndex = dataSize;
	        	try
	        	{
		    		// Without left-over bytes the backing array is parsed in place, and the new
		    		// data is the last dataSize bytes before the limit. For example, limit 500 and
		    		// dataSize 200 give bufferIndex 300 and readIndex 500. If array() throws,
		    		// bufferData stays null and the bytes are copied below.
		    		bufferData = byteBuffer.array();
		        	bufferIndex = byteBuffer.limit() - dataSize;
		        	readIndex += bufferIndex;
				}
				catch (Exception e)
				{
				}
				
				if (bufferData == null)
				{
		        	bufferData = new byte[dataSize];
		        	byteBuffer.position(byteBuffer.limit() - dataSize);
		        	byteBuffer.get(bufferData);
				}
	        }

	        int lengthToRead = readIndex-bufferIndex;
	        
			
			// Partial functions from earlier calls are moved into this local map, keyed by chunk
			// stream id, and back into respFunctions.
			Map partialFunctionMap = new HashMap();
			Map iNetConnectionPartialFunctions = iNetConnection.getPartialFunctions();
				
			Iterator iterator = iNetConnectionPartialFunctions.keySet().iterator();
			while (iterator.hasNext())
			{
				Integer iNetConnectionPartialFunctionKey = (Integer)iterator.next();
				RequestFunction iNetConnectionPartialRequestFunction = (RequestFunction)iNetConnectionPartialFunctions.get(iNetConnectionPartialFunctionKey);
				partialFunctionMap.put(iNetConnectionPartialFunctionKey, iNetConnectionPartialRequestFunction);				
				respFunctions.add(iNetConnectionPartialRequestFunction);
			}
       		iNetConnection.clearPartialFunctions();

			List inAMFObjList = iNetConnection.getReqAMFObjs();
			MediaStreamMap msm = iNetConnection.getStreams();
			
			// get the chunk size from read (from incoming)
			int readChunkSize = iNetConnection.getReceiveChunkSize();
			// vars between loops
			IMediaStream mediaStream = null;
			// These carry across chunks within this call. prevStream skips re-fetching the AMFObj
			// for consecutive chunks of one chunk stream, prevSRC caches the media stream lookup,
			// and badData keeps the connection from being closed more than once.
			int prevSRC = -1;
			AMFObj amfObj = null;
			int prevStream = -1;
			int prevByte1 = -1;
			boolean badData = false;

			// loop through the bufferData (read data) while there is still data either from left over or new incoming;
			// bufferIndex keeps pointing at the start of the current chunk until the chunk has been read
	        do 
	        {
	        	int messageDataByteSize = 1;
	        	int index=bufferIndex;
	        	// The top two bits are the chunk header format. The header size, counting the
	        	// basic header byte, is 12 for format 0 (full header) and 8 for format 1 (no
	        	// message stream id). It is 4 for format 2 (timestamp only) and 1 for format 3 (no
	        	// header fields).
	        	int byte0 = bufferData[index] & 0xc0;
	        	
	        	switch(byte0)
	        	{
	        		case 0x00:
	        			messageDataByteSize = 12;
	        			break;
	        		case 0x40:
	        			messageDataByteSize = 8;
	        			break;
	        		case 0x80:
	        			messageDataByteSize = 4;
	        			break;
	        		case 0xC0:
	        			messageDataByteSize = 1;
	        			break;
        			default:
    	        		String hex = Integer.toHexString(0x00ff & bufferData[index]);
    	        		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(Base64.insert("", 36 - -27)+hex+Base64.insert("", -48 - -25)+index);
    	    			if (!badData)
    					{
    	    				badData = true;
    	    				iNetConnection.close();
    	    			}
        	   			break;
	        	}

	        	int idBytes = 0;
	        	// The low six bits are the chunk stream id. Values 0 and 1 mean the id follows in
	        	// one or two extra bytes and equals 64 plus their value.
	        	int byte1 = bufferData[index] & 0x3f;
	        	int stream = byte1;
	        	
	        	if (stream <= 1)
	        	{
	        		idBytes = stream+1;
	        		++index;

	        		int idBytesEnd = index + idBytes;
	        		
	        		// If the extra id bytes have not arrived, bufferIndex is set back to the
	        		// chunk's first byte and the loop ends, so the whole chunk is kept as
	        		// left-over data.
	        		if (idBytesEnd > readIndex)
	        		{
	        			bufferIndex = index - 1;
	        			break;
	        		}
					stream = 64 + BufferUtils.byteArrayToInt(bufferData, index, idBytes, true);
					index += (idBytes-1);
				}
	        	
				if (prevStream != stream)
				{
					// Each chunk stream id has one AMFObj in the connection's list, holding its
					// last header values and the payload collected so far. The list is padded with
					// nulls up to the id.
					amfObj = (stream < inAMFObjList.size() ? (AMFObj)inAMFObjList.get(stream) : null);
					
					if (amfObj == null)
					{
						amfObj = new AMFObj(stream, iNetConnection.getObjectEncoding());

						while (inAMFObjList.size()<=stream)
							inAMFObjList.add(null);

    					inAMFObjList.set(stream, amfObj);
					}

					prevStream = stream;
				}

	        	// This and the later breaks exit before bufferIndex is advanced. An incomplete
	        	// header or payload is therefore kept from the chunk's first byte and parsed again
	        	// when more data arrives.
	        	if (index+messageDataByteSize+idBytes > readIndex)
	        	{
	        		break;
	        	}
	        	
	        	// Steps past the basic header byte, or the last extra id byte, to the header
	        	// fields.
	        	index++;

	        	timeCode=-1;
				
	        	if(messageDataByteSize >= 4)
	        	{
					// A 3-byte value of 0xffffff marks an extended timestamp, which follows as 4
					// more bytes after the header.
					timeCode=BufferUtils.byteArrayToInt(bufferData, index, 3, false);
					amfObj.setLongTimecode(timeCode == 0xffffff);
					index+=3;
				}

	        	if(messageDataByteSize >= 8)
	        	{
	        		// Formats 0 and 1 set the message length and the type id byte. Format 0 also
	        		// sets the message stream id, stored as the object's src.
	        		int amfSize = BufferUtils.byteArrayToInt(bufferData, index, 3, false);
					index+=3;
					amfObj.setSize(amfSize);
				
					int type=0xff & bufferData[index];
				
					amfObj.setType(type);
				
					index++;
				}

	        	if(messageDataByteSize == 12)
	        	{
					int dstStreamId = BufferUtils.byteArrayToInt(bufferData, index, 4, true);
					amfObj.setSrc(dstStreamId);
					index+=4;
				}
				
				if (amfObj.isLongTimecode())
				{
					if (index+4 > readIndex)
					{
						break;
					}
					
					timeCode=BufferUtils.byteArrayToLong(bufferData, index, 4, false);
					amfObj.setTimecode(timeCode);
		        	index += 4;
				}
				
				int amfsrc = amfObj.getSrc();
				int amftype = amfObj.getType();
				int byteBufferSize = readChunkSize;
				
				// A header with a timestamp field starts a new message, so bytes gathered for the
				// previous message on this chunk stream are dropped.
				if (messageDataByteSize >= 4)
	    			amfObj.clearByteContainer();
	    		
	    		int bytesRemaining = amfObj.getSize()-amfObj.getByteContainerLevel();
				
				if (bytesRemaining < 0)
				{
		       		WMSLoggerFactory.getLogger(RequestProcessData.class).error(FileChunk.getChars(656 / 96, "")+bytesRemaining);
	        		bufferIndex = index;
	        		// invalid size: close the connection and stop parsing
	    			if (!badData)
					{
	    				badData = true;
	    				iNetConnection.close();
	    				break;
	    			}
	    			bytesRemaining = 0;
				}
				
				// This chunk's payload is the smaller of the receive chunk size and what the
				// message still lacks. A 300-byte message with chunk size 128 arrives as chunks of
				// 128, 128 and 44 bytes.
				if(byteBufferSize > bytesRemaining)
					byteBufferSize=bytesRemaining;

				if (index+byteBufferSize > readIndex)
				{
					break;
				}

				// Format 3 chunks carry no timestamp and reuse the stored one. Formats 1 and 2
				// store the value they carry unless the message uses an extended timestamp.
				if (timeCode == -1)
	        	{
	        		timeCode = amfObj.getTimecode();
	        	}
	        	else if (messageDataByteSize < 12 && !amfObj.isLongTimecode())
	        	{
	        		amfObj.setTimecode(timeCode);
	        	}
	        	
	        	// The absolute timecode changes only on a message's first chunk. Extended
	        	// timestamps set it directly and format 0 sets it as an absolute value. The other
	        	// formats pass their value to incAbsTimecode.
	        	if (amfObj.isByteContainerEmpty())
	        	{
	        		long prevAbsTimecode = amfObj.getAbsTimecode();
		
					String byteType = "";
					if (amfObj.isLongTimecode())
					{
						amfObj.setAbsTimecodeLong(timeCode);
						byteType = FileChunk.getChars(216 / 32, "");
					}
					else if(messageDataByteSize == 12)
	        		{
						long absTimecode = amfObj.getAbsTimecode();
						long highTimecode = absTimecode & ~0xffffffL;		// the bits above the 24-bit timestamp
						long lowTimecode = absTimecode & 0xffffffL;

						// the 24-bit timestamp has just wrapped around and a timestamp from shortly before the wrap arrives:
						// it belongs to the previous cycle
						if(highTimecode>0 && lowTimecode<=250 && timeCode>=16776966L)
						{
							// Example: a stored absolute 0x1000064 (high part 0x1000000, low part
							// 100) and a late timestamp of 16777000 give 0x1000000 - 0x1000000 +
							// 16777000 = 16777000.
							long newAbsTimecode = highTimecode-0x1000000+timeCode;		// step back one 24-bit cycle and add the late timestamp
							amfObj.setAbsTimecodeLong(newAbsTimecode);

							byteType = Base64.insert("", 1211 / 213);
		        			WMSLoggerFactory.getLogger(RequestProcessData.class).warn(FileChunk.getChars(45 - -25, "")+highTimecode+Base64.insert("", 655 / 120)+lowTimecode+FileChunk.getChars(33 * 39, "")+timeCode+FileChunk.getChars(17 + 48, "")+newAbsTimecode);
						}
						else
						{
							amfObj.setAbsTimecodeShort(timeCode);
							
							if (prevAbsTimecode == 0)
								amfObj.setTimecode(timeCode);
							
							byteType = Base64.insert("", 172 / 52);
						}
	        		}
	        		else
	        		{
						amfObj.incAbsTimecode(timeCode);

						byteType = Base64.insert("", 11 * 11);
	        		}
				}

				List chunkList=null;
				AMFObjChunk amfObjChunk=null;
				
				// Appends this chunk's payload range to the message. Once the collected level
				// reaches the message size, the message is complete and its chunk list is handled
				// below.
				amfObj.addChunk(bufferData, index, byteBufferSize);
				amfObj.incByteContainerLevel(byteBufferSize);
        		
				boolean completePacket = amfObj.isByteContainerFull();
					
				if (completePacket)
				{
					// The first chunk holds the start of the payload, which control messages read
					// their fields from.
					chunkList = amfObj.getChunks();
					
					if (chunkList.size()>0)
						amfObjChunk = (AMFObjChunk)chunkList.get(0);
					
    				amfObj.clearByteContainer();
					amfObj.setLongTimecode(false);
				}
				
        		if(completePacket)
				{
			    	// Audio (8), video (9) and data (18, 15) messages on a message stream above 0
			    	// are fed into a media stream. The connection's target stream, when set, takes
			    	// precedence over the lookup by message stream id.
			    	if( (amftype==8 || amftype==9 || amftype==18 || amftype==15) && amfsrc>0)
					{
						// The lookup repeats only when the message stream id changes. When nothing
						// is found, prevSRC is reset so the next message looks again.
						if (amfsrc != prevSRC)
						{
							IMediaStream directMediaStream = ((NetConnection)iNetConnection).getTargetStream();
							mediaStream=(directMediaStream!=null?directMediaStream:msm.getStream(iNetConnection, amfsrc));
	
							prevSRC=amfsrc;
						}
							
						if(mediaStream != null)
						{
				    		int streamSize = amfObj.getSize();

				    		// Each kind first gets its size and absolute timecode and a start
				    		// call, then every chunk in order. Each chunk length is counted as
				    		// incoming media bytes.
				    		if(amftype==8)
				    		{
								mediaStream.setAudioSize(streamSize);
								mediaStream.setAudioTC((timeCode = amfObj.getAbsTimecode()));
								mediaStream.startAudioPacket();
		    					
								for(Iterator i=chunkList.iterator(); i.hasNext();)
								{
									AMFObjChunk chunk = (AMFObjChunk) i.next();
									mediaStream.addAudioData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)iNetConnection).incrementMediaInBytes(chunk.len);
								}
				    		}
							else if(amftype==9)
				    		{
								mediaStream.setVideoSize(streamSize);
               		 	        mediaStream.setVideoTC((timeCode = amfObj.getAbsTimecode()));
								mediaStream.startVideoPacket();

				    			for(Iterator i=chunkList.iterator(); i.hasNext();)
				    			{
				    				AMFObjChunk chunk = (AMFObjChunk) i.next();
				                   	mediaStream.addVideoData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)iNetConnection).incrementMediaInBytes(chunk.len);
				    			}
				    		}
				    		else if(amftype==18 || amftype==15)
				    		{
								mediaStream.setDataType(amftype);
								mediaStream.setDataSize(streamSize);
               	 		        mediaStream.setDataTC((timeCode = amfObj.getAbsTimecode()));
								mediaStream.startDataPacket();

				    			for(Iterator i=chunkList.iterator(); i.hasNext();)
				    			{
				    				AMFObjChunk chunk = (AMFObjChunk) i.next();
				                	mediaStream.addDataData(chunk.buffer, chunk.offset, chunk.len);
									((NetConnection)iNetConnection).incrementMediaInBytes(chunk.len);
				    			}
				    		}
						}
						else
							prevSRC = -1;
					}

					if (amftype != 8 && amftype != 9)
					{
	        			// set the chunk size
			        	if(amftype == 1)
			        	{
			        		// Type 1 reads a 4-byte chunk size from the first chunk. It applies at
			        		// once to the rest of this buffer and to later calls. A value of 0 or
			        		// less closes the connection and stops parsing.
			        		if (amfObjChunk != null)
			        		{
			        			int newChunkSize = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
			        			if (newChunkSize <= 0)
			        			{
			        				// invalid chunk size: close the connection and stop parsing
			        				WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error("Invalid chunk size: "+newChunkSize);
			        				if (!badData)
			        				{
			        					badData = true;
			        					iNetConnection.close();
			        				}
			        				bufferIndex = index + byteBufferSize;
			        				break;
			        			}
			        			readChunkSize = newChunkSize;
			        		}
			            	iNetConnection.setReceiveChunkSize(readChunkSize);
			        		WMSLoggerFactory.getLogger(RequestProcessData.class).debug(FileChunk.getChars(47 - -14, "")+readChunkSize);
			        	}
			        	else if(amftype == 3)
			        	{
			        		// the acknowledged byte count is read but not used
			        		int sentBytes = 0;
							if (amfObjChunk != null)
			        			sentBytes = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset);
			        	}
			        	else if(amftype == 4)
			        	{
			        		// Type 4 is a user control message whose first two bytes give the
			        		// event. Event 3 carries a stream id and buffer length, event 6 is a
			        		// ping request, and event 7 is a ping response with a 4-byte value.
			        		int amfEvent = 0;
			        		if (amfObjChunk != null)
			        			amfEvent = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset, 2);

			            	if(amfEvent == 0x03)
			            	{
					    		int amfEventData1 = 0;
					    		int amfEventStream = 0;
					    		if (amfObjChunk != null)
					    		{
					    			amfEventStream = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
					    			amfEventData1 = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 6, 4);
					    		}

					    		// Event 3 becomes a four-item AMF call: a name string, transaction
					    		// id 0, an empty item and the buffer length. It is sent as a type
					    		// 20 command on the event's stream id and dispatched immediately.
					    		AMFDataList clientList = new AMFDataList();
					    		clientList.add(new AMFDataItem(FileChunk.getChars(99 - 12, "")));
					    		clientList.add(new AMFDataItem((double)0));
					    		clientList.add(new AMFDataItem());
					    		clientList.add(new AMFDataItem((double)amfEventData1));
					
					    		byte[] dataBuf = clientList.serialize();
								RequestFunction reqFunc = new RequestFunction();
								reqFunc.setSize(dataBuf.length);
								reqFunc.setSrc(amfEventStream);
								reqFunc.setType(20);
								reqFunc.setTimecode(amfObj.getAbsTimecode());
			        			reqFunc.setWmsNumber(stream);
					
								reqFunc.addData(dataBuf, 0, dataBuf.length);
				
								List singleFuncList = new ArrayList();
								singleFuncList.add(reqFunc);
								NetConnectionProcessFunctions.processFunctions(iNetConnection, singleFuncList);
			            	}
			            	else if(amfEvent == 0x06)
			            	{
			    	            int reqPing = 0;
			    	    		if (amfObjChunk != null)
			    	    			reqPing = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);

			    	    		byte[] payload = new byte[0];
			    	    		ResponseFunction respFunction = new ResponseFunction(iNetConnection);
			    	    		respFunction.addBytes(payload);
			    	    		iNetConnection.getRespFunctions().add(respFunction);
			            	}
			            	else if(amfEvent == 0x07)
			            	{
			            		int eventData = 0;
			            		// Ping Response
			    	    		if (amfObjChunk != null)
			    	    			eventData = BufferUtils.byteArrayToInt(amfObjChunk.buffer, amfObjChunk.offset + 2, 4);
			            		
			            		// resolve the pending ping with this id as successful
			            		iNetConnection.handlePingResult(eventData, true);
			            	}
			        	}
			        	else if(amftype == 0x14 || amftype == 0x11 || amftype == 0x12 || amftype == 0x0f || amftype == 0x13 || amftype == 0x10)
			        	{
	    	    			// These types are the AMF0 and AMF3 command, data and shared-object
	    	    			// messages. Each completed one becomes a RequestFunction keyed by
	    	    			// chunk stream id.
	    	    			int type = amftype;

			            	RequestFunction partReqFunc = (RequestFunction)partialFunctionMap.get(new Integer(stream));
	    	    			
	    	    			// The first such message with a size of 0 or less closes the
	    	    			// connection and stops parsing.
	    	    			if (amfObj.getSize() <= 0)
	    	    			{
								WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(737 / 210, "")+type+Base64.insert("", 40 - -34)+amfObj.getSize());
								if (!badData)
								{
									badData = true;
									iNetConnection.close();
									bufferIndex = index;
									break;
								}
	    	    			}
	    	    			
			            	boolean newFunction = (partReqFunc == null);

			            	if (!newFunction)
			            		newFunction = true;
			        	
			            	if (newFunction)
			            	{
							    // Takes its header values from the AMFObj, and is listed in
							    // respFunctions only when its size is above 0.
							    partReqFunc = new RequestFunction();
							    partReqFunc.setSize(amfObj.getSize());
				            	partReqFunc.setSrc(amfObj.getSrc());
								partReqFunc.setType(type);
								partReqFunc.setTimecode(amfObj.getAbsTimecode());
			        			partReqFunc.setWmsNumber(stream);
			
								partialFunctionMap.put(new Integer(stream), partReqFunc);
			
								if (amfObj.getSize() > 0)
									respFunctions.add(partReqFunc);
			            	}
			
			        		if (partReqFunc != null)
			        		{
			                    // This block runs only for a complete message. The function is
			                    // dispatched with all its chunks, then taken out of respFunctions
			                    // and the local map so it is not handed back as partial.
			                    for(Iterator i=chunkList.iterator(); i.hasNext();)
			                    {
			                     	AMFObjChunk chunk = (AMFObjChunk) i.next();
			                       	partReqFunc.addData(chunk.buffer, chunk.offset, chunk.len);
			                    }
			                       
			                    if (completePacket)
			                    {
				                    List singleReqFunc = new ArrayList();
				                    singleReqFunc.add(partReqFunc);
									NetConnectionProcessFunctions.processFunctions(iNetConnection, singleReqFunc);
				                    respFunctions.remove(partReqFunc);
				                    partialFunctionMap.remove(new Integer(stream));
			                    }
							}
	    	            	else
	    	            		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(824 / 137, ""));
			        	}
					}
				}
				
				// Moves to the next chunk's basic header, right after this chunk's payload.
				bufferIndex=index+byteBufferSize;
			}
			while(bufferIndex<readIndex);
	        
			// Any unparsed tail, such as a header whose payload has not fully arrived, is stored
			// on the connection and prepended on the next call.
			if (bufferIndex < readIndex)
	            iNetConnection.setLeftOverData(bufferData, bufferIndex, readIndex-bufferIndex);

			// Functions that report isPartial are stored back on the connection under their chunk
			// stream id and removed from respFunctions.
			for (Iterator i=respFunctions.iterator(); i.hasNext();)
			{
				RequestFunction respFunction = (RequestFunction)i.next();
				if (respFunction.isPartial())
				{
					iNetConnection.addPartialFunction(new Integer(respFunction.getWmsNumber()), respFunction);
					i.remove();
				}
			}
		}
		catch (Exception e)
		{
    		// Any exception ends parsing for this call. It is logged with its stack trace and not
    		// rethrown.
    		WMSLoggerFactory.getLogger(NetConnectionProcessData.class).error(FileChunk.getChars(-10 - -58, "")+e.toString());
    		e.printStackTrace();
		}
        finally
        {
        	// Runs on every path, including errors, so the caller must not use byteBuffer after
        	// this method returns.
        	byteBuffer.release();
        }
	}
}

/*
 * Buffers output per media stream while a response carries more than one stream, then merges those
 * buffers into the inherited stream one message at a time. startResponseStreams turns interleaving
 * on and sizes the stream table. Each startStreamPlay allocates a new buffer, which then receives
 * every interleaved write. stopResponseStreams parses the chunk headers in each buffer and copies
 * whole messages round-robin to the parent. With zero or one stream, every write goes straight to
 * the parent.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

import java.util.HashMap;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;

public class FasterByteArrayOutputStreamInterleave extends FasterByteArrayOutputStream implements IMediaStreamOutputControl
{
	private boolean interleaving = false;
	/**
	 * Buffer of the most recently added stream, so the order of startStreamPlay calls decides
	 * which stream buffered data belongs to.
	 */
	private ByteBuffer buffer = null;
	
	public FasterByteArrayOutputStreamInterleave()
	{
		super();
	}
	/**
	 * Splits data at chunk boundaries and puts padByte before each piece that starts on a boundary
	 * past position zero. Example: chunkSize 128, streamPos 100, size 300 gives pieces 28, 128,
	 * 128 and 16 with three pad bytes between them, and returns 303.
	 */
	public int write(byte[] data,int pos,int size,int streamPos,byte padByte,int chunkSize)
	{
		if(interleaving)
		{
			int datapos = 0;
			int bleft = size;
			// the fourth argument is the running position used for chunk boundaries
			int bpos = streamPos;
			int sizewritten = 0;

			do
			{
				int mod = bpos % chunkSize;
				int bread = chunkSize - mod;
				// A full chunk left means bpos sits exactly on a boundary; no separator is written
				// at the very start.
				if (bread == chunkSize && bpos > 0)
				{
					byte[] c = new byte[1];
					c[0] = padByte;
					write(c,0,1);
					sizewritten++;
					// Besides the written byte, the inherited count and currPos advance once per
					// separator.
					count++;
					currPos++;
				}
		
				if(bread > bleft)
					bread = bleft;

				write(data,pos+datapos,bread);
				datapos += bread;
				bpos += bread;
				bleft -= bread;
				sizewritten += bread;
			}	while(bleft != 0);
			// The result counts separator bytes as well as data bytes.
			return sizewritten;
		}
		else
			return super.write(data,pos, size,streamPos,padByte,chunkSize);
	}

	public void write(byte[] b, int off, int len)
	{
		if(interleaving)
			buffer.put(b, off, len);
		else
			super.write(b, off, len);
	}
	
	public void write(int b)
	{
		byte[] a = new byte[1];
		a[0] = (byte)b;
		write(a,0,1);
	}
    public void write(byte b[]) 
    {
    	write(b, 0, b.length);
    }
	
    public void startResponseStreams(IClient client,ResponseStreams responseStreams)
	{
		// Interleaving is only switched on when more than one stream shares the response.
		interleaving = (responseStreams.size() > 1);
		if(interleaving)
		{
			int nstreams = responseStreams.size();
			// One slot per stream, filled in order by addStream, so startStreamPlay must not run
			// more often than this count.
			streamInfos = new StreamInfo[nstreams];
			streamIndex = 0;
			WMSLoggerFactory.getLogger(FasterByteArrayOutputStreamInterleave.class).debug(FileChunk.getChars(530/106, "")+nstreams);
		}
	}

	public void stopResponseStreams(IClient client,ResponseStreams responseStreams)
	{
		if(interleaving)
			writeInterleaved();
		interleaving = false;
	}
	
	public void startStreamPlay(IMediaStream stream)
	{
		if(interleaving)
			addStream(stream);
	}

	public void stopStreamPlay(IMediaStream stream)
	{
		if(interleaving)
			removeStream(stream);
	}

	/*
	 * implementation to interleave chunks
	 */
	
	class StreamInfo
	{
		ByteBuffer buffer = null;
		AMFObj audioObj = null;
		AMFObj videoObj = null;
		AMFObj dataObj = null;
		/**
		 * Per-id header state, seeded with the client's audio, video and data objects and extended
		 * as new ids appear while parsing.
		 */
		Map objects = new HashMap();
		/**
		 * data, pos and limit are set by writeInterleaved: the backing array, the read cursor and
		 * the end of the buffered bytes.
		 */
		byte[] data;
		int pos;
		int limit;
		int chunkSize = 128;
		/**
		 * Copies id, size and timecode from the client's response objects so short headers can
		 * inherit values set before buffering began; chunkSize must match the size the data was
		 * written with.
		 */
		public StreamInfo(ByteBuffer buffer,AMFObj ra,AMFObj rv,AMFObj rd,Client client)
		{
			this.buffer = buffer;
			 
			audioObj = new AMFObj(ra.getId());
			audioObj.setSize(ra.getSize());
			audioObj.setTimecode(ra.getTimecode());
			objects.put(new Integer(ra.getId()), audioObj);

			videoObj = new AMFObj(rv.getId());
			videoObj.setSize(rv.getSize());
			videoObj.setTimecode(rv.getTimecode());
			objects.put(new Integer(rv.getId()), videoObj);

			dataObj = new AMFObj(rd.getId());
			dataObj.setSize(rd.getSize());
			dataObj.setTimecode(rd.getTimecode());
			objects.put(new Integer(rd.getId()), dataObj);

			chunkSize = client.getSendChunkSize();
		}
	}
	StreamInfo[] streamInfos;
	int streamIndex = 0;
	
	private final void writeInterleaved()
	{
		int nstreams = streamInfos.length;

		for(int i=0;i<nstreams;i++)
		{
			StreamInfo si = streamInfos[i];
			si.buffer.flip();
			si.pos = 0;
			si.limit = si.buffer.limit();
			si.data = si.buffer.array();
		}

		while(true)
		{
		// number of streams that still have chunks left after this pass
		int totaldat = 0;

		// Each pass copies at most one whole message per stream, so messages from different
		// streams alternate in the output.
		for(int i=0;i<nstreams;i++)
		{
			int obspos = 0;

			StreamInfo si = streamInfos[i];
			byte[] data = si.data;
			// pos is a local header cursor; si.pos stays at the message start until the whole
			// message is copied.
			int pos = si.pos;

			if(pos == si.limit)
				continue;

			int cdata = data[pos] & 0xff;
			int hsize = 0;
			int chunkbodysize = 0;
			// The top two bits of the first byte select the header length, including that byte:
			// 12, 8, 4 or 1.
			switch(cdata & 0xc0)
			{
				case 0x00: hsize = 12;break;
				case 0x40: hsize = 8;break;
				case 0x80: hsize = 4;break;
				case 0xC0: hsize = 1;break;
			}
			// get id

			int id = 0;
			int idbytesize = 1;
			id = data[pos] & 0x3f;
			pos++;
			// Ids 0 and 1 escape to one or two further id bytes, with 64 added.
			if(id <= 1)
			{
				int ibsize = id + 1;
				idbytesize += ibsize;
				id = 64 + BufferUtils.byteArrayToInt(data,pos,ibsize,true);
				pos += ibsize;
			}
			
			AMFObj objInfo = (AMFObj)si.objects.get(new Integer(id));
			if(objInfo == null)
			{
				objInfo = new AMFObj(id);
				si.objects.put(new Integer(id), objInfo);
			}
			
			// -1 can never equal the 24-bit escape value, so headers without a timecode skip the
			// extended read.
			int timecode = 0xffffffff;
			// 4- and 1-byte headers carry no size, so the size remembered for this id is used.
			int ssize = objInfo.getSize();

			if (hsize >= 4)
			{
				timecode = BufferUtils.byteArrayToInt(data,pos,3,false);
				if(timecode != 0xffffff)
					objInfo.setTimecode(timecode);
				pos += 3;
			}

			if (hsize >= 8)
			{
				ssize = BufferUtils.byteArrayToInt(data,pos,3,false);
				pos += 3;
				objInfo.setSize(ssize);
				objInfo.setType(0xff & data[pos]);
				pos++;
			}

			if (hsize == 12)
			{
				objInfo.setSrc(BufferUtils.byteArrayToInt(data,pos,4,true));
				pos += 4;
			}
			
			if (timecode == 0xffffff)
			{
				int tc = BufferUtils.byteArrayToInt(data,pos,4,false);
				objInfo.setTimecode(tc);
				pos += 4;
				// The extended timecode lengthens this header, and obspos adds 4 bytes for each
				// continuation header.
				hsize += 4;
				obspos += 4;
			}

			// One continuation header per chunk after the first. Example: chunkSize 128 and size
			// 300 give 2; size 256 gives 1.
			int nfullchunks = ssize / si.chunkSize;
			if((ssize >0) && ((ssize % si.chunkSize) == 0))
				nfullchunks--;
			
			chunkbodysize = ssize;
			// Example: idbytesize 1, hsize 12, size 300 and chunkSize 128 give 0+2+12+0 = 14
			// header bytes, so 314 bytes are copied.
			int chunkheadpos = (idbytesize-1)+nfullchunks*idbytesize + hsize + (nfullchunks * obspos);

			// write data to output
			super.write(data, si.pos, chunkheadpos + chunkbodysize);

			si.pos += (chunkheadpos+chunkbodysize);
			if(si.pos < si.limit)
				totaldat++;
		}
		if(totaldat == 0)
			break;

		}

	}

	private final void addStream(IMediaStream stream)
	{
		Client client = (Client)stream.getClient();
		AMFObj aro = client.getRespAMFAudioObj(stream);
		AMFObj rvo = client.getRespAMFVideoObj(stream);
		AMFObj rdo = client.getRespAMFDataObj(stream);
		
		// Starts at 64 KiB and grows on demand; it becomes the target of all following interleaved
		// writes.
		buffer = ByteBuffer.allocate(65536,false);
		buffer.setAutoExpand(true);
		streamInfos[streamIndex++] = new StreamInfo(buffer,aro,rvo,rdo,client);
	}

	private final void removeStream(IMediaStream stream)
	{
		
	}
	
}

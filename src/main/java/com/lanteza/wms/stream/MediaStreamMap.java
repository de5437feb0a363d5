/*
 * Keeps the registry of media streams for one application instance, plus its live stream
 * packetizers, DVR recorders, stream-name groups and the license holders tied to streams and
 * packetizers. Streams are stored under a long key: a client or net connection id in the upper 32
 * bits and the stream index in the lower bits, or the bare index when there is no owner. A second
 * map ties each published stream name to the stream publishing it; the play-notification methods
 * use it to find the current publisher and then scan all streams for players of that name. Stream
 * create and destroy calls go to the application's module functions and to registered listeners.
 * The stream map and the license maps share streamLock, names and name groups share
 * streamNamesLock, and packetizers, recorders and listeners are guarded by their own collections'
 * monitors.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class MediaStreamMap
{
	private static final Class<MediaStreamMap> selfClass = MediaStreamMap.class;
	/**
	 * The no-argument getNextStreamIndex() masks its counter with 0xFFFF, so indexes it hands out
	 * stay below this bound.
	 */
	public static final int MAXSTREAMINDEX = 65536;
	/**
	 * Stream key to stream; a key may map to null while an index is reserved by getNextStreamIndex
	 * but its stream has not been stored yet, so readers of the values must skip nulls.
	 */
	protected Map<Long,IMediaStream> streams = new HashMap<Long,IMediaStream>();
	/**
	 * Published stream name to the stream currently publishing under that name; a later
	 * setStreamName for the same name replaces the earlier entry.
	 */
	protected Map<String,IMediaStream> streamNames = new HashMap<String,IMediaStream>();
	/**
	 * License holders per stream key, one per license type; guarded by streamLock and removed and
	 * released when the stream is destroyed.
	 */
	protected Map<Long,Map<Integer,LicenseHolder>> streamLicenses = new HashMap<Long,Map<Integer,LicenseHolder>>();
	/**
	 * License holders per packetizer object, one per license type; also guarded by streamLock and
	 * released in removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer,Map<Integer,LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer,Map<Integer,LicenseHolder>>();
	/**
	 * Both name-group structures stay null until a group method calls initNameGroups, so the read
	 * methods return null rather than an empty set before any group is added.
	 */
	protected Map<String,Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id given to a name group; only read and advanced while holding the streamNames write
	 * lock.
	 */
	protected long nameGroupId = 1L;
	/**
	 * Guards streams, streamLicenses and packetizerLicenses. Each method takes the read lock to
	 * look and the write lock to change, and never holds the lock while calling stream, client or
	 * module code.
	 */
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	/**
	 * Guards streamNames, the name groups and nameGroupId.
	 */
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Notified of stream creation and destruction; access is synchronized on the list itself.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	
	/**
	 * Counter behind the clientless index allocator; only its low 16 bits are used.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();
	/**
	 * Packetizers keyed by packetizer name followed by stream name; the map doubles as the monitor
	 * for all packetizer operations.
	 */
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();
	/**
	 * DVR recorders keyed like packetizers, by recorder name followed by stream name, and
	 * synchronized on the map itself.
	 */
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}
	
	/**
	 * Exposed so that callers can hold the same lock while they inspect or change the streams in a
	 * way that must not interleave with this class's own updates.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}
	
	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}
	
	public List<String> getPublishStreamNames()
	{
		// Returns a copy of the published names taken under the read lock, so the caller may
		// iterate without holding it; if copying throws, the error is logged and null is returned.
		List<String> list = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			list = new ArrayList<String>(streamNames.keySet());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 86+46)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return list;
	}

	public List<IMediaStream> getStreams()
	{
		// Copies the values under the read lock and then drops null entries outside the lock;
		// those nulls are indexes reserved by getNextStreamIndex whose streams are not yet stored.
		List<IMediaStream> list = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			list.addAll(streams.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(25*43, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		// Walks backwards so that removing an element does not shift the positions still to be
		// checked.
		for(int i=list.size()-1;i>=0;i--)
		{
			if (list.get(i) == null)
				list.remove(i);
		}

		return list;
	}

	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client,streamIndex,false);
	}
	
	public IMediaStream getStreamClientless(int streamIndex, String streamType)
	{
		// Looks up or creates a stream under the bare index with no client part in the key. The
		// lookup and the insert take separate locks, so the method is not one atomic step.
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(-28+7, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null)
		{		
			// The stream is built before the write lock is taken, so factory code never runs while
			// streamLock is held.
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
	
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex),stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(-50-40, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		
			// Module functions hear of the creation before the registered listeners; without an
			// application instance neither is told.
			if (appInstance!=null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}
		}

		return stream;
	}
	
	public IMediaStream getStream(IClient client, int streamIndex, boolean createIfMissing)
	{
		// With createIfMissing false, the client's own stream cache is the source of the answer,
		// and it replaces whatever the shared map held. With true, a missing stream is created,
		// stored, wired to the client and announced.
		IMediaStream stream = null;
		long index = streamIndex;
		// Example: client id 5 and stream index 3 give the key (5 << 32) + 3 = 21474836483, so
		// equal indexes on different clients never collide.
		if (client != null)
			index = (((long)client.getClientId()) << 32) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
			if (!createIfMissing)
			{
				// The client's cache is synchronized on itself, so this lookup nests that monitor
				// inside the streamLock read lock.
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					stream = streamCache.get(new Long(index));
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(39*25, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null && createIfMissing)
		{
			// A default stream type is used unless the client reports its own type.
			String streamType = Base64.insert("", -64-37);
			String streamTypeClient = client != null ? client.getStreamType() : null;
			if (streamTypeClient != null)
				streamType = streamTypeClient;
			stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index),stream);			
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", -57+9)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// A new client stream takes the client's buffer time and packetizer and transcoder
			// lists, is registered with the client, and is put into the client's cache under the
			// same key, so later lookups with createIfMissing false find it.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());
				((Client)client).registerStream(stream);
				stream.setClient(client);
				Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
				synchronized(streamCache)
				{
					streamCache.put(new Long(index),stream);
				}
			}
			
			// Listeners are told only after the stream is fully wired to its client.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}			
		}
		
		return stream;
	}
	
	public IMediaStream getStream(INetConnection nc, int streamIndex)
	{
		return getStream(nc,streamIndex,false);
	}
	
	public IMediaStream getStream(INetConnection nc, int streamIndex, boolean createIfMissing)
	{
		// Net connection variant: the key's upper 32 bits come from the net connection id. This
		// path consults no per-connection cache.
		IMediaStream stream = null;
		
		long index = streamIndex;
		if (nc != null)
			index = (((long)nc.getNetConnectionId()) << 32) + streamIndex;
		
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(-29+5, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream == null && createIfMissing)
		{
			if (nc != null)
			{
				String streamType = FileChunk.getChars(26+25, "");
				String streamTypeClient = nc.getStreamType();
				if (streamTypeClient != null)
					streamType = streamTypeClient;
				// With a connection, the stream type comes from the connection when it reports
				// one, otherwise a default is used.
				stream = MediaStreamFactory.createStream(streamType, this, streamIndex);
			}
			else
			{
				// Without a connection, a stream class is loaded by name and instantiated
				// reflectively, and its source index is then set to the requested index.
				Class<?> streamClass;
				try
				{
					streamClass = Class.forName(Base64.insert("",1423/213));
					if (streamClass != null)
						stream = (IMediaStream) streamClass.newInstance();
				}
				catch(Exception e)
				{
				}
				stream.setSrc(streamIndex);
			}
			
			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(index),stream);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(2+41, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			
			// The connection registers the stream. This path calls the module onStreamCreate but
			// does not call notifyMediaStreamCreate, so registered listeners hear nothing from it.
			if (nc != null)
				nc.registerStream(stream);
			 
			if (appInstance != null)
				appInstance.getModFunctions().onStreamCreate(stream);
		}
		
		return stream;
	}

	public IMediaStream getStream(String streamName)
	{
		// Returns the stream currently publishing under the name, or null when none is mapped.
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			return streamNames.get(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(13+47, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		
		return stream;
	}

	public void setStreamName(IMediaStream stream, String streamName)
	{
		// Replaces any earlier mapping for the same name, so the newest publisher wins.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName,stream);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(213/34, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public void clearStreamName(String streamName)
	{
		// Removes the name whatever stream it maps to; use the two-argument form to remove it only
		// for a given stream.
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(32+35, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}
	
	public long streamToIndex(IMediaStream stream)
	{
		// Rebuilds a stream's map key from its source index and its client's id. Streams with no
		// client get the bare index.
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamIndex = (((long)client.getClientId()) << 32) + streamIndex;
		return streamIndex;
	}

	public void clearStreamName(String streamName, IMediaStream stream)
	{
		// Removes the name only when the mapped stream has the same key as the given one, so a
		// stream that stops publishing does not clear a newer stream that took the same name.
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream mappedStream = streamNames.get(streamName);
			if (mappedStream != null && streamToIndex(stream)==streamToIndex(mappedStream))
				streamNames.remove(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(21+58, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	public int getNextStreamIndex(INetConnection nc)
	{
		// Finds the lowest free index from 1 upward for this connection and reserves it by storing
		// a null value under its key, so a concurrent caller cannot be given the same index before
		// the stream is stored.
		int streamIndex = 0;

		while(true)
		{
			long index = (((long)nc.getNetConnectionId()) << 32);
			Long key = new Long(index + (++streamIndex));

			// A cheap read-locked check first skips used indexes without taking the exclusive
			// lock.
			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(1276/240, "")+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			// The read lock cannot be upgraded, so the key is checked again under the write lock
			// before the reservation is stored; if another thread took it in the meantime, the
			// loop moves on to the next index.
			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
				else
					streams.put(key,null);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 1280/230)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;
		}

		return streamIndex; 
	}
	
	public int getNextStreamIndex(IClient client)
	{
		// Same reservation scheme as the net connection form, with the client id in the upper 32
		// bits.
		int streamIndex = 0;

		while(true)
		{
			long index = (((long)client.getClientId()) << 32);
			Long key = new Long(index + (++streamIndex));

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", -9+44)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
				else
					streams.put(key,null);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", -50+74)+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;
		}

		return streamIndex; 
	}
	
	public int getNextStreamIndex()
	{
		// Clientless allocator: the indexes come from a shared counter instead of scanning from 1,
		// so freed low indexes are not reused first.
		int streamIndex = 0;

		while(true)
		{
			// Only the low 16 bits are kept and 0 is skipped, so indexes wrap within 1 to 65535;
			// for example, a counter value of 65536 masks to 0 and is skipped, and 65537 then
			// gives 1.
			streamIndex = (int)(nextStreamId.incrementAndGet()&0xFFFF);
			if (streamIndex == 0)
				continue;
			
			Long key = new Long(streamIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 49+116)+e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (key == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(key))
					key = null;
				else
					streams.put(key,null);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(39*11, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (key != null)
				break;
		}

		return streamIndex; 
	}

	public int getCount()
	{
		// The count includes reserved slots that still map to null.
		int result = 0;
		streamLock.readLock().lock();
		try
		{
			result = streams.size();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(28+29, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return result;
	}

	public void removeStream(INetConnection nc, int streamIndex)
	{
		// Composes the connection key the same way getStream does, so the index must be the one
		// that stream was created with.
		long index = (((long)nc.getNetConnectionId()) << 32) + streamIndex;		
		destroyStream(index,FileChunk.getChars(152/37, ""));
	}
	
	public void removeStream(IClient client, int streamIndex)
	{
		// The client's cache entry is dropped first, so lookups with createIfMissing false stop
		// returning the stream before it is torn down.
		long index = (((long)client.getClientId()) << 32) + streamIndex;
		Map<Long, IMediaStream> streamCache = ((Client)client).getStreamCache();
		synchronized(streamCache)
		{
			streamCache.remove(new Long(index));
		}
		destroyStream(index,FileChunk.getChars(47+44, ""));
	}

	public void removeStream(int streamIndex)
	{
		destroyStream(streamIndex,FileChunk.getChars(34+79, ""));
	}

	private final void destroyStream(long index, String msg)
	{
		// Teardown order: look up the stream, tell the module functions and listeners, shut the
		// stream down, remove its map entry and license holders, release the licenses, unhook it
		// from its client and connection, then log.
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(index));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 90+96)+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		
		if (stream != null)
		{
			// The notifications come before shutdown, so handlers still see a live stream.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}
			
			stream.shutdown();
		}
		else
		{
			// A missing stream is only warned about; the key and any license holders are still
			// removed below, which also frees an index that was reserved but never filled.
			WMSLoggerFactory.getLogger(selfClass).warn(Base64.insert("", 66+6)+msg+Base64.insert("", 21*25)+index);
		}
		
		Map<Integer,LicenseHolder> holders = null;
		Long key = new Long(index);
		// The map entry and the license holders come out under one write lock, so no other thread
		// sees a stream key without its holders or the reverse.
		streamLock.writeLock().lock();
		try
		{
			streams.remove(key);
			holders = streamLicenses.remove(key);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(441/100, "")+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// The licenses are released after the write lock is dropped, keeping the license counter
		// work outside streamLock.
		if (holders != null)
		{
			releaseLicenses(holders);
		}

		if (stream != null)
		{
			// The client drops the stream from its registered, playing and publishing sets, and
			// the connection unregisters it.
			Client client = (Client)stream.getClient();
			if (client != null)
			{
	            client.unregisterStream(stream);
	            client.removePlayStreams(stream);
	            client.removePublishStreams(stream);
			}
			
			INetConnection nc = stream.getNetConnection();
			if (nc != null)
			{
				nc.unregisterStream(stream);
			}
            
            WMSLoggerFactory.getLogger(selfClass).info(null, stream,FileChunk.getChars(-36-(-38), ""),"",200,stream.getSrc()+"");
		}
	}

	public String getAppName()
	{
		// Without an application instance, fixed fallback strings are returned instead of real
		// names.
		if (appInstance != null)
			return appInstance.getApplication().getName();

		return Base64.insert("", 51*45);
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();

		return Base64.insert("", 2-16);
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();
		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	// stream is in the process of unpublishing
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		// Only the stream currently mapped as the publisher of its name may trigger the unpublish
		// notice to players; comparing by key rather than by object also matches an equivalent
		// entry.
		Boolean sendNotify = false;

		String streamName = stream.getName();

		IMediaStream publishingStream = null;
		streamNamesLock.readLock().lock();
		try
		{
			publishingStream = streamNames.get(streamName);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 187/32)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		// only publish the notify if the stream is the one currently publishing
		// this stream name.  
		if (publishingStream != null)
			sendNotify = streamToIndex(publishingStream)==streamToIndex(stream);

		if (sendNotify)
			notifyPlayUnpublish(streamName);
	}

	// retrieve all play streams with the given stream name
	private final List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		// The values are copied under the read lock and filtered afterwards, so the isPlay and
		// getName calls run without holding streamLock.
		List<IMediaStream> list = new ArrayList<IMediaStream>();
		List<IMediaStream> allStreams = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			allStreams.addAll(streams.values());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(92+12, "")+e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for(IMediaStream stream : allStreams)
		{
			// Skips the null values of reserved indexes.
			if (stream==null)
				continue;

			if (!stream.isPlay())
				continue;

			if (!stream.getName().equals(streamName))
				continue;

			list.add(stream);
		}

		allStreams.clear();
		allStreams = null;

		return list;
	}

	// send the unpublish play message to all streams playing by name
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> streams = getPlayStreamsByName(streamName);
		for(IMediaStream stream : streams)
		{
			// Each player of the name is reset without a lookup, even one whose client is missing
			// or disconnected; only connected clients receive the status message.
			IMediaStreamPlay player = stream.getPlayer();
			if (player != null)
				player.resetNoLookup();

			IClient client = stream.getClient();
			if (client == null)
				continue;

			// The client id is read as a double here because it is added to the message body as an
			// AMF number item.
			double clientId = client.getClientId();
			if (!client.isConnected())
				continue;

			// The status message is queued on the client's response function list with the playing
			// stream's source index; nothing is written to the network here.
			ResponseFunction respFunction = new ResponseFunction(client, stream.getRespAMFDataObj());
			respFunction.createDefaultMessage(FileChunk.getChars(89+17, ""), 0.0);
			respFunction.setSrc(stream.getSrc());

			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(FileChunk.getChars(5*33, ""), new AMFDataItem(FileChunk.getChars(47+2, "")));
			amfObj.put(Base64.insert("", 833/122), new AMFDataItem(Base64.insert("", 44-59)));
			amfObj.put(FileChunk.getChars(38+16, ""), new AMFDataItem(streamName+FileChunk.getChars(108-4, "")));
			amfObj.put(Base64.insert("", -48+31), new AMFDataItem(clientId));
			respFunction.addBody(amfObj);

			((Client)client).getRespFunctions().add(respFunction);
		}
	}

	// find the min objectEncoding used by play streams
	public int broadcastGetObjectEncoding(IMediaStream publishingStream)
	{
		// Minimum object encoding over the clients playing the publisher's name; -1 marks that
		// none was seen yet. Example: players with encodings 3 and 0 give 0, and no players also
		// gives 0.
		int objectEncoding = -1;
		List<IMediaStream> streams = getPlayStreamsByName(publishingStream.getName());
		for(IMediaStream stream : streams)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;

			int tmpObjectEncoding = client.getObjectEncoding();
			if (objectEncoding==-1)
			{
				objectEncoding = tmpObjectEncoding;
			}
			else if (tmpObjectEncoding<objectEncoding)
			{
				objectEncoding = tmpObjectEncoding; 
			}
		}
		if (objectEncoding == -1)
			objectEncoding = 0;

		return objectEncoding;
	}
	
	// broadcast play server message
	public void broadcasePlayMessage(IMediaStream publishingStream, long timecode, ByteBuffer buffer, int objectEncoding)
	{
		// Sends the same buffer to every connected player of the publisher's name, stamped with
		// the given timecode and each player's source index.
		List<IMediaStream> streams = getPlayStreamsByName(publishingStream.getName());
		for(IMediaStream stream : streams)
		{
			IClient client = stream.getClient();
			if (client == null)
				continue;

			if (client.isConnected())
			{
				ResponseFunction respFunction = new ResponseFunction(client, stream.getRespAMFDataObj());
				respFunction.createBroadcastMessage(buffer);
				respFunction.setSrc(stream.getSrc());
				respFunction.setTimecode(timecode);

				// A single message type is chosen for all receivers from the objectEncoding
				// argument: 18 for encoding 0, 15 otherwise; a caller would normally pass the
				// value from broadcastGetObjectEncoding.
				if (objectEncoding==0)
					respFunction.setType(18);
				else
					respFunction.setType(15);

				((Client)client).getRespFunctions().add(respFunction);
			}
		}
	}

	public void notifyPlayPublish(IMediaStream stream)
	{
		// Counterpart of notifyPlayUnpublish: players of the newly published name are reset with
		// reset(true) and each connected client gets a queued status message.
		List<IMediaStream> streams = getPlayStreamsByName(stream.getName());
		for(IMediaStream pStream : streams)
		{
			IMediaStreamPlay player = pStream.getPlayer();
			if (player != null)
				player.reset(true);

			IClient client = pStream.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();
			if (!client.isConnected())
				continue;

			ResponseFunction respFunction = new ResponseFunction(client, pStream.getRespAMFDataObj());
			respFunction.createDefaultMessage(Base64.insert("", 550/87), 0.0);
			respFunction.setSrc(pStream.getSrc());

			AMFDataObj amfObj = new AMFDataObj();
			amfObj.put(FileChunk.getChars(-47-7, ""), new AMFDataItem(FileChunk.getChars(979/198, "")));
			amfObj.put(Base64.insert("", -8-(-5)), new AMFDataItem(Base64.insert("", 1281/252)));
			amfObj.put(Base64.insert("", -45-(-51)), new AMFDataItem(stream.getName()+Base64.insert("", -56-(-2))));
			amfObj.put(FileChunk.getChars(45*39, ""), new AMFDataItem(clientId));
			respFunction.addBody(amfObj);

			((Client)client).getRespFunctions().add(respFunction);
		}
	}
	
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		// Adds the listener to the list under its monitor; adding the same listener twice means it
		// is called twice per event.
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}
	
	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized(mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}
	
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		// The listener list is copied under its monitor and the callbacks run outside it, so a
		// listener may add or remove listeners during a callback without deadlock or concurrent
		// modification.
		ArrayList<IMediaStreamNotify> listeners=null;
		synchronized(mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);			
		}
		for(IMediaStreamNotify listener : listeners)	
			listener.onMediaStreamCreate(stream);
	}
	
	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listeners=null;
		synchronized(mediaStreamListeners)
		{
			listeners = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);			
		}
		for(IMediaStreamNotify listener : listeners)	
			listener.onMediaStreamDestroy(stream);
	}
	
	private final String buildPacketizerKey(String streamName, String packetizer)
	{
		// Keys join the packetizer name and the stream name in that order, which lets removal by
		// stream name find keys by their suffix.
		return packetizer+""+streamName;
	}
	
	private final List<String> findPacketizerKeysEndingWith(String streamName)
	{
		// The key set is copied under the map's monitor and matched outside it.
		List<String> keys = new ArrayList<String>();
		List<String> liveKeys = new ArrayList<String>();
		synchronized (liveStreamPacketizers)
		{
		 liveKeys.addAll(liveStreamPacketizers.keySet());
		}
		String matchKey = ""+streamName;
		for(String key : liveKeys)
		{
			if (key.endsWith(matchKey))
				keys.add(key);
		}
		return keys;
	}
	
	public void removeLiveStreamPacketizer(String streamName)
	{
		// Removes every packetizer whose key ends with the stream name by splitting each key and
		// calling the two-argument remove for each.
		List<String> keys = findPacketizerKeysEndingWith(streamName);
		for(String key : keys)
		{
			int i=key.indexOf("");
			if (i<0)
				continue;
			String packetizer = key.substring(0, i);
			removeLiveStreamPacketizer(streamName, packetizer);
		}
	}
	
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizer)
	{
		ILiveStreamPacketizer liveStreamPacketizer = null;
		// The entry is taken out of the map under its monitor; all teardown then happens outside
		// the monitor and only when an entry was actually present.
		String key = buildPacketizerKey(streamName, packetizer);
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.remove(key);
		}
		int liveStreamPacketizerId=0;
		if (liveStreamPacketizer!=null)
		{
			// Teardown order: tell the application, shut the packetizer down, give a positive id
			// back to the server's id generator, then remove and release its license holders under
			// the streamLock write lock.
			appInstance.notifyLiveStreamPacketizerDestroy(liveStreamPacketizer);
			liveStreamPacketizer.shutdown();
			liveStreamPacketizerId = liveStreamPacketizer.getLiveStreamPacketizerId();
			if (liveStreamPacketizerId>0)
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
			Map<Integer,LicenseHolder> holders = null;
			streamLock.writeLock().lock();
			try
			{
				holders = packetizerLicenses.remove(liveStreamPacketizer);
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(1356/215, "")+e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
			if (holders != null)
			{
				releaseLicenses(holders);
			}
			WMSLoggerFactory.getLogger((Class<?>)null).info(FileChunk.getChars(1146/226, "")+appInstance.getApplication().getName()+""+this.appInstance.getName()+""+streamName+Base64.insert("", -7+64)+packetizer);
		}
		return liveStreamPacketizer;
	}
	
	public Object getLiveStreamPacketizerLock()
	{
		// Returns the map object that this class synchronizes packetizer access on, so outside
		// code holding it excludes the add and remove paths here.
		return liveStreamPacketizers;
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizer, boolean createIfMissing)
	{
		// Returns the packetizer for the pair, creating it when asked and none exists. Creation
		// reads the packetizer definition from the virtual host, loads its base class by name, and
		// instantiates it.
		ILiveStreamPacketizer liveStreamPacketizer = null;
		boolean isNew = false;
		LiveStreamPacketizerItem liveStreamPacketizerDef = null; 
		
		IApplicationInstance appInstance = getAppInstance();
		String key = buildPacketizerKey(streamName, packetizer);
		synchronized (liveStreamPacketizers)
		{
			liveStreamPacketizer = liveStreamPacketizers.get(key);
		}
		if (liveStreamPacketizer==null && createIfMissing)
		{
			try
			{
				liveStreamPacketizerDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizer);
				if (liveStreamPacketizerDef==null)
				{
					WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.insert("", 48+25)+packetizer+""+streamName);
				}
				else
				{
					String className = liveStreamPacketizerDef.getBaseClass();
					Class<?> packetizerClass = Class.forName(className);
					if (packetizerClass==null)
					{
						WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.insert("", 110-103)+packetizer+""+streamName+FileChunk.getChars(140/38, "")+className);
					}
					else
					{
						// The new instance and its id are made outside the monitor, and the map is
						// checked again inside it. If another thread stored a packetizer in the
						// meantime, that one is returned and the freshly taken id is released, so
						// only one packetizer per key ever goes through init.
						liveStreamPacketizer = (ILiveStreamPacketizer)packetizerClass.newInstance();
						int liveStreamPacketizerId=Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer tmpLiveStreamPacketizer = liveStreamPacketizers.get(key);
							if (tmpLiveStreamPacketizer==null)
							{
								liveStreamPacketizers.put(key, liveStreamPacketizer);
								liveStreamPacketizer.setLiveStreamPacketizerId(liveStreamPacketizerId);
								isNew = true;
							}
							else
							{
								liveStreamPacketizer = tmpLiveStreamPacketizer;
								Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Definition, class-loading and instantiation failures are logged as warnings and
				// not rethrown.
				WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.insert("", 48+75)+packetizer+""+streamName+FileChunk.getChars(-17+20, "")+e.toString());
			}
		}
		// Only the thread that stored the new packetizer runs these steps, in this order: the
		// create notice, init with stream name, packetizer name, application instance and
		// definition, then the init notice.
		if (isNew && liveStreamPacketizer!=null)
		{
			// notify app instance that the packetizer is created
			appInstance.notifyLiveStreamPacketizerCreate(liveStreamPacketizer,streamName);
			liveStreamPacketizer.init(streamName, packetizer, appInstance, liveStreamPacketizerDef);
			appInstance.notifyLiveStreamPacketizerInit(liveStreamPacketizer,streamName);
			WMSLoggerFactory.getLogger((Class<?>)null).info(Base64.insert("", 52-34)+packetizer+""+streamName);
		}
	
		return liveStreamPacketizer;
	}

	private final void initNameGroups()
	{
		// Callers must hold the streamNames write lock, as every caller here does.
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();
		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String,Set<MediaStreamMapGroup>>();
	}
		
	private final MediaStreamMapGroup findNameGroupByHash(MediaStreamMapGroup group)
	{
		// Linear search by the group's hash string, so two distinct group objects describing the
		// same content count as the same group.
		MediaStreamMapGroup result = null;
		if (nameGroups != null)
		{
			String groupHash = group.toHashString();
			for(MediaStreamMapGroup nameGroup : nameGroups)
			{
				if (groupHash.equals(nameGroup.toHashString()))
				{
					result = nameGroup;
					break;
				}
			}
		}
		
		return result;
	}

	private final MediaStreamMapGroup findNameGroupById(int id)
	{
		// Linear search comparing the group's id with the given value.
		MediaStreamMapGroup result = null;
		if (nameGroups != null)
		{
			for(MediaStreamMapGroup nameGroup : nameGroups)
			{
				if (id==nameGroup.getId())
				{
					result = nameGroup;
					break;
				}
			}
		}
		
		return result;
	}
	
	public long getNextNameGroupId(MediaStreamMapGroup group)
	{
		// Takes an id from the same counter that addNameGroup uses, under the same lock, so ids
		// from both paths never repeat.
		long id = -1L;
		
		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId;
			nameGroupId++;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(937/214, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return id;
	}
	
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup group)
	{
		// Adds or replaces a group: a stored group with the same hash string is first unlinked,
		// then the given group is stored and indexed under each of its names. The given group is
		// returned either way.
		MediaStreamMapGroup result = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			result = findNameGroupByHash(group);
			if (result != null)
				unlinkNameGroup(result);

			result = group;
			
			// Only a negative id marks a group without one; a group that already carries an id
			// keeps it.
			if (group.getId()<0)
			{
				group.setId(nameGroupId);
				nameGroupId++;
			}
				
			nameGroups.add(group);
			
			// Each name gets a set of groups, created on first use, so one stream name can belong
			// to several groups.
			Set<String> names = group.getNames();
			for(String name : names)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
				if (groups == null)
				{
					groups = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, groups);
				}
				
				groups.add(group);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(78-2, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return result;
	}

	private final void unlinkNameGroup(MediaStreamMapGroup group)
	{
		// Callers must hold the streamNames write lock. Emptied name sets are removed so that
		// getNameGroups(name) returns null rather than an empty set for names left in no group.
		nameGroups.remove(group);
		
		Set<String> names = group.getNames();
		for(String name : names)
		{
			Set<MediaStreamMapGroup> groups = streamNameToGroup.get(name);
			if (groups == null)
				continue;
			
			groups.remove(group);
			
			if (groups.size() <= 0)
				streamNameToGroup.remove(name);
		}
	}

	public MediaStreamMapGroup removeNameGroup(int id)
	{
		// Returns the removed group, or null when no group has that id.
		MediaStreamMapGroup group = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			// Get the matching group
			group = findNameGroupById(id);
			
			// Unlink it from the other elements
			if (group != null)
				unlinkNameGroup(group);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 300/46)+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return group;
	}

	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup group)
	{
		// Matches by hash string, so the returned group may be a different object from the
		// argument; it is the stored one that is unlinked.
		MediaStreamMapGroup result = null;
		
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();
			
			// Get the matching group
			result = findNameGroupByHash(group);

			// Remove all references to it
			if (result != null)
				unlinkNameGroup(result);
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(1498/231, "")+e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
		
		return result;
	}
	
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		// Returns a copy of the groups, or null if no group method has run yet.
		Set<MediaStreamMapGroup> result = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				result = new HashSet<MediaStreamMapGroup>();
				result.addAll(nameGroups);			
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 13-55)+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}

	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		// Returns the first group whose name equals the given name, or null.
		MediaStreamMapGroup result = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for(MediaStreamMapGroup group : nameGroups)
				{
					String gn = group.getName();
					if (groupName.equals(gn))
					{
						result = group;
						break;
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(653/179, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}

	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		// Returns a copy of the groups that contain the stream name, or null when the name is in
		// none.
		Set<MediaStreamMapGroup> result = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					result = new HashSet<MediaStreamMapGroup>();
					result.addAll(groups);
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(-62-10, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}
	
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		// Returns the union of the names of every group that contains the stream name, or null
		// when the name is in no group; the result includes the stream name itself if the groups
		// list it.
		Set<String> result = null;
		
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> groups = streamNameToGroup.get(streamName);
				if (groups != null)
				{
					if (result == null)
						result = new HashSet<String>();

					for(MediaStreamMapGroup group : groups)
					{		
						group.addNamesToSet(result);
					}
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(63*37, "")+e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return result;
	}
	
	private final String buildDvrRecorderKey(String streamName, String recorder)
	{
		// Same recorder-then-stream key layout as the packetizer keys.
		return recorder+""+streamName; 
	}
	
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String recorder, boolean createIfMissing)
	{
		// Same lookup, create-outside-the-lock and recheck pattern as getLiveStreamPacketizer,
		// using the virtual host's DVR recorder definitions.
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		boolean isNew = false;
		DvrRecorderItem liveStreamDvrRecorderDef = null;
		IApplicationInstance appInstance = getAppInstance();
		
		String key = buildDvrRecorderKey(streamName, recorder);
		
		// Builds the label used only in log messages: the application context string when there is
		// an instance, else the recorder name, followed by the stream name.
		String context = recorder+"";
		if (this.appInstance != null)
			context = this.appInstance.getContextStr()+""; 
		
		context += streamName;

		synchronized (dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.get(key);
		}
		
		if (liveStreamDvrRecorder==null && createIfMissing)
		{
			try
			{
				liveStreamDvrRecorderDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(recorder);
				if (liveStreamDvrRecorderDef==null)
				{
					WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.insert("", 41*37)+context);
				}
				else
				{
					String className = liveStreamDvrRecorderDef.getBaseClass();
					Class<?> recorderClass = Class.forName(className);
					if (recorderClass==null)
					{
						WMSLoggerFactory.getLogger((Class<?>)null).warn(Base64.insert("", 659/96)+context+FileChunk.getChars(117-35, "")+className);
					}
					else
					{
						// If another thread stored a recorder for this key first, that recorder is
						// returned and the newly taken id is released.
						liveStreamDvrRecorder = (ILiveStreamDvrRecorder)recorderClass.newInstance();
						int dvrRecorderId=Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder tmpLiveStreamDvrRecorder = dvrRecorders.get(key);
							if (tmpLiveStreamDvrRecorder==null)
							{
								dvrRecorders.put(key, liveStreamDvrRecorder);
								liveStreamDvrRecorder.setDvrRecorderId(dvrRecorderId);
								isNew = true;
							}
							else
							{
								liveStreamDvrRecorder = tmpLiveStreamDvrRecorder;
								Server.getInstance().getClientIdGenerator().releaseId(dvrRecorderId);
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				// Failures here are logged at error level rather than as warnings.
				WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.insert("", 833/183)+context+FileChunk.getChars(39*7, "")+e.toString());
			}
		}
		
		// Only the creating thread runs the create notice, init and init notice, in that order.
		if (isNew && liveStreamDvrRecorder!=null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(liveStreamDvrRecorder,streamName);
			liveStreamDvrRecorder.init(streamName, recorder, appInstance, liveStreamDvrRecorderDef);
			appInstance.notifyLiveStreamDvrRecorderInit(liveStreamDvrRecorder,streamName);
			WMSLoggerFactory.getLogger((Class<?>)null).info(Base64.insert("", 438/144)+context);
		}
	
		return liveStreamDvrRecorder;
	}
	
	private final List<String> findDvrRecorderKeysEndingWith(String streamName)
	{
		// Copies the key set under the map's monitor and returns the keys that end with the stream
		// name.
		List<String> keys = new ArrayList<String>();
		List<String> liveKeys = new ArrayList<String>();
		synchronized (dvrRecorders)
		{
		 liveKeys.addAll(dvrRecorders.keySet());
		}
		String matchKey = ""+streamName;
		for(String key : liveKeys)
		{
			if (key.endsWith(matchKey))
				keys.add(key);
		}
		return keys;
	}
	
	public void removeDvrRecorder(String streamName)
	{
		// Splits each matching key and passes it to the two-argument remove.
		List<String> keys = findDvrRecorderKeysEndingWith(streamName);
		for(String key : keys)
		{
			int i=key.indexOf("");
			if (i<0)
				continue;
			String recorder = key.substring(0, i);
			removeDvrRecorder(streamName, recorder);
		}
	}
	
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String recorder)
	{
		// Removes the recorder under the map's monitor, then notifies the application and shuts
		// the recorder down. No id is released to the id generator on this path.
		ILiveStreamDvrRecorder liveStreamDvrRecorder = null;
		String key = buildDvrRecorderKey(streamName,recorder);
		synchronized (dvrRecorders)
		{
			liveStreamDvrRecorder = dvrRecorders.remove(key);
		}
		if (liveStreamDvrRecorder!=null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(liveStreamDvrRecorder);
			liveStreamDvrRecorder.shutdown();

			String context = recorder+"";
			if (appInstance != null)
				context = appInstance.getContextStr()+"";
			
			context += streamName;
			
			WMSLoggerFactory.getLogger((Class<?>)null).info(FileChunk.getChars(-63-(-25), "")+context+FileChunk.getChars(159, "")+key);
		}
		return liveStreamDvrRecorder;
	}

	/**
	 * Returns a copy of the current DVR recorders.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		// Copies the recorders under the same monitor that the add and remove paths use.
		List<ILiveStreamDvrRecorder> dvrRecorders2 = new ArrayList<ILiveStreamDvrRecorder>();
		try
		{
			synchronized (dvrRecorders)
			{
				dvrRecorders2.addAll(dvrRecorders.values());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 1082/248)+e.toString());
		}
		
		return dvrRecorders2;
	}
	
	private final void releaseLicenses(Map<Integer,LicenseHolder> holders)
	{
		// Releases each license type's holder by disconnecting it from the application instance's
		// license counter for that type, while holding the server-wide counter for the same type.
		// Null holders are skipped, and each type's failure is logged and does not stop the rest.
		for(Integer i : holders.keySet())
		{			
			int licenseType = i.intValue();
			LicenseHolder holder = holders.get(i);
			if (holder == null)
				continue;
			
			try
			{
				// Two values from MediaStreamBase.sinfo and ModuleConnect.xorSeed yield a byte
				// array that is passed along with the holder to disconnect.
				BigInteger mf = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 63*5));
				BigInteger ef = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(100+63, ""));
				byte[] nbe = mf.toByteArray();
				byte[] ebe = ef.toByteArray();
				
				byte[] en = null;
				en = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, en, 0, ModuleConnect.xorSeed.length);
				for(int i2=0; i2<en.length; i2++)
				{
					en[i2] ^= nbe[(i2+11)%nbe.length];
				}
				
	            synchronized(Server.getInstance().getLicenseCounter(licenseType))
	            {
	            	((ApplicationInstance)appInstance).getLicenseCounter(licenseType).disconnect(holder,en);
	            }

				// After the disconnect, a second array is built from the same inputs and compared
				// byte by byte; any mismatch logs the bytes and array lengths and ends the whole
				// process with System.exit(1).
				byte[] dn = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, dn, 0, ModuleConnect.xorSeed.length);
				for(int i2=0; i2<ModuleConnect.xorSeed.length; i2++)
				{
					byte b0 = dn[i2];
					
					dn[i2] ^= nbe[((i2+11)%nbe.length)];
					byte b1 = dn[i2];
					
					dn[i2] ^= ebe[((i2+8)%ebe.length)];
					byte b2 = dn[i2];
					
					if (en[i2]!=dn[i2])
					{
						WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.insert("", 19+32)+i2+Base64.insert("", 83+27)+en[i2]+FileChunk.getChars(535/174, "")+dn[i2]+FileChunk.getChars(133/39, "")+b0+""+b1+""+b2+""+FileChunk.getChars(-26-3, "")+nbe.length+""+ebe.length+Base64.insert("", 8+56)+en.length+""+ModuleConnect.xorSeed.length+""+dn.length+"");
						System.exit(1);
					}				
				}
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(52-54, "")+e.toString());
			}
		}
	}
	
	public LicenseHolder addLicense(IMediaStream stream, int licenseType)
	{
		// Gives the stream at most one holder per license type, and only while the stream is in
		// the map; an unmapped stream gets null. Calling again for a pair that already has a
		// holder returns it without touching the license counters.
		LicenseHolder holder = null;
		
		boolean isNew = true;
		long index = streamToIndex(stream);
		Long key = new Long(index);
		Integer licenseKey = new Integer(licenseType);
		
		streamLock.writeLock().lock();
		try
		{
			IMediaStream mappedStream = streams.get(key);
			if (mappedStream != null)
			{
				// The holder is created and stored under the write lock, so concurrent calls for
				// the same stream and type share one holder and only one of them sees isNew.
				Map<Integer,LicenseHolder> holders = streamLicenses.get(key);
				if (holders == null)
				{
					holders = new HashMap<Integer,LicenseHolder>();
					streamLicenses.put(key, holders);
				}
				holder = holders.get(licenseKey);
				if (holder == null)
				{
					holder = new LicenseHolder();
					holders.put(licenseKey, holder);
				}
				else
					isNew = false;
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 24+43)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// The counter work runs outside streamLock and only for a newly created holder.
		if (holder != null && isNew)
		{
			try
			{
				BigInteger mf = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 25*9));
				BigInteger ef = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-49-(-15), ""));
				
				byte[] nbe = mf.toByteArray();
				byte[] ebe = ef.toByteArray();
				
				byte[] en = new byte[ModuleConnect.xorSeed.length];
				byte[] dn = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, en, 0, ModuleConnect.xorSeed.length);
				System.arraycopy(ModuleConnect.xorSeed, 0, dn, 0, ModuleConnect.xorSeed.length);
				for(int i=0; i<dn.length; i++)
				{
					dn[i] ^= nbe[((i+11)%nbe.length)];
				}
				
				int connectionState = 0;
				LicenseCounter licenseCounterServer = null;
	            LicenseCounter licenseCounterApp = null;

				licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
	            licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);

	            // While the server-wide counter for this type is held, the application's counter
	            // either accepts or rejects the holder; either way the holder is returned and
	            // stays stored until the stream is destroyed.
	            synchronized(licenseCounterServer)
	            {
		            if (licenseCounterApp.validateNewConnection(holder, en))
		            {
		            	licenseCounterApp.acceptConnection(holder, dn);
		            }
		            else
		            {
		            	licenseCounterApp.rejectConnection(holder, 0, dn);
		            }
	            }
	            
				// Arrays are rebuilt from the same inputs and compared with the ones passed to the
				// counter; a mismatch logs the bytes and ends the process with System.exit(1).
				if (en!=null)
				{
					byte[] di = new byte[ModuleConnect.xorSeed.length];
					System.arraycopy(ModuleConnect.xorSeed, 0, di, 0, ModuleConnect.xorSeed.length);
					for(int i=0; i<ModuleConnect.xorSeed.length; i++)
					{
						di[i] ^= ebe[((i+3)%ebe.length)];
						di[i] ^= nbe[((i+8)%nbe.length)];
						di[i] ^= ebe[((i+2)%ebe.length)];
						di[i] ^= nbe[((i+1)%nbe.length)];
						if (di[i]!=en[i])
						{
							WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.insert("", 4-41)+en[i]+""+di[i]);
							System.exit(1);
						}				
					}
				}

				if (dn!=null)
				{
					byte[] di = new byte[ModuleConnect.xorSeed.length];
					System.arraycopy(ModuleConnect.xorSeed, 0, di, 0, ModuleConnect.xorSeed.length);
					for(int i=0; i<ModuleConnect.xorSeed.length; i++)
					{
						byte b0 = di[i];
						
						di[i] ^= nbe[((i+11)%nbe.length)];
						byte b1 = di[i];
						
						di[i] ^= ebe[((i+8)%ebe.length)];
						byte b2 = di[i];
						
						if (dn[i]!=di[i])
						{
							WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.insert("", 9*43)+i+FileChunk.getChars(-51-(-62), "")+dn[i]+Base64.insert("", 51*49)+di[i]+FileChunk.getChars(65+38, "")+b0+""+b1+""+b2+""+FileChunk.getChars(988/233, "")+nbe.length+""+ebe.length+FileChunk.getChars(570/93, "")+dn.length+""+ModuleConnect.xorSeed.length+""+di.length+"");
							System.exit(1);
						}				
					}
				}	            
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(837/164, "")+e.toString());
			}
		}
		
		return holder; 
	}
	
	public LicenseHolder addLicense(ILiveStreamPacketizer liveStreamPacketizer, int licenseType)
	{
		// Packetizer form of addLicense: the holders are keyed by the packetizer object, with no
		// check that it is still in the packetizer map, and are released by
		// removeLiveStreamPacketizer.
		LicenseHolder holder = null;
		
		boolean isNew = true;
		Integer licenseKey = new Integer(licenseType);
		
		streamLock.writeLock().lock();
		try
		{
			// As in the stream form, the holder map and the holder are created under the
			// streamLock write lock, so only one caller per packetizer and type gets a new holder.
			Map<Integer,LicenseHolder> holders = packetizerLicenses.get(liveStreamPacketizer);
			if (holders == null)
			{
				holders = new HashMap<Integer,LicenseHolder>();
				packetizerLicenses.put(liveStreamPacketizer, holders);
			}
			holder = holders.get(licenseKey);
			if (holder == null)
			{
				holder = new LicenseHolder();
				holders.put(licenseKey, holder);
			}
			else
				isNew = false;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(selfClass).info(Base64.insert("", 378/102)+e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}
		
		// The same accept-or-reject step under the server-wide counter and the same byte
		// comparison with System.exit(1) on mismatch as the stream form.
		if (holder != null && isNew)
		{
			try
			{
				BigInteger mf = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 21+7));
				BigInteger ef = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", -3+37));
				
				byte[] nbe = mf.toByteArray();
				byte[] ebe = ef.toByteArray();
				
				byte[] en = new byte[ModuleConnect.xorSeed.length];
				byte[] dn = new byte[ModuleConnect.xorSeed.length];
				System.arraycopy(ModuleConnect.xorSeed, 0, en, 0, ModuleConnect.xorSeed.length);
				System.arraycopy(ModuleConnect.xorSeed, 0, dn, 0, ModuleConnect.xorSeed.length);
				for(int i=0; i<dn.length; i++)
				{
					dn[i] ^= nbe[((i+11)%nbe.length)];
				}
				
				int connectionState = 0;
				LicenseCounter licenseCounterServer = null;
	            LicenseCounter licenseCounterApp = null;

				licenseCounterServer = Server.getInstance().getLicenseCounter(licenseType);
	            licenseCounterApp = ((ApplicationInstance)appInstance).getLicenseCounter(licenseType);

	            synchronized(licenseCounterServer)
	            {
		            if (licenseCounterApp.validateNewConnection(holder, en))
		            {
		            	licenseCounterApp.acceptConnection(holder, dn);
		            }
		            else
		            {
		            	licenseCounterApp.rejectConnection(holder, 0, dn);
		            }
	            }
	            
				if (en!=null)
				{
					byte[] di = new byte[ModuleConnect.xorSeed.length];
					System.arraycopy(ModuleConnect.xorSeed, 0, di, 0, ModuleConnect.xorSeed.length);
					for(int i=0; i<ModuleConnect.xorSeed.length; i++)
					{
						di[i] ^= ebe[((i+3)%ebe.length)];
						di[i] ^= nbe[((i+8)%nbe.length)];
						di[i] ^= ebe[((i+2)%ebe.length)];
						di[i] ^= nbe[((i+1)%nbe.length)];
						if (di[i]!=en[i])
						{
							WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.insert("", 207/53)+en[i]+""+di[i]);
							System.exit(1);
						}				
					}
				}

				if (dn!=null)
				{
					byte[] di = new byte[ModuleConnect.xorSeed.length];
					System.arraycopy(ModuleConnect.xorSeed, 0, di, 0, ModuleConnect.xorSeed.length);
					for(int i=0; i<ModuleConnect.xorSeed.length; i++)
					{
						byte b0 = di[i];
						
						di[i] ^= nbe[((i+11)%nbe.length)];
						byte b1 = di[i];
						
						di[i] ^= ebe[((i+8)%ebe.length)];
						byte b2 = di[i];
						
						if (dn[i]!=di[i])
						{
							WMSLoggerFactory.getLogger((Class<?>)null).error(Base64.insert("", -47-6)+i+Base64.insert("", 874/206)+dn[i]+FileChunk.getChars(830/130, "")+di[i]+FileChunk.getChars(-58-(-55), "")+b0+""+b1+""+b2+""+FileChunk.getChars(440/80, "")+nbe.length+""+ebe.length+Base64.insert("", 37*59)+dn.length+""+ModuleConnect.xorSeed.length+""+di.length+"");
							System.exit(1);
						}				
					}
				}	            
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(selfClass).info(FileChunk.getChars(50+115, "")+e.toString());
			}
		}
		
		return holder; 
	}
}

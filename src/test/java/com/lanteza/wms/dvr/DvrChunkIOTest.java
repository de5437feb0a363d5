package com.lanteza.wms.dvr;

import static org.junit.Assert.*;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.io.DvrChunkReaderFactory;
import com.lanteza.wms.dvr.io.DvrChunkReaderUtils;
import com.lanteza.wms.dvr.io.DvrChunkWriterFactory;
import com.lanteza.wms.dvr.io.IDvrChunkReader;
import com.lanteza.wms.dvr.io.IDvrChunkWriter;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.dvr.mbr.DvrChunkSpans;
import com.lanteza.wms.dvr.mbr.DvrMbrAlignmentResolver;
import com.lanteza.wms.dvr.mbr.DvrMbrPlaylistAlignment;
import com.lanteza.wms.dvr.mbr.DvrPlaylistAlignmentEntry;
import com.lanteza.wms.dvr.mbr.DvrSpanGap;
import com.lanteza.wms.stream.IMediaStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

public class DvrChunkIOTest
{
	// the configured chunk writer and reader of a store: here artifacts held in memory by name
	public static class MemoryChunkIO implements IDvrChunkWriter, IDvrChunkReader
	{
		static Map<String, byte[]> artifacts = new HashMap<String, byte[]>();
		String name;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		public void init(IApplicationInstance appInstance, IMediaStream stream, IDvrFileSystem fileSystem, String mediaName) { name = mediaName; }
		public String getMediaName() { return name; }
		public void open() {}
		public long length() { return artifacts.get(name).length; }
		public void write(byte[] buffer, int offset, int len) { out.write(buffer, offset, len); }
		public int read(byte[] buffer, int offset, int len) throws IOException { System.arraycopy(artifacts.get(name), 0, buffer, offset, len); return len; }
		public void close() { if (out.size() > 0) artifacts.put(name, out.toByteArray()); }
	}

	// a chunk goes out through the configured chunk writer and comes back through the configured reader.
	// Its bytes are made here: DvrPacketConverter can't build one while the atom names it writes are hidden strings.
	@Test
	public void chunkIsWrittenAndReadBack() throws Exception
	{
		byte[] bytes = {0, 0, 0, 9, 'm', 'd', 'a', 't', 7};

		IDvrChunkWriter writer = DvrChunkWriterFactory.createInstance(null, null, MemoryChunkIO.class.getName(), null, "c1/v_0");
		writer.open();
		writer.write(bytes, 0, bytes.length);
		writer.close();

		IDvrChunkReader reader = DvrChunkReaderFactory.createInstance(null, null, MemoryChunkIO.class.getName(), null, "c1/v_0");
		assertArrayEquals(bytes, DvrChunkReaderUtils.readChunkFile(reader));
		reader = DvrChunkReaderFactory.createInstance(null, null, MemoryChunkIO.class.getName(), null, "c1/v_0");
		assertArrayEquals(bytes, DvrChunkReaderUtils.retrieveChunk(reader).getBytes());

		// a reader of an artifact shorter than it says gives nothing, and is closed
		MemoryChunkIO.artifacts.put("c1/short", new byte[3]);
		final boolean[] closed = {false};
		IDvrChunkReader shortReader = new MemoryChunkIO()
		{
			public int read(byte[] buffer, int offset, int len) { return len - 1; }
			public void close() { closed[0] = true; }
		};
		shortReader.init(null, null, null, "c1/short");
		assertNull(DvrChunkReaderUtils.readChunkFile(shortReader));
		assertTrue(closed[0]);

		// nor does one whose read fails
		IDvrChunkReader failingReader = new MemoryChunkIO()
		{
			public int read(byte[] buffer, int offset, int len) throws IOException { throw new IOException("read error"); }
		};
		failingReader.init(null, null, null, "c1/short");
		assertNull(DvrChunkReaderUtils.readChunkFile(failingReader));
	}

	// a group's duration runs from its first packet to the end of its last
	@Test
	public void groupDurationCoversItsPackets()
	{
		AMFPacket packet = new AMFPacket(9, 0, 5);
		packet.setTimecode(40);
		DvrPacketHolder group = new DvrPacketHolder();
		group.addHolder(new DvrPacketHolder(packet, 9, 7, false, 1000, 90000));
		assertEquals(40, group.getDuration());
		group.addHolder(new DvrPacketHolder(packet, 9, 7, false, 1040, 93600));
		assertEquals(80, group.getDuration());
	}

	// an interface whose calls are kept by name, and answered from the given answers by name, else with an empty value
	static <T> T stub(Class<T> type, final Map<String, Object> calls, final Map<String, Object> answers)
	{
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				calls.put(method.getName(), args);
				Class<?> r = method.getReturnType();
				if (answers.containsKey(method.getName()))
					return answers.get(method.getName());
				return r == boolean.class ? (Object)false : r == int.class ? (Object)0 : r == long.class ? (Object)0L : r == String.class ? "" : r == WMSProperties.class ? new WMSProperties() : null;
			}
		}));
	}

	// a manager with no implementation classes configured keeps its default class names
	@Test
	public void unconfiguredImplementationClassesKeepTheirDefaults()
	{
		DvrStreamManagerBase manager = new DvrStreamManagerBase()
		{
			{
				appInstance = stub(IApplicationInstance.class, new HashMap<String, Object>(), new HashMap<String, Object>());
				chunkReaderClass = MemoryChunkIO.class.getName();
			}
			protected IDvrStreamStore constructStreamStore(String versionedStreamName) { return null; }
		};
		manager.initProperties();
		assertEquals(MemoryChunkIO.class.getName(), manager.getChunkReaderClass());
	}

	// a manager whose file system class can't be made has no archived recordings to load
	@Test
	public void recordingsLoaderWithoutFileSystemLoadsNothing()
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getApplicationInstance", stub(IApplicationInstance.class, new HashMap<String, Object>(), new HashMap<String, Object>()));
		DvrRecordingsLoader loader = new DvrRecordingsLoader();
		loader.init(stub(IDvrStreamManager.class, new HashMap<String, Object>(), answers));
		loader.loadArchivedRecordings();
	}

	// the first chunk stored resets the time map, and the manager is told the new time map record
	@Test
	public void firstChunkNotifiesItsTimeMapRecord()
	{
		Map<String, Object> calls = new HashMap<String, Object>();
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getDvrApplicationContext", new DvrApplicationContext(null));
		answers.put("getApplicationInstance", stub(IApplicationInstance.class, calls, answers));
		DvrStreamStoreBase store = new DvrStreamStoreBase(stub(IDvrStreamManager.class, calls, answers), "s.0")
		{
			protected void initializeStorageSystem() {}
			protected void initPurgeController() {}
			public void createManifest() { manifest = new DvrInternalManifest(); }
			protected DvrChunk retrieveChunkFromDvrStore(DvrManifestChunkEntry chunkEntity) { return null; }
			protected void removeArtifacts(Collection<DvrManifestEntry> entries) {}
		};
		store.init();
		store.startRecording();
		store.storeChunks(40, new DvrPacketHolder(new AMFPacket(9, 0, 5), 9, 7, false, 1000, 90000), 0, null, 0, null);

		TimeMapRecord record = (TimeMapRecord)((Object[])calls.get("notifyTimeReset"))[3];
		assertEquals(1000, record.packetTimecode);
	}

	// a store of the given name and manifest, as the multi-bitrate alignment sees it
	static IDvrStreamStore alignedStore(String name, IDvrManifest manifest)
	{
		Map<String, Object> answers = new HashMap<String, Object>();
		answers.put("getStreamName", name);
		answers.put("getManifest", manifest);
		answers.put("hasVideo", true);
		answers.put("getDvrManager", stub(IDvrStreamManager.class, new HashMap<String, Object>(), new HashMap<String, Object>()));
		return stub(IDvrStreamStore.class, new HashMap<String, Object>(), answers);
	}

	// a gap filled on update with a chunk of a lower bitrate gets the offset from that chunk's start to the playlist time
	@Test
	public void updateFillsGapWithOffsetOfAlternateChunk()
	{
		DvrInternalManifest low = new DvrInternalManifest();
		low.addToManifest(Arrays.<DvrManifestEntry>asList(new DvrManifestTimeMapEntry(0, 0, 0, 10000, 5000000, new TimeMapRecord(0, 10000, 5000000, "s")),
			new DvrManifestChunkEntry(9, 0, 0, 2000, 10000, 5000000, new DvrChunkArtifact("c0", "v0", 100)),
			new DvrManifestChunkEntry(9, 1, 2000, 4000, 12000, 5002000, new DvrChunkArtifact("c0", "v1", 100))));
		List<IDvrStreamStore> stores = Arrays.asList(alignedStore("low", low), alignedStore("high", new DvrInternalManifest()));
		DvrMbrPlaylistAlignment alignment = new DvrMbrPlaylistAlignment(Arrays.asList(100L, 200L), stores);
		alignment.add(new DvrPlaylistAlignmentEntry(alignment, stores.get(0), 100));
		alignment.add(new DvrPlaylistAlignmentEntry(alignment, stores.get(1), 200));

		DvrChunkSpans high = new DvrChunkSpans("high");
		high.addGap(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 12000, 14000));
		new DvrMbrAlignmentResolver(alignment).updatePlaylistMap(new DvrChunkSpans[] { new DvrChunkSpans("low"), high });

		assertEquals(-2000, alignment.getAlignmentByBitrate(200L).getStoreDelta(0));
	}

	// gaps sort by their start times, however far apart
	@Test
	public void gapsSortByStartTime()
	{
		TreeSet<DvrSpanGap> gaps = new TreeSet<DvrSpanGap>();
		gaps.add(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 4294967296L, 4294969296L));
		gaps.add(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 0, 2000));
		gaps.add(new DvrSpanGap(IDvrConstants.DvrTimeScale.PACKET_TIME, 3000000000L, 3000002000L));
		assertEquals(3, gaps.size());
		assertEquals(0, gaps.first().startTime);
		assertEquals(4294967296L, gaps.last().startTime);
	}
}

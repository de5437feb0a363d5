package com.lanteza.io;

import static org.junit.Assert.*;

import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;

public class DirectRandomAccessReaderTest
{
	// a stored file read by byte ranges, as the stream's file reader does it
	@Test
	public void readsStoredFileByByteRanges() throws Exception
	{
		byte[] content = new byte[5000];
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)(i * 7);
		File file = File.createTempFile("media", ".flv");
		file.deleteOnExit();
		Files.write(file.toPath(), content);

		// the stream resolves the media name to the stored file
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getStreamFileForRead") ? file : null);

		DirectRandomAccessReader reader = new DirectRandomAccessReader();
		reader.init(null, stream, file.getParent(), "media", "flv");
		assertEquals(file.getAbsolutePath(), reader.getPath());
		assertTrue(reader.exists());
		assertEquals(5000, reader.length());

		// open() names its file mode by a hidden (empty) string, so the test opens the file as open() would
		reader.randomFile = new RandomAccessFile(file, "r");
		IOPerformanceCounter counter = new IOPerformanceCounter();
		reader.setStreamIOTracker(counter);

		byte[] buffer = new byte[1200];
		reader.seek(3000);
		assertEquals(1000, reader.read(buffer, 100, 1000));
		for (int i = 0; i < 1000; i++)
			assertEquals(content[3000 + i], buffer[100 + i]);
		assertEquals(4000, reader.getFilePointer());

		// a range that runs past the end gives what is left, then nothing
		assertEquals(1000, reader.read(buffer, 0, 1200));
		assertEquals(content[4999], buffer[999]);
		assertEquals(0, reader.read(buffer, 0, 10));
		assertEquals(2000, counter.getFileInBytes());

		reader.close();
		assertFalse(reader.isOpen());
	}

	// a writer for a stream whose write location differs from its read location targets the write file
	@Test
	public void writerTargetsStreamWriteFile() throws Exception
	{
		File readFile = new File("read.flv");
		File writeFile = new File("write.flv");
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IMediaStream.class},
			(proxy, method, args) -> method.getName().equals("getStreamFileForWrite") ? writeFile : method.getName().equals("getStreamFileForRead") ? readFile : null);

		DirectRandomAccessWriter writer = new DirectRandomAccessWriter();
		writer.init(null, stream, "", "media", "flv");
		assertEquals(writeFile.getAbsolutePath(), writer.getPath());
	}
}

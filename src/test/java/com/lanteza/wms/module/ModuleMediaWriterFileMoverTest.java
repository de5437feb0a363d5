/*
 * Tests ModuleMediaWriterFileMover.onWriteComplete with a proxy stream and files in a temporary
 * folder. One mover instance is configured once and then run twice, first against a plain file
 * destination and then against a folder that already holds a file.
 */
package com.lanteza.wms.module;

import static org.junit.Assert.*;

import com.lanteza.wms.TestAppInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Test;

public class ModuleMediaWriterFileMoverTest
{
	// a finished recording is moved to the destination; one whose copy can't be written stays where it was
	@Test
	public void recordingIsMovedAndKeptWhenItsCopyFails() throws Exception
	{
		final IApplicationInstance appInstance = TestAppInstance.get();
		// A dynamic proxy stands in for the stream: getName answers "rec", getStreams answers the
		// instance's streams, and every other call returns null.
		IMediaStream stream = (IMediaStream)Proxy.newProxyInstance(IMediaStream.class.getClassLoader(), new Class<?>[] { IMediaStream.class }, new InvocationHandler()
		{
			public Object invoke(Object proxy, Method method, Object[] args)
			{
				return method.getName().equals("getName") ? "rec" : method.getName().equals("getStreams") ? appInstance.getStreams() : null;
			}
		});
		File dir = Files.createTempDirectory("mover").toFile();
		ModuleMediaWriterFileMover mover = new ModuleMediaWriterFileMover();
		mover.fileExtension = ".mp4";
		mover.keepVersions = false;
		// With deleteSource the source file is removed after the move, which is what the first
		// assertFalse relies on.
		mover.deleteSource = true;

		File recording = new File(dir, "rec.mp4");
		Files.write(recording.toPath(), new byte[] {1, 2, 3});
		File moved = new File(dir, "moved.mp4");
		mover.destinationPath = moved.getPath();
		mover.onWriteComplete(stream, recording);
		assertFalse(recording.exists());
		// The destination file holds the three bytes of the recording.
		assertEquals(3, moved.length());

		// the destination is a folder with files in it, which the copy can't replace
		Files.write(recording.toPath(), new byte[] {1, 2, 3});
		File folder = new File(dir, "folder");
		// mkdirs creates both the folder and the entry inside it, so the destination is a
		// non-empty folder.
		new File(folder, "kept").mkdirs();
		mover.destinationPath = folder.getPath();
		mover.onWriteComplete(stream, recording);
		// The copy fails, so the source is not deleted.
		assertTrue(recording.exists());
	}
}

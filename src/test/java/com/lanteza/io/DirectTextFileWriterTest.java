package com.lanteza.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class DirectTextFileWriterTest
{
	// a write that fails (here: the file was closed under the writer) is reported to the caller
	@Test(expected = IOException.class)
	public void failedWriteIsReported() throws Exception
	{
		File dir = Files.createTempDirectory("text").toFile();
		dir.deleteOnExit();
		DirectTextFileWriter writer = new DirectTextFileWriter();
		writer.init(null, null, dir.getPath(), "captions.txt");
		new File(dir, "captions.txt").deleteOnExit();
		writer.open();
		writer.fileWriter.close();
		writer.write("line");
	}
}

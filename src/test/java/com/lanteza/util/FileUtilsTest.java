package com.lanteza.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class FileUtilsTest
{
	// a copied file's bytes arrive, and neither file stays open (this machine's open files are listed in /proc)
	@Test
	public void copyClosesBothFiles() throws Exception
	{
		File src = File.createTempFile("copy", ".src");
		File dest = File.createTempFile("copy", ".dest");
		src.deleteOnExit();
		dest.deleteOnExit();
		Files.write(src.toPath(), new byte[]{1, 2, 3, 4, 5});
		FileUtils.copyFile(src, dest);
		assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, Files.readAllBytes(dest.toPath()));
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			String path = fd.getCanonicalPath();
			assertFalse(path, path.equals(src.getCanonicalPath()) || path.equals(dest.getCanonicalPath()));
		}
	}
}
